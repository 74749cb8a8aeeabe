/*
 * Static hooks for binding click and long-click listeners to an IRecyclerView; both bodies are
 * empty, so no listener is attached and neither argument is read.
 */
package easeui.bindings;

import com.hyphenate.easeui.interfaces.OnItemClickListener;
import com.hyphenate.easeui.interfaces.OnItemLongClickListener;
import com.hyphenate.easeui.modules.interfaces.IRecyclerView;

public final class RecyclerViewNotifier {

    public static void bindItemClick(IRecyclerView recyclerView, OnItemClickListener listener) {
    }

    public static void bindItemLongClick(IRecyclerView recyclerView,
                                         OnItemLongClickListener listener) {
    }
}

/*
 * Sets per-item spacing for a RecyclerView: every item gets the same left, right and bottom gap,
 * with special left insets for the first three adapter positions.
 */
package com.pririvan.tkmob.core.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.tkmob.core.util.TkMobUtils;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;
        // A view whose adapter position is unknown gets NO_POSITION (-1) and keeps the default
        // spacing.
        int pos = parent.getChildAdapterPosition(view);
        if (pos == 1) {
            outRect.left = TkMobUtils.dp2px(TkMobProvider.get(), 0.0F);
        }

        // Positions 0 and 2 get a 40 dp left inset converted with the parent's context, and later
        // positions keep the plain space.
        if (pos == 0 || pos == 2) {
            outRect.left = TkMobUtils.dp2px(parent.getContext(), 40.0F);
        }
    }
}

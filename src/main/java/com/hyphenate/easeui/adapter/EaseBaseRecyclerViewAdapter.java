/*
 * Base for the kit's lists: subclasses supply holders through getViewHolder and may supply an
 * empty-list layout. The base keeps the item list, counts and types the rows, and hands each bound
 * item to its holder's setData. When the list is null or empty it reports one row of its own type,
 * bound to nothing, if an empty layout exists, and no rows if not.
 */
package com.hyphenate.easeui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The kit's list adapter: a list of items bound by the subclass's holders, and, when the list is
 * empty, the subclass's empty-list layout.
 */
public abstract class EaseBaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<EaseBaseRecyclerViewAdapter.ViewHolder> {

    /**
     * Negative, so it cannot clash with 0, the single type every item row reports to subclasses.
     */
    private static final int VIEW_TYPE_EMPTY = -1;

    protected Context mContext;
    protected List<T> mData;

    @Override
    public int getItemCount() {
        // Example: an empty list gives 1 row when getEmptyLayoutId returns a layout, and 0 rows
        // with the default 0.
        return mData == null || mData.isEmpty() ? (getEmptyLayoutId() != 0 ? 1 : 0) : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mData == null || mData.isEmpty() ? VIEW_TYPE_EMPTY : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Captured here, so mContext stays null until the first holder is created.
        mContext = parent.getContext();
        if (viewType == VIEW_TYPE_EMPTY) {
            return new EmptyViewHolder(LayoutInflater.from(mContext).inflate(getEmptyLayoutId(), parent, false));
        }
        return getViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder instanceof EmptyViewHolder) {
            return;
        }
        // The holder is a raw type, hence the unchecked warning; it must accept the adapter's item
        // type.
        holder.setData(getItem(position), position);
    }

    public abstract ViewHolder getViewHolder(ViewGroup parent, int viewType);

    /** The layout shown for an empty list; 0 shows nothing. */
    public int getEmptyLayoutId() {
        return 0;
    }

    public T getItem(int position) {
        // A null list or an out-of-range position gives null rather than throwing.
        return mData == null || position < 0 || position >= mData.size() ? null : mData.get(position);
    }

    public void setData(List<T> data) {
        // Keeps the caller's list itself, so later changes to that list show after the next
        // notify.
        mData = data;
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        // data must not be null, and the held list must accept additions; the list created above
        // does, but after setData that depends on the list the caller passed.
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    /** A row's holder: finds its views once, then binds each item. */
    public abstract static class ViewHolder<T> extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Runs before any subclass constructor body, so fields a subclass assigns there are
            // not yet set inside initView.
            initView(itemView);
        }

        public void initView(View itemView) {
        }

        public <V extends View> V findViewById(int id) {
            return itemView.findViewById(id);
        }

        public abstract void setData(T item, int position);
    }

    private static class EmptyViewHolder extends ViewHolder<Object> {

        EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void setData(Object item, int position) {
        }
    }
}

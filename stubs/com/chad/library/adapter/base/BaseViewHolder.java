// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseViewHolder: the members this app calls,
// written from its callers (BaseOnlineAdapter and its SongViewHolder).
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder that caches child view lookups and forwards clicks on chosen children to the owning
 * adapter's {@link BaseQuickAdapter.OnItemChildClickListener}.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();
    private BaseQuickAdapter mAdapter;

    private final View.OnClickListener mChildClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapter == null) {
                return;
            }
            BaseQuickAdapter.OnItemChildClickListener listener =
                    mAdapter.getOnItemChildClickListener();
            if (listener == null) {
                return;
            }
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The adapter has no header rows, so the adapter position is the data position.
            listener.onItemChildClick(mAdapter, v, position);
        }
    };

    public BaseViewHolder(@NonNull View view) {
        super(view);
    }

    /** Called by the adapter when it creates this holder. */
    void setAdapter(BaseQuickAdapter adapter) {
        mAdapter = adapter;
    }

    /** Returns the child with this id (looked up once, then cached), or null if there is none. */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(@IdRes int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                mViews.put(viewId, view);
            }
        }
        return (T) view;
    }

    /** Clicks on these children are reported to the adapter's OnItemChildClickListener. */
    public BaseViewHolder addOnClickListener(@IdRes int... viewIds) {
        for (int viewId : viewIds) {
            // A child missing from the layout throws in this stub. The library skips it.
            requireView(viewId).setOnClickListener(mChildClickListener);
        }
        return this;
    }

    public BaseViewHolder setTag(@IdRes int viewId, int key, Object tag) {
        requireView(viewId).setTag(key, tag);
        return this;
    }

    private View requireView(@IdRes int viewId) {
        View view = getView(viewId);
        if (view == null) {
            throw new IllegalArgumentException(
                    "No view with id 0x" + Integer.toHexString(viewId) + " in this item's layout");
        }
        return view;
    }
}

// Stand-in for BaseRecyclerViewAdapterHelper 2.x's LoadMoreView: the members this app calls,
// written from its callers (app.loadmore.CustomLoadMoreView and BaseQuickAdapter's footer row).
package com.chad.library.adapter.base.loadmore;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Describes the load-more footer: its layout and the three child views inside it. The adapter keeps
 * the footer's status here and calls {@link #convert(BaseViewHolder)} to show the matching child.
 */
public abstract class LoadMoreView {

    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    private int mLoadMoreStatus = STATUS_DEFAULT;
    private boolean mLoadMoreEndGone = false;

    public void setLoadMoreStatus(int loadMoreStatus) {
        mLoadMoreStatus = loadMoreStatus;
    }

    public int getLoadMoreStatus() {
        return mLoadMoreStatus;
    }

    /** With {@code true}, reaching the end removes the footer instead of showing the end view. */
    public final void setLoadMoreEndGone(boolean loadMoreEndGone) {
        mLoadMoreEndGone = loadMoreEndGone;
    }

    /**
     * The library also returns true whenever getLoadEndViewId() is 0.
     */
    public final boolean isLoadEndGone() {
        return mLoadMoreEndGone;
    }

    /** Shows the child for the current status and hides the other two. */
    public void convert(BaseViewHolder holder) {
        switch (mLoadMoreStatus) {
            case STATUS_FAIL:
                show(holder, getLoadFailViewId());
                break;
            case STATUS_END:
                show(holder, getLoadEndViewId());
                break;
            case STATUS_LOADING:
            // Unlike the library, which hides all three children for STATUS_DEFAULT, this shows
            // the loading view.
            case STATUS_DEFAULT:
            default:
                show(holder, getLoadingViewId());
                break;
        }
    }

    private void show(BaseViewHolder holder, int shownId) {
        setVisible(holder, getLoadingViewId(), shownId);
        setVisible(holder, getLoadEndViewId(), shownId);
        setVisible(holder, getLoadFailViewId(), shownId);
    }

    private static void setVisible(BaseViewHolder holder, int viewId, int shownId) {
        if (viewId == 0 || viewId == View.NO_ID) {
            return;
        }
        View view = holder.getView(viewId);
        if (view != null) {
            view.setVisibility(viewId == shownId ? View.VISIBLE : View.GONE);
        }
    }

    @LayoutRes
    public abstract int getLayoutId();

    @IdRes
    protected abstract int getLoadingViewId();

    @IdRes
    protected abstract int getLoadEndViewId();

    @IdRes
    protected abstract int getLoadFailViewId();
}

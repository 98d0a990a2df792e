/*
 * Makes the pull-to-refresh container decide whether its content can still scroll up by checking
 * an attached ListView, and lets callers show or hide the spinner by posting the change to the
 * view's message queue. setListView must be called before touch handling reaches canChildScrollUp,
 * which reads the listView field directly.
 */
package com.valdefen.valdefen.views.swipetorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeToRefreshLayout extends SwipeRefreshLayout {

    ListView listView;

    public SwipeToRefreshLayout(Context context) {
        super(context);
    }

    public SwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView lv) {
        this.listView = lv;
    }

    @Override
    public boolean canChildScrollUp() {
        int api = android.os.Build.VERSION.SDK_INT;
        // Below API 14, the list counts as scrolled away from the top if its first visible row is
        // not row 0 or its first child's top lies above the top padding; an empty list counts as
        // at the top.
        if (api < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return listView.getChildCount() > 0
                    && (listView.getFirstVisiblePosition() > 0 || listView
                            .getChildAt(0).getTop() < listView.getPaddingTop());
        } else {
            // Direction -1 asks whether the list can still scroll toward its start.
            return ViewCompat.canScrollVertically(listView, -1);
        }
    }

    public void startLoadingAnimation() {
        // Posting runs setRefreshing on a later pass of the view's queue instead of right away.
        this.post(new Runnable() {

            @Override
            public void run() {
                SwipeToRefreshLayout.this.setRefreshing(true);
            }
        });
    }

    public void stopLoadingAnimation() {
        this.post(new Runnable() {

            @Override
            public void run() {
                SwipeToRefreshLayout.this.setRefreshing(false);
            }
        });
    }
}

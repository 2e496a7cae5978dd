/*
 * Enables pull-to-refresh only while the web view is at the very top and the sidebar is closed:
 * scrollY 0 enables it, while scrollY 120 or an open sidebar disables it.
 */
package app.web;

import android.view.View;

import info.acgknow.app.MainActivity;

public final class ScrollListener implements View.OnScrollChangeListener
{
    public final MainWebViewClient webViewClient;
    public ScrollListener(MainWebViewClient webViewClient) { this.webViewClient = webViewClient; }
    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        MainActivity activity = webViewClient.activity;
        activity.swipeRefresh.setEnabled(scrollY == 0 && !activity.sidebarOpen);
    }
}

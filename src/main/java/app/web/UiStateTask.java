/*
 * Main-thread action posted by the web bridge that either sets pull-to-refresh to the opposite of
 * the flag or reloads the web view with the new login state.
 */
package app.web;

import info.acgknow.app.MainActivity;

public final class UiStateTask implements Runnable
{
    public final int mode;
    public final WebBridge bridge;
    public final boolean flag;
    /** @param mode 0=setSidebarOpen, 1=checkLoginCookie */
    public UiStateTask(WebBridge bridge, boolean flag, int mode)
    {
        this.mode = mode;
        this.bridge = bridge;
        this.flag = flag;
    }
    @Override
    public final void run()
    {
        if (mode == 0) {
            // Scroll position is not checked here, so closing the sidebar re-enables refresh even
            // mid-page.
            bridge.activity.swipeRefresh.setEnabled(!flag);
        } else {
            MainActivity.reloadWebView(bridge.activity, flag);
        }
    }
}

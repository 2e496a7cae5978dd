/*
 * Click handler that hides the activity's announcement overlay by setting it to GONE, so the
 * overlay also stops taking layout space.
 */
package app.web;

import android.view.View;

import info.acgknow.app.MainActivity;

public final class HideViewClickListener implements View.OnClickListener {
    public final int      type;
    public final MainActivity activity;

    public HideViewClickListener(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.announcementOverlay.setVisibility(View.GONE);
    }
}

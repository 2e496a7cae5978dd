/*
 * Replaces the four setter calls of ViewUtilsImpl with the one setLeftTopRightBottom call that
 * View offers from API 29.
 */
package transition;

import android.view.View;

/** View calls for the transitions from API 29, which sets all four bounds at once. */
public class ViewUtilsApi29 extends ViewUtilsImpl {
    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }
}

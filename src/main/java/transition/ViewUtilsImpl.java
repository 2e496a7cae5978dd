/*
 * Sets a view's bounds one edge at a time, in the order left, top, right, bottom, through the
 * public View setters.
 */
package transition;

import android.view.View;

/** View calls for the transitions before API 29. */
public class ViewUtilsImpl extends ViewUtilsBase {
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }
}

/*
 * Click listener with an empty handler, for places that need a listener object but should do
 * nothing.
 */
package app.web;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener() {
    }

    @Override
    public final void onClick(View v) {
        // Intentionally does nothing.
    }
}

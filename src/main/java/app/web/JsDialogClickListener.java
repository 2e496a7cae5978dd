/*
 * Resolves a pending JsResult from a dialog button by the code given at construction, not by the
 * clicked button's index: 1 cancels, while 0 and every other code confirm.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener
{
    public final int which;
    public final JsResult result;
    public JsDialogClickListener(JsResult result, int which)
    {
        this.which = which;
        this.result = result;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (this.which)
        {
        case 0:
            result.confirm();
            break;
        case 1:
            result.cancel();
            break;
        default:
            result.confirm();
            break;
        }
    }
}

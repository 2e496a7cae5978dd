/*
 * Resolves a pending JsResult when its dialog is cancelled: code 0 cancels it and any other code
 * confirms it, so ChromeClient passes 0 for confirm dialogs and 1 for alerts.
 */
package app.web;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener
{
    public final int which;
    public final JsResult result;
    public JsDialogCancelListener(JsResult result, int which)
    {
        this.which = which;
        this.result = result;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        switch (this.which)
        {
        case 0:
            result.cancel();
            break;
        default:
            result.confirm();
            break;
        }
    }
}

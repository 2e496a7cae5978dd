/*
 * Runnable that writes its byte array to its file through the activity's atomic-write method,
 * reached via the given web view client, on whichever thread executes it.
 */
package app.web;

import java.io.File;

public final class FileWriteTask implements Runnable
{
    public final int mode;
    public final MainWebViewClient webViewClient;
    public final File file;
    public final byte[] bytes;
    public FileWriteTask(MainWebViewClient webViewClient, File file, byte[] bytes, int mode)
    {
        this.mode = mode;
        this.webViewClient = webViewClient;
        this.file = file;
        this.bytes = bytes;
    }
    @Override
    public final void run()
    {
        webViewClient.activity.writeFileAtomically(file, bytes);
    }
}

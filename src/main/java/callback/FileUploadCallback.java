package callback;

/** Receives the result of the file chooser that a page opened. */
public interface FileUploadCallback {
    void onActivityResult(Object result);
}

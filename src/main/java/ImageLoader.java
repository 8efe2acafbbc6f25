/**
 * Downloads an image and builds a sprite sheet from it.
 */
public final class ImageLoader implements Runnable, Callback {
    /**
     * Set by onResult once the response has been parsed into an image; stays null if the download
     * or the parse fails.
     */
    public SpriteSheet sheet;
    /**
     * Raw response bytes, kept only when keepBytes is true.
     */
    public byte[] bytes;
    /**
     * Valid only after run has created the request.
     */
    public final boolean isFailed() {
        return this.request.failed;
    }

    public final String getErrorMessage() {
        return this.request.errorMessage;
    }


    private SpriteSheet base = null;
    private String path;
    private Callback callback;
    private boolean keepBytes;
    private HttpRetriever request;

    public ImageLoader(String path,
                        Callback callback,
                        boolean keepBytes,
                        SpriteSheet base) {
        this.path = path;
        this.callback = callback;
        this.keepBytes = keepBytes;
        this.base = base;
    }

    /**
     * Runs the download synchronously on the calling thread and passes this object as the
     * request's callback. Afterwards the caller's callback receives onResult(this) on success, or
     * onResultWithMessage with the error text on any failure.
     */
    public final void run() {
        try {
            this.request = new HttpRetriever(AppContext.serverUrl,
                                             this.path,
                                             this, false);
            this.request.run();
            // Turns a failed request into an exception, so every failure reaches the catch block
            // and onResultWithMessage.
            if (this.request.failed) {
                throw new Exception(this.request.errorMessage);
            }
            if (this.callback != null) {
                this.callback.onResult(this);
            }
        } catch (Exception ex) {
            if (this.callback != null) {
                this.callback.onResultWithMessage(this, ex.getMessage());
            }
        }
    }

    public final void onResult(Object result) {
        HttpRetriever req = (HttpRetriever) result;
        // Parses the response bytes; on a parse failure its message is recorded on the request
        // through fail, and no sheet is made.
        ImageResource imageRes = new ImageResource(req.response);
        if (imageRes.failed) {
            req.fail(imageRes.text);
            return;
        }
        // With a base sheet the result is a CompositeSpriteSheet built over it, otherwise a plain
        // SpriteSheet.
        if (this.base != null) {
            this.sheet = new CompositeSpriteSheet(imageRes.image,
                                                   imageRes.frames,
                                                   this.base);
        } else {
            this.sheet = new SpriteSheet(imageRes.image, imageRes.frames);
        }
        if (this.keepBytes) {
            this.bytes = req.response;
        }
        System.gc();
    }

    public final void onResultWithMessage(Object result, String message) {
        HttpRetriever req = (HttpRetriever) result;
        req.fail("Image download failed - " + message);
    }

    /**
     * Passes size changes on to the outer callback, if there is one.
     */
    public final void onSizeChanged(int newWidth, int newHeight) {
        if (this.callback != null) {
            this.callback.onSizeChanged(newWidth, newHeight);
        }
    }

}

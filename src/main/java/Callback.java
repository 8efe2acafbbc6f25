/**
 * Receives results, results with a message, and size changes.
 */
public interface Callback {
    void onResult(Object result);
    void onResultWithMessage(Object result, String message);
    void onSizeChanged(int width, int height);
}

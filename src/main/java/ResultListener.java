/**
 * Receives an int result code from a GameCanvas, together with the sending canvas.
 */
public interface ResultListener {
    void handleResult(GameCanvas sender, int code);
}

/**
 * Checked exception whose message is the given msg text.
 */
public final class ProtocolException extends Exception {

  public
  ProtocolException(String msg, String tag) {
    super(msg);
  }

}

/**
 * Checked exception whose message is the given text.
 */
public final class ResultException extends Exception {

  public
  ResultException(String text) {
    super(text);
  }

}

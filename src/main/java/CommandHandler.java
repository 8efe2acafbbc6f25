/**
 * Handles an HttpRetriever result by parsing its response text with a fresh ResponseParser that
 * feeds the given ResponseHandler, then passes itself on to the optional next callback. Any
 * exception from parsing or from the next callback is reported through the retriever's fail
 * method. Messages are forwarded to next only when it is set.
 */
public final class CommandHandler implements Callback {

  private ResponseHandler responder;
  private Callback next;

  public
  CommandHandler(ResponseHandler responder) {
    this(responder, null);
  }

  public
  CommandHandler(ResponseHandler responder, Callback next) {
    this.responder = responder;
    this.next = next;
  }

  public final void
  onSizeChanged(int width, int height) { }

  public final void
  onResult(Object result) {
    HttpRetriever retriever = (HttpRetriever)result;
    try {
      ResponseParser parser = new ResponseParser(responder);
      String message = retriever.getResponseText();
      parser.parseResponse(message);
      if (next != null) {
        next.onResult(this);
      }
    }
    catch (ProtocolException pe) {
      retriever.fail(pe.toString());
    }
    catch (Exception e) {
      retriever.fail(e.toString());
    }
  }

  public final void
  onResultWithMessage(Object result, String message) {
    if (next != null) {
      next.onResultWithMessage(this, message);
    }
  }
}

/**
 * Registers the TriviaScreen under "trivia". Tag "52" is checked with checkMinAttributes and 4,
 * then passed to parseQuestion; other tags go to TagParser.
 */
public final class TriviaResponseHandler extends TagParser {

  public
  TriviaResponseHandler(TriviaScreen t) {
    registerHandler("trivia", t);
  }

  public final void
  handleResponse(String tag, String data[]) throws Exception, ProtocolException {
    if (tag.equals("52")) {
      checkMinAttributes(tag, data, 4);
      TriviaScreen triviaScreen = (TriviaScreen)getHandler("trivia");
      triviaScreen.parseQuestion(data);
    }
    else {
      super.handleResponse(tag, data);
    }
  }

}

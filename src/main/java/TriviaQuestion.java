/**
 * Linked trivia question holding its text, choices and correct choice index; append adds a
 * question at the end of the chain by recursing to its tail.
 */
public final class TriviaQuestion {
   public TriviaQuestion next = null;
   public String text;
   public int correctIndex;
   public String[] choices;

   public TriviaQuestion(TriviaScreen screen, String text, int correctIndex,
         String[] choices) {
      this.text = text;
      this.correctIndex = correctIndex;
      this.choices = choices;
   }

   public final void append(TriviaQuestion question) {
      if (this.next == null)
         this.next = question;
      else
         this.next.append(question);
   }
}

public final class TriviaQuestion {
   public TriviaQuestion next = null;
   public String text;
   public int correctIndex;
   public String[] choices;

   public TriviaQuestion(TriviaScreen screen, String value, int correct,
         String[] list) {
      this.text = value;
      this.correctIndex = correct;
      this.choices = list;
   }

   public final void append(TriviaQuestion question) {
      if (this.next == null)
         this.next = question;
      else
         this.next.append(question);
   }
}

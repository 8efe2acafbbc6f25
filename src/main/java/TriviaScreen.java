/*
 * Runs a trivia quiz on a MenuCanvas. Questions are fetched with query id 310 through QueryLoader,
 * and parseQuestion appends them to a linked list of TriviaQuestion shown one at a time. The state
 * moves from loading to asking when a question is shown, then to answered when FIRE picks a
 * choice, and a result page with the running score replaces the question. Next, by command or by
 * FIRE again, steps down the list, and passing its end loads a new batch; Done leaves the screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class TriviaScreen extends QueryLoader implements CommandListener,
      PaintFilter {
   private MenuCanvas canvas = new MenuCanvas(new ItemGroup("No questions"),
         null);
   private TriviaQuestion currentQuestion;
   private RequestSpec source;
   /**
    * The static code fields are set when the class loads, so this starts at 0.
    */
   private int state = STATE_LOADING;
   private int correctCount = 0;
   private int answeredCount = 0;
   private static int STATE_LOADING = 0;
   private static int STATE_ASKING = 1;
   private static int STATE_ANSWERED = 2;
   private Command nextCommand = new Command("Next", Command.SCREEN, 1);
   private Command doneCommand = new Command("Done", Command.SCREEN, 2);
   private static String[] queryIds = { "310" };

   public TriviaScreen(RequestSpec spec) {
      this.source = spec;
      this.canvas.setCommandListener(this);
      this.canvas.callback = this;
   }

   /**
    * Field 1 is the correct index, field 2 the question and the rest the choices; six fields give
    * three choices. A non-numeric field 1 makes parseInt throw.
    */
   public final void parseQuestion(String[] fields) throws Exception {
      if (fields.length < 4)
         throw new Exception(
               "Not enough application elements for Trivia Question");
      int correctIndex = Integer.parseInt(fields[1]);
      String[] choices = new String[fields.length - 3];
      for (int i = 0; i < choices.length; ++i)
         choices[i] = fields[(i + 3)];
      TriviaQuestion question = new TriviaQuestion(this, fields[2],
            correctIndex, choices);
      // Questions are appended, so they are asked in arrival order.
      if (this.currentQuestion == null)
         this.currentQuestion = question;
      else
         this.currentQuestion.append(question);
   }

   public final void handleText(int index, String data)
         throws Exception {
      TriviaResponseHandler th = new TriviaResponseHandler(this);
      ResponseParser reader = new ResponseParser(th);
      reader.parseResponse(data);
      // The exception reaches the loader's download step, which reports it through handleError.
      if (this.currentQuestion == null)
         throw new Exception("No trivia questions");
      showQuestion();
   }

   public final void handleError(int index, String message)
         throws Exception {
      ErrorDialog.showError("Error on Trivia Query id#" + index + ": "
            + message, false);
   }

   public final void commandAction(Command command, Displayable source) {
      if (source == this.canvas)
         if (command == this.doneCommand)
            AppContext.getInstance().goBack();
         else if ((this.state == STATE_ANSWERED) && (command == this.nextCommand))
            nextQuestion();
   }

   public final void onShow(boolean restarted) {
      if (!(startLoading()))
         showQuestion();
   }

   public final void onHide(boolean toOtherScreen) {
      reset();
   }

   private final void showQuestion() {
      // Past the end of the list, or before anything was loaded, a new batch is fetched instead.
      if (this.currentQuestion == null) {
         loadQuestions();
         return;
      }
      ItemGroup model = new ItemGroup("Question");
      TextBlock block = new TextBlock(this.currentQuestion.text);
      block.setIndent(AppContext.labelIndent);
      model.addItem(block);
      String[] choices = this.currentQuestion.choices;
      for (int i = 0; i < choices.length; ++i) {
         int textColor = AppContext.altTextColor;
         int bgColor = AppContext.altBgColor;
         // Even-numbered choices use the alternate colours and odd ones the normal colours.
         if ((i & 0x1) == 1) {
            textColor = AppContext.textColor;
            bgColor = AppContext.bgColor;
         }
         block = new TextBlock(choices[i], null, textColor, bgColor);
         block.setIndent(AppContext.itemIndent);
         block.setSelectable(true);
         model.addItem(block);

      }
      // Removing both commands and re-adding Done leaves only Done while a question is asked.
      this.canvas.removeCommand(this.doneCommand);
      this.canvas.removeCommand(this.nextCommand);
      this.canvas.addCommand(this.doneCommand);
      // With input disabled, keys reach handleKey only while a choice is selected.
      this.canvas.inputEnabled = false;
      this.canvas.setModel(model);
      this.state = STATE_ASKING;
      AppContext.setCurrent(this.canvas);
   }

   private final void nextQuestion() {
      if (this.currentQuestion != null)
         this.currentQuestion = this.currentQuestion.next;
      showQuestion();
   }

   private final void loadQuestions() {
      this.state = STATE_LOADING;
      enqueue(this.source.buildRequests(queryIds));
      if (!(startLoading()))
         ErrorDialog.showErrorDialog("Trivia questions not downloaded.", false,
               true);
   }

   public final boolean handleKey(MenuCanvas canvas, ItemGroup model,
         int number, int keyNumber, int action) {
      // The canvas passes the selected item offset here, and item 0 is the question text, so
      // offset 2 becomes choice 1.
      --number;
      if ((this.state == STATE_ASKING) && (action == 26) && (number >= 0)
            && (number < this.currentQuestion.choices.length)) {
         this.state = STATE_ANSWERED;
         boolean correct = number == this.currentQuestion.correctIndex;

         int textColor = AppContext.altTextColor;
         int bgColor = AppContext.altBgColor;
         ItemGroup answerModel = null;
         TextBlock block = null;
         if (correct) {
            answerModel = new ItemGroup("Correct!");
            block = new TextBlock("Correct!", AppContext.emphasisFont, textColor, bgColor);
            block.setIndent(AppContext.labelIndent);
            answerModel.addItem(block);
            answerModel.addItem(new TextBlock(""));
         } else {
            answerModel = new ItemGroup("Incorrect!");
            block = new TextBlock("Sorry!", AppContext.emphasisFont, textColor, bgColor);
            block.setIndent(AppContext.labelIndent);
            answerModel.addItem(block);
            answerModel.addItem(new TextBlock(""));
            block = new TextBlock("You answered:");
            block.setIndent(AppContext.labelIndent);
            answerModel.addItem(block);

            block = new TextBlock(this.currentQuestion.choices[number],
                  AppContext.emphasisFont, -1, -1);
            block.setIndent(AppContext.labelIndent);
            answerModel.addItem(block);
         }

         block = new TextBlock("The correct answer is:");
         block.setIndent(AppContext.labelIndent);
         answerModel.addItem(block);

         block = new TextBlock(
               this.currentQuestion.choices[this.currentQuestion.correctIndex],
               AppContext.emphasisFont, -1, -1);
         block.setIndent(AppContext.labelIndent);
         answerModel.addItem(block);
         answerModel.addItem(new TextBlock(""));
         if (correct)
            this.correctCount += 1;
         // The score counts every answer given since this screen was created.
         this.answeredCount += 1;
         StringBuffer buffer = new StringBuffer("Score: ");
         buffer.append(this.correctCount);
         buffer.append(" / ");
         buffer.append(this.answeredCount);

         block = new TextBlock(buffer.toString(), AppContext.emphasisFont, textColor, bgColor);
         block.setIndent(AppContext.labelIndent);
         answerModel.addItem(block);

         // Done is removed and re-added so it follows Next.
         this.canvas.removeCommand(this.doneCommand);
         this.canvas.addCommand(this.nextCommand);
         this.canvas.addCommand(this.doneCommand);
         // Enabling input lets FIRE reach handleKey on the result page even with no item selected,
         // which then moves on through the answered branch.
         this.canvas.inputEnabled = true;
         this.canvas.setModel(answerModel);
      } else if ((this.state == STATE_ANSWERED) && (action == 26)) {
         nextQuestion();
      }
      return false;
   }
}

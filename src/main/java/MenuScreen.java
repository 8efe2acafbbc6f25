/*
 * Shows a downloaded menu: nodes are added with alternating colour pairs to an ItemGroup displayed
 * by a MenuCanvas, and this screen is that canvas's key filter and command listener. On show it
 * starts any queued queries through QueryLoader and otherwise displays at once. Text responses go
 * to a ResponseParser over a TagParser built on this screen, then the screen is displayed. Firing
 * on a node opens its dotted label path through AppContext, and the back command is honoured only
 * while active and when the shared throttle allows it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MenuScreen extends QueryLoader implements PaintFilter,
      CommandListener {
   private ItemGroup model;
   private String title;
   private MenuCanvas canvas;
   private Command actionCommand;
   private Command volumeCommand;
   private boolean dirty = false;
   /**
    * Starts true so the first node gets the alternate colours; showScreen reads it to continue the
    * stripe pattern.
    */
   private boolean flipped = true;
   private boolean commandsEnabled = true;
   /**
    * True between onShow and onHide or navigateBack; responses and the back command are ignored
    * otherwise.
    */
   private boolean active = false;

   private TextScroller scroller = null;

   private static final String[] queryIds = { "301" };
   /**
    * Read once when the class loads; a value of 1, the default, turns on title scrolling.
    */
   private static final boolean scrollTitles = AppContext.getIntProperty("ScrollTitles",
         1) == 1;

   public MenuScreen() {
      this("Empty", "X.", scrollTitles);
   }

   public MenuScreen(String title, String heading) {
      this(title, heading, scrollTitles);
   }

   public MenuScreen(String title, String heading, boolean scrollTitle) {
      this.model = new ItemGroup(heading);
      this.model.bgColor = AppContext.bgColor;
      this.title = title;
      this.canvas = new MenuCanvas(this.model, this);
      this.canvas.setCommandListener(this);
      this.canvas.setFooter(true, AppContext.footerImage);

      if (scrollTitle)
         this.scroller = new TextScroller(this.canvas);
   }

   public final void addMenuCommand() {
      if ((this.commandsEnabled) && (this.actionCommand == null)) {
         this.actionCommand = createBackCommand();
         this.canvas.addCommand(this.actionCommand);
      }
   }

   public final void addNode(String name, String value, RequestSpec spec) {
      // The Volume command is added at most once, on the first node whose spec AppContext reports
      // as adjustable.
      if ((AppContext.volumeSupported()) && (this.volumeCommand == null)
            && (AppContext.getInstance().canAdjustVolume(spec))) {
         this.volumeCommand = new Command("Volume", Command.SCREEN, 4);
         this.canvas.addCommand(this.volumeCommand);
      }

      int textColor = AppContext.textColor;
      int bgColor = AppContext.bgColor;

      if (this.flipped) {
         textColor = AppContext.altTextColor;
         bgColor = AppContext.altBgColor;
      }

      // The first node gets the alternate colours, the second the normal ones, the third the
      // alternate again, and so on.
      this.flipped = (!(this.flipped));
      TextBlock node = new MenuNode(value, textColor, bgColor, name, spec);
      this.model.addItem(node);
      this.dirty = true;
   }

   public final synchronized void onShow(boolean restarted) {
      if (this.actionCommand == null)
         addMenuCommand();

      // startLoading returns false when nothing is queued, and then the screen is shown directly.
      if (!(startLoading()))
         showScreen();
      this.active = true;
   }

   public final void repaintScreen() {
      this.canvas.updateLayout();
   }

   public final void showScreen() {
      if (this.dirty) {
         int bgColor1 = AppContext.bgColor;
         int bgColor2 = AppContext.altBgColor;
         // The filler starts with the background the next node would have used, so the stripes
         // continue unbroken.
         if (this.flipped) {
            bgColor1 = bgColor2;
            bgColor2 = AppContext.bgColor;
         }
         // The filler is as tall as the whole list area.
         this.model.addItem(new StripedLine(this.model.font, bgColor1,
               bgColor2, this.canvas.computeListHeight()));
         this.canvas.setModel(this.model);
      }
      this.dirty = false;
      AppContext.setCurrent(this.canvas);
      if (this.scroller != null)
         this.scroller.setText(this.model.title);
      if (this.scroller != null)
         this.scroller.startScroll();
   }

   public final synchronized void onHide(boolean toOtherScreen) {
      this.active = false;
      // Emptying the queue and stopping the loader keeps late responses from being handled after
      // the screen is left.
      reset();
      if (this.scroller != null)
         this.scroller.stopScroll();
   }

   /* Opens the selected node when it is activated. */
   public final boolean handleKey(MenuCanvas canvas, ItemGroup model,
         int selectedIndex, int keyNumber, int action) {
      // 26 is the code the canvas sends for FIRE. The selected offset indexes this screen's own
      // model, not the model passed in.
      if (action == 26) {
         LayoutItem selectedItem = this.model.getItem(selectedIndex);
         if ((selectedItem instanceof MenuNode))
            openNode((MenuNode) selectedItem);
      }

      // Always false, so the canvas never repaints because of this call.
      return false;
   }

   public final void openNode(MenuNode menu) {
      String label = menu.label;
      try {
         AppContext.getInstance().openNode(label, menu.spec);
      } catch (Exception e) {
         e.printStackTrace();
         ErrorDialog
               .showException(
                     e,
                     "Caught exception looking for node " + label, false);
      }
   }

   public final synchronized void commandAction(Command command,
         Displayable source) {
      if ((this.active) && (QueryLoader.isThrottleOpen()) && (source == this.canvas)
            && (command == this.actionCommand))
         navigateBack();
   }

   public final void navigateBack() {
      // Cleared first so further commands and responses are ignored once leaving starts.
      this.active = false;
      AppContext.getInstance().goBack();
   }

   /**
    * Field 0 is the title, field 1 the heading, and each following group of five is a node's name,
    * value and three request fields.
    */
   public final void load(String[] dataSet) throws Exception {
      this.title = dataSet[0];
      this.model = new ItemGroup(dataSet[1]);
      this.model.bgColor = AppContext.bgColor;
      this.dirty = true;

      int i = dataSet.length - 2;
      int pos = 2;
      // i counts fields after the two header fields, and a trailing group shorter than five is
      // ignored; 13 fields give i = 11, two nodes at positions 2 and 7, and one leftover.
      while (i >= 5) {
         RequestSpec spec = new RequestSpec(dataSet[(pos + 2)],
               dataSet[(pos + 3)], dataSet[(pos + 4)]);
         addNode(dataSet[pos], dataSet[(pos + 1)], spec);
         i -= 5;
         pos += 5;
      }
   }

   public final void handleText(int index, String data)
         throws Exception {
      if (this.active) {
         TagParser parser = new TagParser(this);
         ResponseParser reader = new ResponseParser(parser);
         reader.parseResponse(data);
         showScreen();
      }
   }

   public final void handleError(int index, String data) throws Exception {
      if (this.active)
         ErrorDialog.showErrorDialog("Error on query: " + index
               + ", error=" + data, false, true);
   }

   public static final String getTitle(MenuScreen screen) {
      return screen.title;
   }

   public static final String[] getQueryIds() {
      return queryIds;
   }

   /* Menu entry that remembers the node path and request to open. */
   private final class MenuNode extends TextBlock {
      public String label;
      public RequestSpec spec;

      MenuNode(String value, int textColor, int bgColor, String name,
            RequestSpec spec) {
         // The font is taken from the screen's model as it is when the node is built.
         super(value, model.font, textColor, bgColor);
         setIndent(AppContext.itemIndent);
         setSelectable(true);
         this.spec = spec;

         // The label is the name alone when the title is empty, otherwise title, dot, name: title
         // a and name b give a.b.
         if (MenuScreen.getTitle(MenuScreen.this).equals(""))
            this.label = name;
         else
            this.label = (MenuScreen.getTitle(MenuScreen.this) + "." + name);
      }
   }
}

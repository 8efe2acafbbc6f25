/*
 * Base for screens that fetch data. Queries are enqueued, then startLabeledAt shows a cancelable
 * progress screen and starts a thread that downloads the head of the queue until it is empty or
 * the loader is stopped. Each download runs an HttpRetriever synchronously with this object as its
 * callback; onResult and onResultWithMessage set the state to received or failed, and downloadItem
 * then removes the item and calls handleText, handleBinary or handleError. The stopped state is
 * left only when startLabeledAt sets idle, so reset cancels the loop and suppresses results.
 * Progress counts unitsPerItem units per query, updated from onSizeChanged.
 */
import java.util.Vector;

/**
 * Runs a queue of queries on a background thread and reports the download
 * progress.
 */
public abstract class QueryLoader extends BaseScreen implements Callback, ActionHandler {
   private static final int STATE_IDLE = 0;
   private static final int STATE_ACTIVE = 1;
   private static final int STATE_RECEIVED = 2;
   private static final int STATE_FAILED = 3;
   private static final int STATE_STOPPED = 4;

   /**
    * Each query adds this many units to the progress screen's total.
    */
   public static int unitsPerItem = 20;

   private Vector queue = new Vector();
   private boolean busy;
   private int state = STATE_IDLE;
   private int queueIndex = 0;
   private int startOffset = 0;
   /**
    * Queries still to be reflected on the progress screen; reaching zero hides it.
    */
   private int remaining = 1;
   private static Throttle throttle = new Throttle(500L);

   private int progressDone = 0;
   private int progressTotal = unitsPerItem;
   public boolean progressEnabled = false;

   public synchronized final void reset() {
      this.queue.removeAllElements();
      this.state = STATE_STOPPED;
      this.busy = false;
      queueIndex = startOffset;
   }

   public static final boolean isThrottleOpen() {
      return throttle.tryAcquire();
   }

   /**
    * Once stopped, no callback can change the state, and false tells the caller to abort.
    */
   private final synchronized boolean transitionTo(int newState) {
      if (this.state != STATE_STOPPED)
         this.state = newState;
      return this.state != STATE_STOPPED;
   }

   public final synchronized int enqueue(ParamBuilder[] queryList) {
      for (int i = 0; i < queryList.length; ++i)
         this.queue.addElement(queryList[i]);
      // Returns the queue position of the last query added, or -1 if the queue is still empty.
      return this.queue.size() - 1;
   }

   public void handleText(int index, String data) throws Exception {
      throw new Exception("Unexpected payload on text query: " + index);
   }

   public final void handleResponse(int index, HttpRetriever connection)
         throws Exception {
      handleBinary(index, connection.response);
   }

   public void handleBinary(int index, byte[] data) throws Exception {
      throw new Exception("Unexpected payload on binary query: " + index);
   }

   public abstract void handleError(int index, String message)
         throws Exception;

   public final boolean startLoading() {
      return startLabeled("Loading");
   }

   public final synchronized boolean startLabeled(String label) {
      return startLabeledAt(label, 0);
   }

   public final synchronized boolean startLabeledAt(String label, int offset) {
      if ((!(this.busy)) && (this.queue.size() > 0)) {
         this.busy = true;
         this.state = STATE_IDLE;
         // The offset adds expected items beyond the queue; three queued with offset 1 gives
         // remaining 4 and a total of 80 units.
         this.remaining = (this.queue.size() + offset);
         ProgressScreen.getInstance().showCancelable(label,
               (this.queue.size() + offset) * unitsPerItem, this);
         this.progressEnabled = true;
         Thread loaderThread = new Thread(new Runnable() {
            private final QueryLoader owner = QueryLoader.this;

            public final void run() {
               QueryLoader.runProcessing(this.owner);
            }

         });
         loaderThread.start();
      }
      // True also when an earlier load is still running, and false only when idle with nothing
      // queued.
      return this.busy;
   }

   private final synchronized ParamBuilder peekFirst() {
      ParamBuilder result = null;
      if ((this.state != STATE_STOPPED) && (this.queue.size() > 0))
         result = (ParamBuilder) this.queue.elementAt(0);
      return result;
   }

   private final void processQueue() {
      ParamBuilder currentItem = null;
      this.busy = true;
      // The head is re-read each pass; the loop ends when completeCurrent has emptied the queue or
      // the loader is stopped, since peekFirst then returns null.
      while ((currentItem = peekFirst()) != null) {
         downloadItem(currentItem, this.queueIndex);
      }
      synchronized (this) {
         this.busy = false;
      }
   }

   public final void downloadItem(ParamBuilder item, int queryId) {
      try {
         if (!(transitionTo(STATE_ACTIVE)))
            return;
         HttpRetriever downloader = new HttpRetriever(AppContext.serverUrl, item
               .toString(), this, item.payload);
         downloader.run();
         // The state was set by the retriever's callbacks while run executed.
         int currentState = this.state;
         if (currentState == STATE_RECEIVED) {
            // The item is removed and progress advanced before the handler runs, using the query
            // id captured before removal.
            completeCurrent();
            if (item.binary)
               handleResponse(queryId, downloader);
            else
               handleText(queryId, downloader.getResponseText());
         } else if (currentState != STATE_STOPPED) {
            completeCurrent();
            // A failed download drops every remaining query before the error is reported.
            reset();
            handleError(queryId, downloader.errorMessage);
         }
      } catch (Exception e) {
         try {
            completeCurrent();
            // Captured before reset because reset always sets the stopped state; errors are
            // reported only if the loader had not already been stopped.
            int currentState = this.state;
            reset();
            if (currentState != STATE_STOPPED)
               handleError(queryId, e.getMessage());
         } catch (Exception e2) {
            ErrorDialog.showException(e2,
                  "Error handling exception within downloadData()", false);
         }
      }
   }

   public final void onResult(Object result) {
      transitionTo(STATE_RECEIVED);
   }

   public final void onResultWithMessage(Object message, String errorMessage) {
      transitionTo(STATE_FAILED);
   }

   public final void onSizeChanged(int loaded, int total) {
      // With 20 units per item, 300 of 1000 bytes gives 30 percent, so 6 units, and the screen
      // advances only by the gain since the last call.
      if ((this.progressEnabled) && (this.progressDone < this.progressTotal))
         if (loaded >= total) {
            // On the last expected item a completed download hides the progress screen instead of
            // filling the bar.
            if (this.remaining == 1) {
               this.progressDone = this.progressTotal;
               ProgressScreen.getInstance().hideProgress();
            } else {
               ProgressScreen.getInstance().advance(
                     this.progressTotal - this.progressDone);
               this.progressDone = this.progressTotal;
            }
         } else {
            int percent = loaded * 100 / total;
            int progress = percent * this.progressTotal / 100;
            int diff = progress - this.progressDone;

            this.progressDone = progress;

            if (diff > 0)
               ProgressScreen.getInstance().advance(diff);
         }
   }

   public final synchronized void completeCurrent() {
      advanceProgress();
      if (this.queue.size() > 0) {
         this.queue.removeElementAt(0);
         ++this.queueIndex;
      }
      this.progressDone = 0;
   }

   private final void advanceProgress() {
      // Going from 3 to 2 fills the unfilled units of the finished item. At zero the count
      // restarts from the current queue size and the progress screen is hidden.
      if (--this.remaining <= 0) {
         this.remaining = this.queue.size();
         ProgressScreen.getInstance().hideProgress();
      } else {
         ProgressScreen.getInstance().advance(
               this.progressTotal - this.progressDone);
         this.progressDone = this.progressTotal;
      }
   }

   public final void perform() {
      // Used as the cancel action of the progress screen; stopping also ends the download loop at
      // its next check.
      reset();
      AppContext.getInstance().goBack();
   }

   public static final void runProcessing(QueryLoader loader) {
      loader.processQueue();
   }
}

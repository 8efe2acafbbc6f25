import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles scrolling a single line of text.
 */
public final class TextScroller {
    /**
     * These are read once when the class loads. The defaults are 100 ms between ticks, 3 passes
     * and 5 pixels per tick.
     */
    private static final int SCROLL_DELAY =
        AppContext.getIntProperty("ScrollDelay", 100);
    private static final int SCROLL_COUNT =
        AppContext.getIntProperty("ScrollCount", 3);
    private static final int SCROLL_DISTANCE =
        AppContext.getIntProperty("ScrollDistance", 5);

    // Handle for scrolling tasks
    private static Timer timer = new Timer();

    // State, what we're tracking, who we notify when we change
    private MenuCanvas canvas = null;
    private boolean scrolling = false;
    private boolean overflow = false;
    private int textWidth = -1;
    private int offset = 0;
    private int viewWidth = 0;
    private int loops = 0;
    private TimerTask task = null;

    /**
     * Creates a new handler and sets the callbacks.
     *
     * @param canvas
     */
    public TextScroller(MenuCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Resets the scroller and sets the text being scrolled.
     *
     * @param text
     */
    public final synchronized void setText(String text) {
        // Determine if we need to scroll
        this.textWidth = AppContext.scrollFont.stringWidth(text);
        this.viewWidth = this.canvas.getWidth();
        this.loops = 0;
        if (this.textWidth > this.viewWidth) {
            this.scrolling = true;
            this.overflow = true;
            // For example, with 300-pixel text, a 240-pixel view and 5-pixel steps, the offset
            // climbs from -240 and wraps after 109 ticks, about 11 s at 100 ms.
            this.offset = -this.viewWidth;
            this.canvas.setScroll(this.scrolling, 0);
        } else {
            this.scrolling = false;
            // A scroll task left running from earlier text sees scrolling false and cancels itself
            // on its next tick.
            this.overflow = false;
        }
    }

    /**
     * Finally start scrolling.
     */
    public final synchronized void startScroll() {
        if (this.overflow) {
            this.canvas.setScroll(true, this.offset);
            // Each scroller runs at most one task; calling this again while it runs only repeats
            // the current offset.
            if (task == null) {
                task = new TimerTask() {
                    private final TextScroller owner;

                    {
                        this.owner = TextScroller.this;
                    }

                    public final void run() {
                        this.owner.tick();
                    }
                };
                timer.schedule(task, SCROLL_DELAY, SCROLL_DELAY);
            }
        }
    }

    /**
     * Stops the text scrolling.
     */
    public final synchronized void stopScroll() {
        // The timer task is not cancelled here; it cancels itself on its next tick.
        this.scrolling = false;
    }

    /**
     * Callback kicked off from  a timer.
     */
    public final synchronized void tick() {
        // Scrolling has stopped
        if (!this.scrolling || (this.canvas == null)) {
            // The task is cleared so a later startScroll can schedule a new one.
            if (this.task != null) {
                this.task.cancel();
                this.task = null;
            }
            return;
        }
        this.offset += SCROLL_DISTANCE;
        if (this.offset > this.textWidth) {
            this.offset = -this.viewWidth;
            ++this.loops;
            // After SCROLL_COUNT wraps, scrolling stops with the offset at 0, and the next tick
            // cancels the task.
            if (this.loops >= SCROLL_COUNT) {
                this.scrolling = false;
                this.offset = 0;
            }
        }
        this.canvas.setScroll(true, this.offset);
    }
}

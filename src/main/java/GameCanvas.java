/*
 * Draws and drives a sequence of screens. Pages registered by id are drawn in paint. Trigger step
 * lists registered by id are started by directional keys on an interactive screen. Starting a
 * trigger resets its list and calls advance, which shows each entry's page and, outside debug
 * mode, schedules the next step on a Timer after the entry's delay. Number and star keys fire slot
 * actions recorded at registration, and FIRE sends the current screen's action to keyListener. The
 * page marked initial is shown only after showNextScreen.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Refreshable {

  public SpriteSheet sprites;
  private Hashtable pagesById = new Hashtable();
  private Hashtable triggersById = new Hashtable();
  private PageState currentScreen = null;
  private PageState nextScreen = null;
  public IndexedList activeTrigger = null;
  private boolean debugMode = false;
  private int hashPressCount = 0;
  public ResultListener keyListener = null;
  private Timer timer = new Timer();
  private TimerTask pendingStep = null;
  private int viewWidth = -1;
  private int viewHeight = -1;
  /* listener mapping */
  private int[] slotValues = new int[11];

  public
  GameCanvas(SpriteSheet sprites) {
    this.sprites = sprites;
    for(int iSlot = 0; iSlot < slotValues.length; ++iSlot) {
      slotValues[iSlot] = -1;
    }
  }

  /** call if the canvas is larger than the view */
  public final void
  setViewSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }

  /**
   * Returns false, and records no slot, when the id is already present or when the page is initial
   * and an initial page is already kept.
   */
  public final boolean
  registerScreen(PageState page) {
    boolean registered = false;
    Integer key = new Integer(page.id);
    if (!pagesById.containsKey(key)) {
      registered = true;
      // Preserve a screen to render initially...
      if (page.initial) {
        if (nextScreen == null) {
          nextScreen = page;
        }
        else {
          registered = false;
        }
      }
      // Map number-key slots to actions
      if (registered && page.isInteractive()) {
        int slot = page.slot;
        // Example: slot 113 stores the action in slotValues[3], fired by key 3, and slot 125 goes
        // to index 10, fired by star; any other slot maps nothing.
        if (slot >= 110 && slot <= 119) {
          slotValues[slot - 110] = page.action;
        }
        else if (slot == 125) {
          slotValues[10] = page.action;
        }
      }
      if (registered) {
        pagesById.put(key, page);
      }
    }
    return registered;
  }

  public final boolean
  registerTrigger(IndexedList trigger) {
    boolean registered = false;
    Integer key = new Integer(trigger.id);
    if (!triggersById.containsKey(key)) {
      registered = true;
      triggersById.put(key, trigger);
    }
    return registered;
  }

  public final void
  showNextScreen() {
    if (nextScreen != null) {
      currentScreen = nextScreen;
      // Clearing the trigger makes a still pending timer step find no list, so it returns without
      // changing the screen.
      activeTrigger = null;
    }
  }

  public final void
  clearProgress() {
    System.gc();
  }

  // uses current viewWidth and viewHeight
  public final void
  paint(Graphics g) {
    if (currentScreen == null) { return; }

    int savedColor = -1;
    if ((savedColor = currentScreen.backgroundColor) != -1) {
      g.setColor(savedColor);
    }
    else {
      g.setColor(AppContext.defaultScreenColor);
    }
    g.fillRect(0, 0, getWidth(), getHeight());

    int viewX = 0, viewY = 0, width = viewWidth, height = viewHeight;
    // A set view is centred: on a 240-wide canvas, a 176-wide view gives viewX = 32.
    if (width == -1) { width = getWidth(); } else { viewX = (getWidth() - width) / 2; }
    if (height == -1) { height = getHeight(); } else { viewY = (getHeight() - height) / 2; }

    // A background frame overrides the view with its own size, centred; for example, a 200x100
    // frame on a 240x320 canvas gives origin (20, 110).
    if (sprites.setFrameIndex(currentScreen.backgroundFrame)) {
      Bounds bounds = sprites.getCurrentFrame();
      viewX = (getWidth() - bounds.width) / 2;// center in canvas
      viewY = (getHeight() - bounds.height) / 2;// center in canvas
      width = bounds.width;
      height = bounds.height;
      sprites.drawFrame(g, 0, 0, viewX, viewY, width, height);// Static background ...
    }
    for (Enumeration e = currentScreen.placements.elements(); e.hasMoreElements(); ) {
      Placement placement = (Placement)e.nextElement();
      if (sprites.setFrameIndex(placement.frameIndex)) {
        sprites.drawFrame(g, placement.x, placement.y, viewX, viewY, width, height);// Current Page Elements ...
      }
    }
  }

  public final void
  keyPressed(int keyCode) {
    // The count is zeroed on every key and kept only by a pound press below five, so any other key
    // breaks the run; the fifth press in a row toggles debugMode and starts over.
    int hashes = hashPressCount;
    hashPressCount = 0;
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      fireSlot(keyCode - KEY_NUM0);
      return;
    }
    else if (keyCode == KEY_STAR) {
      fireSlot(10);
      return;
    }
    else if(keyCode == KEY_POUND) {
      if (++hashes >= 5) {
        debugMode = !debugMode;
      }
      else {
        hashPressCount = hashes;
      }
      return;
    }

    if (currentScreen == null) { return; }
    int trigger = -1;
    int gameAction = getGameAction(keyCode);
    if (currentScreen.isInteractive()) {
      switch (gameAction) {
        case UP:
          trigger = currentScreen.upTarget;
          break;
        case LEFT:
          trigger = currentScreen.leftTarget;
          break;
        case RIGHT:
          trigger = currentScreen.rightTarget;
          break;
        case DOWN:
          trigger = currentScreen.downTarget;
          break;
        case FIRE:
          if (keyListener != null) {
            keyListener.handleResult(this, currentScreen.action);
          }
          break;
      }
    }
    else if (debugMode && !currentScreen.isInteractive() && gameAction == RIGHT) {// skip screens in debug mode
      advance();
    }

    if (trigger >= 0) {
      Integer key = new Integer(trigger);
      IndexedList list = (IndexedList)triggersById.get(key);
      if (list != null) {
        // Holding the canvas lock stops a timer step from running between reset and the first
        // step. Clearing pendingStep turns any task left from the previous trigger into a no-op.
        synchronized (this) {
          activeTrigger = list;
          list.reset();// reset step
          pendingStep = null;// a step still scheduled belongs to the last trigger
          advance();
        }
      }
    }
  }

  private final void
  fireSlot(int slot) {
    if (keyListener != null && slotValues[slot] > 0) {
      keyListener.handleResult(this, slotValues[slot]);
    }
  }

  /**
   * When next returns null the sequence ends and nothing more is scheduled; in debug mode, steps
   * move only on RIGHT.
   */
  private final synchronized void
  advance() {
    if (activeTrigger == null) { return; }
    ListEntry entry = activeTrigger.next();
    if (entry != null) {
      PageState page = (PageState)pagesById.get(entry.pageId);
      if (page != null) {
        currentScreen = page;
        repaint();
      }
      if (!debugMode && entry.delay > 0) {
        timer.schedule(pendingStep = new TimerTask() {
          private final GameCanvas canvas = GameCanvas.this;
          public final void
          run() { synchronized (canvas) { if (canvas.pendingStep == this) { canvas.advance(); } } }
        }, entry.delay);
      }
    }
  }
}

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connection;

/** ConnectionCloser closes a connection and its input and output streams
  * when a Timer expires.
  *
  * NOTE: do not use overlapping schedules for the same connection.
  *       Each new call to scheduleClose() will cancel any existing timer.
  */

public final class ConnectionCloser extends TimerTask {

  private Connection connection;
  private InputStream input;
  private OutputStream output;
  private Timer timer;

  /** ConnectionCloser manages expiration for a connection.
    *
    * @param connection connection object to be closed based on expiration
    * @param input input stream to be closed based on expiration
    * @param output output stream to be closed based on expiration
    */
  public
  ConnectionCloser(Connection connection, InputStream input, OutputStream output) {
    this.connection = connection;
    this.input = input;
    this.output = output;
    this.timer = null;
  }

  /** Schedule closure of all connection objects after a delay (in ms).
    * The delay is based on Timer.schedule()
    * @param delay delay time in milliseconds
    */
  public synchronized final void
  scheduleClose(long delay) {
    // Only one close is ever pending. Rescheduling drops the earlier timer and its thread.
    if (timer != null) { cancelTimer(); }
    timer = new Timer();
    // A fresh wrapper task is needed on each call because a java.util.TimerTask can be scheduled
    // only once, and this object is itself a TimerTask.
    timer.schedule(new TimerTask() { public void run() { ConnectionCloser.this.run(); } }, delay);
  }

  /** Cancel the current Timer object.
    * Note that this call will cancel any previous scheduling of the same object.
    */
  public synchronized final void
  cancelTimer() { 
    if (timer != null) { timer.cancel(); timer = null; }
  }

  /** Perform closing of connection objects in the implementation of a TimerTask */
  public final void
  run() {
    // Each resource is closed at most once and then nulled, so a second run does nothing. Close
    // errors are ignored so the remaining resources still get closed.
    synchronized(this) {
      if (connection != null) {
        try { connection.close(); } catch (Exception ign) { }
        connection = null;
      }
      if (input != null) {
        try { input.close(); } catch (Exception ign) { }
        input = null;
      }
      if (output != null) {
        try { output.close(); } catch (Exception ign) { }
        output = null;
      }
      // Stops the timer thread after firing. run holds the same lock as scheduleClose and
      // cancelTimer.
      cancelTimer();
    }
  }
}

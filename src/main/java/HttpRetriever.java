/*
 * Sends requestBody as an HTTP POST to url when run, usually on its own thread, and reads the
 * whole response body into response, sized by the reported content length. Each attempt resets
 * failed and errorMessage, arms ConnectionCloser timers around the blocking phases and releases
 * everything in finally. Static activeCount and lastFinished, guarded by lock, count requests in
 * flight across all instances; a retry first waits for that count to reach zero, then sleeps
 * retryDelay. Progress goes to listener.onSizeChanged per chunk, and exactly one of onResult or
 * onResultWithMessage is called after the last attempt.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRetriever implements Runnable {

	private String url;
	private String requestBody;
	/**
	 * Set by run to an array of the reported length; after a failed read it may hold a partly
	 * filled array, or null if allocation failed.
	 */
	public byte[] response;
	private boolean skipFirstByte;
	/**
	 * Both are reset at the start of every attempt, so they describe only the last one.
	 */
	public boolean failed;
	public String errorMessage;
	
	/**
	 * Upper bound on bytes requested per read call; each completed read triggers one
	 * onSizeChanged.
	 */
	private int chunkSize = 256;
	/**
	 * With the value 1 the loop makes one attempt and the retry wait never runs.
	 */
	private int maxTries = 1;
	private Callback listener;
	
	// statics
	private static int activeCount = 0;
	/**
	 * Time of the most recent endRequest, returned by waitForIdle.
	 */
	private static long lastFinished = 0L;
	/**
	 * Monitor guarding activeCount and lastFinished; waitForIdle blocks on it and endRequest
	 * notifies it.
	 */
	private static Object lock = new Object();
	private int retryCount = 0;
	private static int totalRetries = 0;
	private static Object statsLock = new Object();
	private boolean keepAlive = true;
	public  boolean yieldEachChunk = true;
	
	/**
	 * Read once at class load from the "RetryTime" property, defaulting to 3000 ms.
	 */
	private static int retryDelay = AppContext.getIntProperty("RetryTime",3000);
	
	/**
	 * When skipFirstByte is set, one leading byte of the body is read and discarded.
	 */
	public HttpRetriever(String url, String requestBody, Callback listener, boolean skipFirstByte) {
		this.url = url;
		this.requestBody = requestBody;
		this.response = null;
		this.failed = false;
		this.errorMessage = "";
		this.listener = listener;
		this.skipFirstByte = skipFirstByte;
	}
	
	public HttpRetriever(String url, String requestBody, Callback listener) {
		this(url,requestBody,listener, false);
	}
	
	/**
	 * Only records the failure; the listener is not notified here.
	 */
	public final void fail(String message) {
		this.failed = true;
		this.errorMessage = message;
	}
	
	public final String getResponseText() {
		// Decodes with the platform default charset; an absent response gives an empty string.
		return (this.response == null) ? "" : new String(this.response);
	} 
	
	public final void run() {

		boolean done = false;
		int tries = 0;
		// Stops after the first complete read or after maxTries attempts.
		while (!done && tries < maxTries) {
			
			tries++;
			
			HttpConnection httpConnection = null;
			this.failed = false;
			this.errorMessage = null;
			String responseMessage;
			OutputStream outputStream = null;
			InputStream inputStream = null;

			int serverResponseCode;
			ConnectionCloser cc = null;

			try { // Open connection.
				
				// on retry, wait until no other request is running
				if(tries > 1) {
					// Runs before this attempt's beginRequest, so it waits only for other
					// in-flight requests to finish.
					HttpRetriever.waitForIdle();
					Thread.sleep(HttpRetriever.retryDelay);
				}
				
				// Always paired with endRequest in finally, even when open fails, keeping
				// activeCount balanced.
				HttpRetriever.beginRequest();
				
				try {
					httpConnection = (HttpConnection) Connector.open(this.url,
							Connector.READ_WRITE, true);
				} catch (Exception e) {
					throw new Exception("Open failed (try=" + tries + "): " + e.toString() + "'; message='"
							+ e.getMessage() + "'");
				}

				 // Set the request method and headers
				
				try {
					httpConnection.setRequestProperty("User-Agent",
							"Nexgenesis/1.0");
					httpConnection.setRequestProperty("Content-Language",
							"en-US");
					httpConnection.setRequestProperty("Pragma", "no-cache");
					httpConnection.setRequestProperty("Cache-Control",
							"no-cache");
					// Content-Length is sent only together with the Keep-Alive header.
					if (this.keepAlive) {
						httpConnection.setRequestProperty("Connection",
								"Keep-Alive");
						httpConnection.setRequestProperty("Content-Length",
								Integer.toString(this.requestBody.length()));
					}
					httpConnection.setRequestMethod(HttpConnection.POST);
				} catch (Exception e) {
					throw new Exception("setRequestProperty failed (try=" + tries + "): " + e.toString()
							+ "'; message='" + e.getMessage() + "'");
				}

				 // Open the output stream and write the request body.
				
				try {
					outputStream = httpConnection.openOutputStream();
				} catch (Exception e) {
					throw new Exception("OutputStream failed (try=" + tries + "): " + e.toString()
							+ "'; message='" + e.getMessage() + "'");
				}
				
				// Armed with a 30-second delay covering the write and the response-code wait, and
				// cancelled once the code arrives.
				cc = new ConnectionCloser(httpConnection, null, outputStream);
				cc.scheduleClose(30000L); // 30 seconds
				
				try {
					outputStream.write(this.requestBody.getBytes());
				
					outputStream.close();
					// Nulled so finally does not close the stream a second time.
					outputStream = null;
					
					// Assigned so the getResponseCode error message can read responseMessage.
					responseMessage = null;
					serverResponseCode = 0;
					
				} catch (Exception e) {
					throw new Exception("write failed (try=" + tries + "): " + e.toString()
							+ "'; message='" + e.getMessage() + "'");
				}
				
				// Get the HTTP response code.
				
				try {
					responseMessage = httpConnection.getResponseMessage();
					serverResponseCode = httpConnection.getResponseCode();
				} catch (Exception e) {
					throw new Exception("getResponseCode failed (try=" + tries + "): " + e.toString()
							+ "'; message='" + e.getMessage() + "'" + ", responseMessage='" + responseMessage  + "'");
				}

				cc.cancelTimer();
				// Nulled so finally skips cancelling a timer already cancelled.
				cc = null;
				
				// A non-200 code raises ResultException, which gets the separate "Try again"
				// message.
				if (serverResponseCode != HttpConnection.HTTP_OK) {
					// Server did not respond with an OK response.
					throw new ResultException("Bad response code: " + serverResponseCode);
				}
				
				 // Get HTTP response length
				
				int responseLength;
				try {
					// getLength gives -1 when the server sends no length.
					responseLength = (int) httpConnection.getLength();
				} catch (Exception e) {
					throw new Exception("getLength failed (try=" + tries + "): " + e.toString()
							+ "'; message='" + e.getMessage() + "'");
				}

				// This second timer covers only the connection during the body read.
				cc = new ConnectionCloser(httpConnection, null, null);
				cc.scheduleClose(30000L); // 30 seconds
				
				// Create a new input stream and an input stream reader for
				// the reponse data.
				
				InputStreamReader inputStreamReader = null;
				try {
					inputStream = httpConnection.openInputStream();
				} catch (Exception e) {
					throw new Exception("InputStream failed (try=" + tries + "): " + e.toString()
							+ "'; message='" + e.getMessage() + "'");
				}
				
				try {
					inputStreamReader = new InputStreamReader(inputStream);
				} catch (Exception e) {
					throw new Exception("InputStreamReader failed (try=" + tries + "): " + e.toString()
							+ "'; message='" + e.getMessage() + "'");
				}

				if(skipFirstByte) {
					inputStream.read();
					// The skipped byte is excluded from the stored length, e.g. a reported 100
					// stores 99 bytes.
					responseLength --;
				}
				
				// An unknown length (-1, or -2 after a skip) is rejected, so a length must be
				// reported.
				if (responseLength < 0) {
					throw new Exception("getLength failed (try=" + tries + "): invalid length "
							+ responseLength);
				}
				
				// Create an appropriately sized byte array.
				try {
					// OutOfMemoryError is turned into an ordinary Exception below instead of
					// escaping run.
					this.response = new byte[responseLength];
				} catch (OutOfMemoryError e) {
					this.response = null;
				}
				if (this.response == null) {
					throw new Exception("Retreiver: Out of Memory - could not allocate "
									+ responseLength + " bytes.");
				}
				
				int read = 0;
				int b;
				int p = 0;
				int remainder = responseLength;
				// Reports 0 of responseLength before the first chunk.
				listener.onSizeChanged(read, responseLength);
				while(read < responseLength) {
					// For a length of 600 and chunkSize 256 the requests are 256, 256, 88, and
					// shorter reads just loop again.
					b = (remainder > chunkSize) ? chunkSize : remainder;
					b = inputStream.read(this.response, p, b);
					// Stream end before all bytes arrive becomes an IOException.
					if (b < 0) {
						throw new IOException("Connection closed after " + read
								+ " of " + responseLength + " bytes");
					}
					read += b;
					listener.onSizeChanged(read, responseLength);
					if(yieldEachChunk) {
						// Lets other threads run between chunks.
						Thread.yield();
					}
					if(read >= responseLength) {
						// should never happen - safety check
						b = responseLength - (read - b);
						read = responseLength;
					}
					remainder -= b;
					p += b;
				}
				
				cc.cancelTimer();
				// Set before the close, so a close failure still ends the loop but marks the
				// result failed.
				done = true;
				
				try {
					inputStream.close();
					inputStream = null;
				} catch (Exception e) {
					throw new Exception("InputStreamReader failed (try=" + tries + "): " + e.toString()
							+ "'; message='" + e.getMessage() + "'");
				}
				
			} catch (final IOException ex) {
				this.failed = true;
				this.errorMessage = "Network error: " + ex.toString() + "'; message='"
						+ ex.getMessage() + "'";
			} catch (final ResultException ex) {
				this.failed = true;
				this.errorMessage = "Network error.  Try again: " + ex.toString() + "'; message='"
						+ ex.getMessage() + "'";
			} catch (final Exception ex) {
				this.failed = true;
				this.errorMessage = "Error: " + ex.toString();
			} finally {
				
				// Cleanup runs for every outcome; close errors are ignored so endRequest is always
				// reached.
				if(cc != null) {
					cc.cancelTimer();
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (final Exception ignored) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (final Exception ignored) {
					}
				}

				if (httpConnection != null) {
					try {
						httpConnection.close();
					} catch (final Exception ignored) {
					}
				}

				HttpRetriever.endRequest();
				
			} // finally
		}
		
		// Extra attempts beyond the first, e.g. 3 tries adds 2.
		this.addRetries(tries - 1);
		
		if (this.failed) {
			this.listener.onResultWithMessage(this, this.errorMessage);

		} else {
			this.listener.onResult(this);
		}
		
	} // run
	
	private final void addRetries(int r) {
		// One lock keeps the per-instance and global counts in step.
		synchronized(statsLock) {
			this.retryCount += r;
			HttpRetriever.totalRetries += r;
		}
	}
	
	public static final int getTotalRetries() {
		synchronized(statsLock) {
			return HttpRetriever.totalRetries;
		}
	}
	
	// statics
	
	public static final long waitForIdle() {
		synchronized(lock) {
			// Re-checks the count after every wakeup; interrupts are ignored and waiting
			// continues.
			while(activeCount > 0) {
				try {
					lock.wait();
				} catch (final Exception e) { 
					// continue
				}
			}
			return lastFinished;
		}
	}
	
	public static final void beginRequest() {
		synchronized(lock) {
			activeCount ++;
		}
	}
	
	public static final void endRequest() {
		synchronized(lock) {
			activeCount --;
			lastFinished = System.currentTimeMillis();
			// Clamped so an unpaired endRequest cannot drive the count negative.
			if(activeCount < 0) {
				activeCount = 0;
			}
			if(activeCount == 0) {
				// Wakes waitForIdle callers only once no request is running.
				lock.notifyAll();
			}
		}
	}
	
}

/*
 * Entry point of the MIDlet. The constructor creates the shared AppContext and registers screen
 * factories under "7" (a TriviaScreen built from the request) and "11" (a LicenseCanceller).
 * startApp hands control to that context only when canRun allows it.
 */
import javax.microedition.midlet.MIDlet;

public class BeerNutz extends MIDlet {

	private AppContext context;
	private boolean started = false;

	public BeerNutz() {
		context = new AppContext(this);

		context.registerFactory("7", new ScreenFactory() {
            public final BaseScreen create(String query, RequestSpec spec) throws Exception {
            	return new TriviaScreen(spec);
            }});
		
		context.registerFactory("11", new ScreenFactory() {
            public final BaseScreen create(String query, RequestSpec spec) throws Exception {
            	return new LicenseCanceller();
            }});
	}

    public final void destroyApp(boolean isUnconditional) {
	}

	public final void pauseApp() {
	}

	public final void startApp() {
	    boolean allowedToRun = context.canRun();
		System.err.println("allowedToRun=" + allowedToRun);
		if (allowedToRun) {
			launch();
		}
	}

	private final void launch() {
	    if (!started) {
	        // Stays false if start fails, so the next startApp tries start again instead of
	        // resume.
	        started = context.start();
	    } else {
	        context.resume();
	    }
	}
}

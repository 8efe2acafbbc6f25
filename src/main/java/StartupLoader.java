/*
 * Runs the startup sequence each time the screen is shown. It fetches or restores an installation
 * id, loads the graphics sheet, the data resources and each binary sprite sheet, then registers
 * with the server and opens the main menu. Each resource is looked for in the JAR when the
 * descriptor gives its length, then in a record store, and only then downloaded and saved to that
 * record store for the next start. A progress screen advances stage by stage, while two timer
 * tasks and the synchronized mark and try methods decide when the progress image appears and when
 * the menu or a startup message replaces this screen. An exception anywhere in the sequence shows
 * a retryable error dialog naming the stage reached.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class StartupLoader extends BaseScreen implements Callback {
    /**
     * True once the installation id is known to be in the record store; it picks the flag sent
     * with the data download and lets onShow skip storeIid.
     */
    private boolean iidStored = false;

    /**
     * graphicsResources and readyToShow must both be set before tryShowProgress shows the progress
     * image and starts the load timer.
     */
    private SpriteSheet graphicsResources = null;
    private boolean readyToShow = false;

    /**
     * Each binary sheet is loaded with the previous one as its base, so after the loop this holds
     * the last of the chain.
     */
    private SpriteSheet binResources = null;
    /**
     * loadDone, registered and mainMenu must all be set before tryStart opens the menu.
     */
    private boolean loadDone = false;

    private boolean registered = false;

    private GameCanvas animation;
    private AnimatedMenuScreen mainMenu;

    private static String resourcePrefix = null;

    /**
     * Defaults to one sheet; replaced by the BinResourceCount value parsed from the data
     * resources.
     */
    private int binCount = 1;
    /**
     * Counts advanceProgress calls; once it reaches maxRetries further calls add nothing.
     */
    private int retryCount = 0;
    private int progressDone = 0;
    /**
     * Progress units for one binary sheet; starts at totalSteps, since static fields are
     * initialised before instances, and becomes totalSteps divided by binCount.
     */
    private int stepSize = totalSteps;

    private Timer timer;

    /**
     * The progress range is totalSteps times maxRetries, 90 units, one totalSteps share for each
     * of the six advanceProgress stages in onShow.
     */
    private static int totalSteps = 15;
    private static int maxRetries = 6;

    private String[] startupMessage = null;
    private boolean messageShown = false;

    private boolean verbose;

    /**
     * One entry per resource naming where it came from, such as "gres: JAR".
     */
    public static Vector log = new Vector();

    public StartupLoader(boolean verbose) {
        this.timer = new Timer();
        this.verbose = verbose;
    }

    public void onShow(boolean asPane) {
        // Each stage appends a tag, so the error dialog names the stage reached; a failure in the
        // second sheet shows "Login.iid.gr.dr.br.0.1".
        StringBuffer context = new StringBuffer("Login");
        if (!messageShown) {
            // show the progress meter
            ProgressScreen.getInstance().showProgress("Logging In", totalSteps*maxRetries);
            try {
                // Progress counters restart for a new run.
                retryCount = 0;
                progressDone = 0;
                // reset the state so loading and registration run again
                loadDone = false;
                registered = false;
                // After two seconds onReady marks the screen ready; tryShowProgress acts on
                // whichever of this and the graphics load comes second.
                timer.schedule(new TimerTask() {
                    public void run() {
                        onReady(StartupLoader.this);
                    }
                }, 2000);
                context.append(".iid");
                fetchIid();
                advanceProgress();
                context.append(".gr");
                // Graphics
                ParamBuilder b = new ParamBuilder();
                b.addArray("2", new String[] {
                    "102" });
                // The keys from config slots 3 and 4 go with the graphics, data and sheet
                // requests.
                String[] keys = new String[] {
                    AppContext.config[3], AppContext.config[4] };
                b.addArray("22", keys);
                StringBuffer failed = new StringBuffer();
                graphicsResources = loadWithFallback("gres", b, null, failed);
                log.addElement("gres: " + failed.toString());
                // Frames 0 and 1 become the title and footer images; frame 2 becomes the progress
                // image in tryShowProgress.
                AppContext.titleImage = graphicsResources.renderFrame(0);
                AppContext.footerImage = graphicsResources.renderFrame(1);
                tryShowProgress();
                advanceProgress();
                // Data
                context.append(".dr");
                ParamBuilder dataParams = new ParamBuilder();
                String[] values = new String[] {
                    "200" };
                dataParams.addArray("2", values);
                dataParams.addArray("22", keys);
                loadDataResources(dataParams);
                advanceProgress();
                // Bin
                context.append(".br");
                // The main menu is built over the animation canvas made while loading data
                // resources, and register later parses the server reply into it.
                mainMenu = new AnimatedMenuScreen(animation);
                AppContext.binResourceCount = binCount;
                if (binCount > 0) {
                    // Integer division: four sheets give 3 units each, 12 in all.
                    stepSize = totalSteps / binCount;
                }
                for (int i = 0; i < binCount; i++) {
                    context.append(".");
                    context.append(i);
                    ParamBuilder params = new ParamBuilder();
                    values = new String[] { "100" };
                    params.addArray("2", values);
                    // The sheet name is the index prefixed with "bres-", for example "bres-2".
                    StringBuffer fileName = new StringBuffer();
                    fileName.append(i);
                    // the same array is reused for the resource index
                    values[0] = fileName.toString();
                    params.addArray("20", values);
                    fileName.insert(0, "bres-");
                    params.addArray("22", keys);
                    // Fixed marks at 2/10, 8/10 and 10/10 bracket each sheet's load, and the last
                    // one tops the sheet's share up to stepSize.
                    updateProgress(2, 10);
                    failed = new StringBuffer();
                    binResources = loadWithFallback(fileName.toString(), params,
                                                    binResources, failed);
                    log.addElement(fileName.toString() + ": " + failed.toString());
                    updateProgress(8, 10);
                    updateProgress(10, 10);
                    progressDone = 0; // next resource will start over
                }
                // fill out rest of the stage
                progressDone = stepSize*binCount;
                advanceProgress();
                // Tell the server we are logged in
                context.append(".reg");
                animation.sprites = binResources;
                ProgressScreen.getInstance().advance(1);
                ParamBuilder registerParams = new ParamBuilder();
                // values is reused here, its single entry now "201".
                values[0] = "201";
                registerParams.addArray("2", values);
                registerParams.addKey(AppContext.loginParams);
                // register throws on failure with no second attempt; the catch below reports it.
                register(registerParams);
                advanceProgress();
                if (!iidStored) {
                    // store the iid
                    context.append(".storeiid");
                    storeIid();
                }
                advanceProgress();
                context.append(".startApp");
                // When the load timer has already fired this opens the menu at once; otherwise
                // markLoaded does it later.
                tryStart();
            }
            catch (Exception e) {
                // retry is true, so OK on the dialog restarts the application.
                ErrorDialog.showException(e, context.toString(), true);
            }
            finally {
                // gc now
                System.gc();
            }
        }
        else {
            // After a startup message has been shown, a later show skips loading; tryStart now
            // finds the message cleared and opens the main menu.
            tryStart();
        }
    }

    public void onHide(boolean asPane) {
    }

    private static final String getResourcePrefix() {
        // Read from config slot 0 once and cached for all record-store and network names.
        if (resourcePrefix == null) {
            resourcePrefix = AppContext.config[0];
        }

        return resourcePrefix;
    }

    /**
     * Looks in the JAR, then in the record store; returns null when neither holds data, and throws
     * when the bytes do not decode as an image resource. With a base sheet the result is a
     * composite over it.
     */
    public static final SpriteSheet loadPageSet(String name, SpriteSheet base,
                                                StringBuffer resourceSource) throws Exception {
        SpriteSheet sprites = null;

        try {
            byte[] data = readJarResource(name, resourceSource);
            if ((data == null) || (data.length <= 0)) {
                data = readRmsRecord(name, resourceSource);
            }

            if ((data != null) && (data.length > 0)) {
                ImageResource img = new ImageResource(data);

                if (img.failed) {
                    throw new Exception(img.text);
                }

                if (base != null) {
                    sprites = new CompositeSpriteSheet(img.image, img.frames,
                                                       base);
                }
                else {
                    sprites = new SpriteSheet(img.image, img.frames);
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }

        return sprites;
    }

    private final SpriteSheet loadWithFallback(String name,
                                               ParamBuilder params, SpriteSheet base,
                                               StringBuffer resourceSource) throws Exception {
        // The network is tried only when both local sources came back empty, and the source note
        // then names the record store the download was saved to.
        SpriteSheet sprites = loadPageSet(name, base, resourceSource);

        if (sprites == null) {
            sprites = downloadGraphics(name, params, base);

            if (sprites != null) {
                resourceSource.append("Network (" + getResourcePrefix() + "-" + name + ")");
            }
        }

        return sprites;
    }

    private static final byte[] readJarResource(String name,
                                                StringBuffer resourceSource) {
        byte[] sliceData = null;

        // try to get the size from the midlet descriptor
        String key = name + "-length";
        // The descriptor must give "<name>-length", for example "gres-length"; without a positive
        // value the JAR is not read.
        int size = AppContext.getIntProperty(key, -1);

        if (size > 0) {
            InputStream inputJar = null;
            DataInputStream dis = null;

            try {
                // we found the resource, now try to load it
                String resourceName = "/" + name;
                inputJar = AppContext.getInstance()
                               .getClass()
                               .getResourceAsStream(resourceName);

                if (inputJar != null) {
                    dis = new DataInputStream(inputJar);
                    sliceData = new byte[size];
                    // readFully needs exactly size bytes; a shorter resource throws and the result
                    // is null, so the caller falls back to the record store.
                    dis.readFully(sliceData, 0, sliceData.length);
                    resourceSource.append("JAR");
                }
            }
            catch (Exception ex) {
                sliceData = null;
            }
            finally {
                closeQuietly(dis);
                closeQuietly(inputJar);
            }
        }

        return sliceData;
    }

    private static final void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (Exception exceptionX) {
            }
        }
    }

    private final static byte[] readRmsRecord(String name, StringBuffer resSrc)
     throws Exception {
        byte[] data = null;
        RecordStorage rs = null;
        String dsName;

        try {
            // The store is named prefix-name, the same store downloadGraphics and
            // downloadDataResources save into, so a later start finds the download here.
            dsName = getResourcePrefix() + "-" + name;
            rs = new RecordStorage(dsName);
            data = rs.load();

            if ((data != null) && (data.length > 0)) {
                resSrc.append("RMS (" + dsName + ")");
            }
        }
        finally {
            // The store is closed whether loading succeeded or threw; load errors still reach the
            // caller.
            if (rs != null) {
                rs.close();
            }
        }

        return data;
    }

    private final SpriteSheet downloadGraphics(String name,
                                               ParamBuilder params, SpriteSheet base) throws Exception {
        String appName = getResourcePrefix();
        SpriteSheet sprites = null;
        RecordStorage gresStore = null;

        try {
            // The store is opened before downloading and closed in finally whatever the outcome.
            gresStore = new RecordStorage(appName + "-" + name);
            boolean imagesFetched = false;
            int retries = 0;

            // Two attempts at most: the second failure throws with the loader's message.
            while (!imagesFetched) {
                ImageLoader loader = new ImageLoader(params.toString(), this,
                                                     true, base);
                loader.run();

                if (loader.isFailed()) {
                    if (++retries > 1) {
                        throw new Exception("Error downloading graphic resources - " +
                                            loader.getErrorMessage());
                    }
                }
                else {
                    imagesFetched = true;
                    sprites = loader.sheet;
                    // store the downloaded data in the record store
                    byte[] serializedImage = loader.bytes;
                    gresStore.save(serializedImage, 0, serializedImage.length);
                }
            }
        }
        finally {
            if (gresStore != null) {
                gresStore.close();
            }
        }

        return sprites;
    }

    private final void loadDataResources(ParamBuilder params) throws Exception {
        boolean resourcesLoaded = false;
        StringBuffer resSrc = new StringBuffer();

        try {
            byte[] data = readJarResource("dres", resSrc);

            if ((data == null) || (data.length <= 0)) {
                data = readRmsRecord("dres", resSrc);
            }

            if ((data != null) && (data.length > 0)) {
                animation = new GameCanvas(null);

                TagParser tp = new TagParser(animation);
                ResponseParser rp = new ResponseParser(tp);
                String rc = null;

                // With the Emulator descriptor property set to 1, each byte maps to the char of
                // the same value; otherwise the platform default encoding decodes the data.
                if (AppContext.getIntProperty("Emulator", 0) == 1) {
                    // on the emulator each byte is turned into a char directly
                    StringBuffer sb = new StringBuffer();
                    int len = data.length;

                    for (int i = 0; i < len; i++) {
                        sb.append((char)(data[i] & 0xFF));
                    }

                    rc = sb.toString();
                }
                else {
                    rc = new String(data);
                }

                rp.parseResponse(rc);
                // binCount comes from the parsed data, so it sets how many sheets onShow loads.
                binCount = ((Integer)tp.getHandler("BinResourceCount")).intValue();
                resourcesLoaded = true;
            }
        }
        catch (Exception ex) {
            // Any failure with local data is logged and rethrown, so it does not fall back to the
            // server.
            System.err.println("Error loading data resources from record store - " +
                               ex.getMessage());
            throw ex;
        }

        // if we failed to load from the store, pull from the server
        if (!resourcesLoaded) {
            downloadDataResources(params);
            resSrc.append("Network (" + getResourcePrefix() + "-dres)");
        }

        log.addElement("dres: " + resSrc.toString());
        // Two more progress units for this stage, on top of its advanceProgress step.
        ProgressScreen.getInstance().advance(2);
    }

    private final void downloadDataResources(ParamBuilder params)
     throws Exception {
        String appName = getResourcePrefix();
        RecordStorage dresStore = null;

        try {
            dresStore = new RecordStorage(appName + "-dres");

            // flag whether the iid has already been stored
            if (iidStored) {
                // fetchIid runs earlier in onShow, so iidStored already reflects the record store
                // here.
                params.addPair("25", "0");
            }
            else {
                params.addPair("25", "1");
            }

            // the resources have not been downloaded, go to the server to get
            // them
            boolean resourcesFetched = false;
            int retries = 0;

            // start with an empty resource store
            animation = new GameCanvas(null);

            // Each attempt parses into the same canvas; two attempts at most, the second failure
            // throws.
            while (!resourcesFetched) {
                TagParser tp = new TagParser(animation);
                CommandHandler ch = new CommandHandler(tp);
                HttpRetriever fetcher = new HttpRetriever(AppContext.serverUrl,
                                                          params.toString(),
                                                          ch);
                fetcher.yieldEachChunk = this.verbose;
                fetcher.run();

                if (fetcher.failed) {
                    if (++retries > 1) {
                        throw new Exception("Error downloading data resources - " +
                                            fetcher.errorMessage);
                    }
                }
                else {
                    resourcesFetched = true;
                    binCount = ((Integer)tp.getHandler("BinResourceCount")).intValue();
                    // store the raw data in the record store for reuse
                    byte[] body = fetcher.response;
                    // The raw response is saved so the next start can parse it from the record
                    // store through loadDataResources.
                    dresStore.save(body, 0, body.length);
                }
            }
        }
        finally {
            if (dresStore != null) {
                try {
                    dresStore.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    private final void register(ParamBuilder params) throws Exception {
        // The reply is parsed into the main menu, so mainMenu must exist before this call.
        TagParser tp = new TagParser(mainMenu);
        CommandHandler ch = new CommandHandler(tp);
        HttpRetriever fetcher = new HttpRetriever(AppContext.serverUrl, params.toString(),
                                                  ch);
        fetcher.yieldEachChunk = this.verbose;
        fetcher.run();

        if (fetcher.failed) {
            throw new Exception("Error registering with server - " +
                                fetcher.errorMessage);
        }

        // The optional startup message, if present, is shown by tryStart instead of the menu.
        startupMessage = (String[])tp.getOptionalHandler("startup_message");
        // the registration was a success
        registered = true;
        AppContext.getInstance().onLoggedIn();
    }

    private final void fetchIid() throws Exception {
        String appName;
        String dsName = null;
        RecordStorage iidStore = null;
        byte[] iidData = null;

        // The record store and server are consulted only when config slot 1 is empty.
        if (AppContext.config[1].equals("")) {
            // this variable has not been set, go to get it
            try {
                appName = getResourcePrefix();
                dsName = appName + "-iid";
                iidStore = new RecordStorage(dsName);
                iidData = iidStore.load();
            }
            catch (Exception ex) {
                // Any store error is rethrown with the store name added.
                throw new Exception("dsName: " + dsName + ", " + ex.toString() +
                                    ", msg=" + ex.getMessage());
            }
            finally {
                if (iidStore != null) {
                    try {
                        iidStore.close();
                    }
                    catch (Exception ex) {
                    }
                }
            }

            if ((iidData != null) && (iidData.length > 0)) {
                // we found it
                AppContext.setConfig(1, new String(iidData));
                iidStored = true;
            }
            else if (AppContext.getIntProperty("SkipIID", 0) == 0) {
                // need to fetch the iid from the server
                ParamBuilder params = new ParamBuilder();
                params.addPair("2", "103");
                String[] keyVal = new String[] {
                    AppContext.config[3], AppContext.config[4] };
                params.addArray("22", keyVal);
                boolean iidFetched = false;
                int retries = 0;

                // Two attempts at most; after a second failure the loop exits without throwing,
                // startup goes on with iidStored false, and onShow later calls storeIid.
                while (!iidFetched) {
                    StringBuffer response = new StringBuffer();
                    TagParser tp = new TagParser(response);
                    CommandHandler ch = new CommandHandler(tp);
                    HttpRetriever fetcher = new HttpRetriever(AppContext.serverUrl,
                                                              params.toString(),
                                                              ch);
                    fetcher.yieldEachChunk = this.verbose;
                    fetcher.run();

                    if (fetcher.failed) {
                        if (++retries > 1) {
                            break;
                        }
                    }
                    else {
                        iidFetched = true;

                        // an empty response still counts as fetched; only a
                        // non-empty one is stored
                        if (response.length() > 0) {
                            storeIid();
                        }
                    }
                }

                iidStored = iidFetched;
            }
            // One progress unit whenever the lookup ran.
            ProgressScreen.getInstance().advance(1);
        }
    }

    private final void storeIid() throws Exception {
        RecordStorage iidStore = null;
        byte[] iidData;

        try {
            String appName = getResourcePrefix();
            iidStore = new RecordStorage(appName + "-iid");
            // Writes whatever config slot 1 currently holds, in the platform default encoding.
            iidData = AppContext.config[1].getBytes();
            iidStore.save(iidData, 0, iidData.length);
        }
        finally {
            if (iidStore != null) {
                try {
                    iidStore.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    private final void updateProgress(int current, int total) {
        // Does nothing once this sheet's share is used up. Example with stepSize 15: 2 of 10 gives
        // 20 percent, 3 units; 8 of 10 gives 12, advancing 9; completion adds the last 3.
        if (progressDone < stepSize) {
            if (current >= total) {
                ProgressScreen.getInstance().advance(stepSize - progressDone);
                progressDone = stepSize;
            }
            else {
                // determine amount of progress should be advanced
                int pct = (current*100) / total;
                int newProgress = (pct*stepSize) / 100;
                int delta = newProgress - progressDone;
                progressDone = newProgress;

                if (delta > 0) {
                    ProgressScreen.getInstance().advance(delta);
                }
            }
        }
    }

    private final void advanceProgress() {
        // Adds whatever remains of totalSteps for the stage and resets progressDone; after
        // fetchIid, with progressDone 0, it adds the full 15.
        if (retryCount < maxRetries) {
            ProgressScreen.getInstance().advance(totalSteps - progressDone);
            progressDone = 0;
            retryCount++;
        }
    }

    /**
     * Called from a timer task, so it and tryStart are synchronized against onShow's own call to
     * tryStart.
     */
    private final synchronized void markLoaded() {
        loadDone = true;
        tryStart();
    }

    private final synchronized void tryStart() {
        // Whichever of the load mark and the end of onShow comes last opens the menu.
        if (loadDone && registered && (mainMenu != null)) {
            if (startupMessage != null) {
                // put the message up for this result
                String headline = startupMessage[2];
                String[] content = new String[] { startupMessage[3] };
                startupMessage = null;
                messageShown = true;
                ErrorDialog.showMessages(headline, content, false, false);
            }
            else {
                try {
                    // add a placeholder node
                    MenuScreen ms = new MenuScreen("X", "Z");
                    ms.addNode("0", "0", new RequestSpec("0", "0", "0"));
                    ms.repaintScreen();
                }
                catch (Exception ignore) {
                }

                AppContext.getInstance().showScreen(mainMenu);
            }
        }
    }

    private final synchronized void markReady() {
        readyToShow = true;
        tryShowProgress();
    }

    private final synchronized void tryShowProgress() {
        // Starts the two-second load timer only when both the ready mark and the graphics are in
        // place.
        if (readyToShow && (graphicsResources != null)) {
            ProgressScreen.getInstance().setImage(graphicsResources.renderFrame(2));
            ProgressScreen.getInstance().repaint();
            timer.schedule(new TimerTask() {
                public void run() {
                    onLoaded(StartupLoader.this);
                }
            }, 2000);
        }
    }

    public void onResult(Object result) {
    }

    public void onResultWithMessage(Object result, String message) {
    }

    /**
     * Download progress from ImageLoader, which receives this loader as its callback, feeds the
     * current sheet's share.
     */
    public void onSizeChanged(int current, int total) {
        updateProgress(current, total);
    }

    /**
     * Static entry points for the timer tasks.
     */
    public static final void onReady(StartupLoader l) {
        l.markReady();
    }

    public static final void onLoaded(StartupLoader l) {
        l.markLoaded();
    }
}

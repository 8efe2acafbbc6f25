/**
 * Screen for choosing a content server
 */
public final class ServerChooser extends BaseScreen
                                 implements PaintFilter {
    /**
     * Lists only servers whose name and URL properties are both present.
     */
    private ItemGroup servers = new ItemGroup("Choose Server");
    private MenuCanvas canvas;

    /**
     * A list entry that remembers the URL of its server.
     */
    private static final class ServerItem extends TextBlock {
        public String url;

        ServerItem(String name, String serverUrl) {
            super(name);
            this.textFont = AppContext.menuFont;
            this.setSelectable(true);
            url = serverUrl;
        }
    }

    /**
     * Reads ServerName-i and ServerURL-i for i from 0 to count - 1, so a count of 2 checks the -0
     * and -1 pairs; a pair missing either half is skipped, so list indexes need not match i.
     */
    public ServerChooser(int count) {
        for (int i = 0; i < count; i++) {
            StringBuffer keyBuff = new StringBuffer("ServerName-");
            keyBuff.append(i);
            StringBuffer urlBuff = new StringBuffer("ServerURL-");
            urlBuff.append(i);
            String name = AppContext.getProperty(keyBuff.toString(), null);
            String url = AppContext.getProperty(urlBuff.toString(), null);
            if ((name != null) && (url != null)) {
                servers.addItem(new ServerItem(name, url));
            }
        }
        canvas = new MenuCanvas(servers, this);
        canvas.callback = this;
    }

    public final void onShow(boolean fromOtherScreen) {
        // With no servers listed, serverUrl keeps its current value and the app proceeds without
        // showing the list.
        if (servers.itemCount() == 0) {
            this.confirmServer();
        } else {
            AppContext.setCurrent(canvas);
        }
    }

    public final void onHide(boolean toOtherScreen) {
    }

    private final void confirmServer() {
        AppContext.getInstance().proceed();
    }

    public final boolean handleKey(MenuCanvas canvas,
                               ItemGroup group,
                               int index,
                               int keyNumber,
                               int action) {
        // On action code 26 the URL of the row at index replaces AppContext.serverUrl before
        // proceeding; the method returns false for every key, including this one.
        if (action == 26) {
            ServerItem item = (ServerItem) servers.getItem(index);
            AppContext.serverUrl = item.url;
            this.confirmServer();
        }
        return false;
    }

}

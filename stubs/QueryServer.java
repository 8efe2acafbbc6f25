/*
 * Stand-in for BeerNutz's query server, the product's own backend, which can't
 * be had here. A small HTTP server on this machine that answers the app's
 * requests (POST bodies from ParamBuilder, key 2 the request type) with the
 * tag^field records that ResponseParser reads, from the content file
 * stubs/content.txt: it hands out instance ids and session tokens, draws the
 * graphics and sprite sheets as blank frames into one PNG with their frame
 * table, checks the session token on queries and answers 0^code^message to
 * what it can't serve.
 *
 * Start: java -cp target/classes QueryServer [port] [content file] [delay ms]
 * (port 8707, the one BeerNutz.jad's Server-URL names; the delay slows every
 * answer, to try cancelling a load).
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class QueryServer implements HttpHandler {

    /** An answer of the form 0^code^message. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Content records by their first field, in file order. */
    private final Map<String, List<String[]>> content = new HashMap<String, List<String[]>>();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final AtomicInteger nextInstanceId = new AtomicInteger(1001);
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    /** Milliseconds to wait before each answer. */
    public volatile int delay = 0;

    public QueryServer(String contentFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(contentFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\^", -1);
            List<String[]> records = content.get(fields[0]);
            if (records == null) {
                records = new ArrayList<String[]>();
                content.put(fields[0], records);
            }
            records.add(Arrays.copyOfRange(fields, 1, fields.length));
        }
    }

    public static void main(String[] args) throws Exception {
        QueryServer server = new QueryServer(args.length > 1 ? args[1] : "stubs/content.txt");
        server.delay = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8707);
        System.out.println("BeerNutz query server stand-in on http://localhost:" + port + "/beernutz");
    }

    /** Starts serving on this machine; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            Map<String, String[]> request = parseRequest(readAll(exchange.getRequestBody()));
            if (delay > 0) {
                Thread.sleep(delay);
            }
            answer = answer(request);
        } catch (Refusal r) {
            answer = text("0^" + r.code + "^" + r.getMessage());
        } catch (Exception e) {
            answer = text("0^500^" + e);
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** key^value^value|key^value|key ... as values by key. */
    private static Map<String, String[]> parseRequest(String body) {
        Map<String, String[]> request = new HashMap<String, String[]>();
        for (String pair : body.split("\\|")) {
            String[] fields = pair.split("\\^", -1);
            request.put(fields[0], Arrays.copyOfRange(fields, 1, fields.length));
        }
        return request;
    }

    private static String field(Map<String, String[]> request, String key, int index) throws Refusal {
        String[] values = request.get(key);
        if (values == null || values.length <= index) {
            throw new Refusal(400, "Missing field " + key + " in request");
        }
        return values[index];
    }

    private byte[] answer(Map<String, String[]> request) throws Exception {
        String type = field(request, "2", 0);
        if (type.equals("300")) {
            return query(request);
        }
        field(request, "22", 1); // platform and product
        if (type.equals("103")) {
            return text("100^" + nextInstanceId.getAndIncrement());
        } else if (type.equals("102")) {
            return image(records("graphic"), 0);
        } else if (type.equals("100")) {
            return spriteSheet(field(request, "20", 0));
        } else if (type.equals("200")) {
            return text(dataResources());
        } else if (type.equals("201")) {
            return text(register());
        }
        throw new Refusal(400, "Unknown request " + type);
    }

    /** Theme, content version, view size, pages and triggers (tag 200). */
    private String dataResources() {
        StringBuilder answer = new StringBuilder();
        append(answer, "102", records("theme").get(0)).append('^').append(sheetIds().size());
        appendVersion(answer);
        append(answer, "112", records("view").get(0));
        for (String[] page : records("page")) {
            append(answer, "110", page);
        }
        for (String[] trigger : records("trigger")) {
            append(answer, "111", trigger);
        }
        return answer.toString();
    }

    /** The content version with its reload and drop flags (tag 200), in the data and the login answers. */
    private void appendVersion(StringBuilder answer) {
        String[] version = records("version").get(0);
        append(answer, "200", new String[] { version[0], version[1], "0", version[2], "0" });
    }

    /** A new session: its token, the content version, the links, the stored menus and the startup message. */
    private String register() {
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tokens.add(token);
        StringBuilder answer = new StringBuilder("202^" + token);
        appendVersion(answer);
        for (String[] link : records("link")) {
            append(answer, "204", link);
        }
        for (String[] menu : records("menu")) {
            append(answer, "203", menu);
        }
        for (String[] message : records("message")) {
            append(answer, "29", new String[] { "0", "0", message[0], message[1] });
        }
        return answer.append("|1^OK").toString();
    }

    /** A query of a logged-in session: 6^op^argument. */
    private byte[] query(Map<String, String[]> request) throws Exception {
        if (!tokens.contains(field(request, "24", 0))) {
            throw new Refusal(401, "Not logged in");
        }
        String op = field(request, "6", 0);
        String argument = field(request, "6", 1);
        StringBuilder answer = new StringBuilder();
        if (op.equals("301")) {
            for (String[] menu : find("query-menu", argument)) {
                append(answer, "203", menu);
            }
        } else if (op.equals("302") || op.equals("303")) {
            for (String[] page : find("document", argument)) {
                append(answer, "50", Arrays.copyOfRange(page, 1, page.length));
            }
        } else if (op.equals("304")) {
            for (String[] picture : find("picture", argument)) {
                byte[] png = png(Collections.singletonList(Arrays.copyOfRange(picture, 1, picture.length)));
                byte[] answerBytes = new byte[png.length + 1];
                System.arraycopy(png, 0, answerBytes, 1, png.length);
                return answerBytes;
            }
        } else if (op.equals("310")) {
            for (String[] question : find("question", argument)) {
                append(answer, "52", Arrays.copyOfRange(question, 1, question.length));
            }
        } else {
            throw new Refusal(400, "Unknown query " + op);
        }
        if (answer.length() == 0) {
            throw new Refusal(404, "No content for query " + op + " " + argument);
        }
        return text(answer.toString());
    }

    /** Sprite sheet n: its frames are numbered after those of the sheets before it. */
    private byte[] spriteSheet(String sheet) throws Exception {
        List<String> sheets = sheetIds();
        if (!sheets.contains(sheet)) {
            throw new Refusal(404, "No sprite sheet " + sheet);
        }
        List<String[]> frames = new ArrayList<String[]>();
        int firstId = 0;
        for (String[] frame : records("sheet")) {
            if (frame[0].equals(sheet)) {
                frames.add(Arrays.copyOfRange(frame, 1, frame.length));
            } else if (sheets.indexOf(frame[0]) < sheets.indexOf(sheet)) {
                firstId++;
            }
        }
        return image(frames, firstId);
    }

    private List<String> sheetIds() {
        List<String> ids = new ArrayList<String>();
        for (String[] frame : records("sheet")) {
            if (!ids.contains(frame[0])) {
                ids.add(frame[0]);
            }
        }
        return ids;
    }

    /**
     * Byte 0, the PNG's size, the frame count, per frame x, y, width, height
     * and id, then the PNG. Frames are width^height^rgb, laid side by side.
     */
    private static byte[] image(List<String[]> frames, int firstId) throws IOException {
        byte[] png = png(frames);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(0);
        out.writeInt(png.length);
        out.writeInt(frames.size());
        int x = 0;
        for (String[] frame : frames) {
            int width = Integer.parseInt(frame[frame.length - 3]);
            out.writeInt(x);
            out.writeInt(0);
            out.writeInt(width);
            out.writeInt(Integer.parseInt(frame[frame.length - 2]));
            out.writeInt(firstId++);
            x += width;
        }
        out.write(png);
        return buffer.toByteArray();
    }

    /** Draws each frame as a blank rectangle of its colour, side by side. */
    private static byte[] png(List<String[]> frames) throws IOException {
        int width = 0;
        int height = 1;
        for (String[] frame : frames) {
            width += Integer.parseInt(frame[frame.length - 3]);
            height = Math.max(height, Integer.parseInt(frame[frame.length - 2]));
        }
        BufferedImage image = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        int x = 0;
        for (String[] frame : frames) {
            int w = Integer.parseInt(frame[frame.length - 3]);
            g.setColor(new Color(Integer.parseInt(frame[frame.length - 1], 16)));
            g.fillRect(x, 0, w, Integer.parseInt(frame[frame.length - 2]));
            x += w;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private List<String[]> records(String kind) {
        List<String[]> records = content.get(kind);
        return records == null ? Collections.<String[]>emptyList() : records;
    }

    /** The records of a kind whose first field is the argument. */
    private List<String[]> find(String kind, String argument) {
        List<String[]> found = new ArrayList<String[]>();
        for (String[] record : records(kind)) {
            if (record[0].equals(argument)) {
                found.add(record);
            }
        }
        return found;
    }

    private static StringBuilder append(StringBuilder answer, String tag, String[] fields) {
        if (answer.length() > 0) {
            answer.append('|');
        }
        answer.append(tag);
        for (String field : fields) {
            answer.append('^').append(field);
        }
        return answer;
    }

    private static byte[] text(String answer) {
        return answer.getBytes(StandardCharsets.UTF_8);
    }
}

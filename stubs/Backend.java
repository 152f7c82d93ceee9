/*
 * Stand-in for the MIDlet's backend, whose hosts (Tj.responseUrl, paymentUrl, smsUrl and the
 * input URL that CreditsForm builds) do not exist. A small HTTP server on 127.0.0.1 that the
 * emulator's JVM reaches as its proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so the requests come
 * proxy-style with absolute URLs. It reads the request XML that ServerRequest writes and answers
 * in the shape that ServerRequest.parseResponse reads: cam lists, profiles, frames rendered as
 * JPEG, GUIDs and accounts, the payment page, the message of the day and the chat relay over
 * the spin tunnel. Its data is stubs/backend.txt.
 * Billing stand-in: accounts start with 0 credits and nothing over HTTP adds any; only a call of
 * setCredits does. SMS gateway stand-in: it sends nothing and appends each request to an outbox.
 *
 * Start: java stubs/Backend.java PORT [DATA] [OUTBOX]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class Backend {

    static class Cam {
        String id, name, fields;
        boolean online, archive;
    }

    static class Account {
        String loginId;
        int credits;
    }

    static class Session {
        int id;
        String nick = "", room;
        ByteArrayOutputStream queue = new ByteArrayOutputStream();
    }

    final List<Cam> cams = new ArrayList<>();
    final List<String[]> countries = new ArrayList<>();
    String instructions = "", inputUrl, inputName, inputNumeric, inputMax;
    public String motdText, motdLink;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<Integer, Session> sessions = new LinkedHashMap<>();
    /** Every request as "PATH BODY", in order. */
    public final List<String> received = new ArrayList<>();
    final Path outbox;
    int nextSession = 1;
    int frameNumber;

    public Backend(Path data, Path outbox) throws IOException {
        this.outbox = outbox;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("cam")) {
                Cam c = new Cam();
                c.id = f[1];
                c.name = f[2];
                c.online = f[3].equals("1");
                c.archive = f[4].equals("1");
                c.fields = f[5];
                cams.add(c);
            } else if (f[0].equals("country")) {
                countries.add(new String[] {f[1], f[2]});
            } else if (f[0].equals("instructions")) {
                instructions = f[1];
            } else if (f[0].equals("input")) {
                inputUrl = f[1];
                inputName = f[2];
                inputNumeric = f[3];
                inputMax = f[4];
            } else if (f[0].equals("motd")) {
                motdText = f[1];
                motdLink = f[2];
            }
        }
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The only way to give an account credits. */
    public synchronized void setCredits(String guid, int credits) {
        account(guid).credits = credits;
    }

    synchronized Account account(String guid) {
        Account a = accounts.get(guid);
        if (a == null) {
            a = new Account();
            a.loginId = String.valueOf(1000 + accounts.size());
            accounts.put(guid, a);
        }
        return a;
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                received.add(path + " " + new String(body, StandardCharsets.UTF_8));
            }
            reply = answer(path, body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    static Element child(Element e, String tag) {
        return (Element) e.getElementsByTagName(tag).item(0);
    }

    static String text(Element e, String tag) {
        Element c = child(e, tag);
        return c == null ? "" : c.getTextContent();
    }

    static int number(Element e, String attr) {
        try {
            return Integer.parseInt(e.getAttribute(attr).trim());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    byte[] answer(String path, byte[] body) throws Exception {
        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(body)).getDocumentElement();
        if (path.endsWith("/sms.asp")) {
            Element sms = child(data, "send2afriend");
            Files.write(outbox, (sms.getAttribute("from") + " " + sms.getAttribute("to") + "\n").getBytes(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return "<data></data>".getBytes();
        }
        String guid = text(data, "guid");
        boolean newGuid = guid.isEmpty();
        if (newGuid) {
            guid = "G" + Long.toHexString(System.nanoTime()) + accounts.size();
        }
        Account account = account(guid);
        StringBuilder x = new StringBuilder("<data><guid>").append(guid).append("</guid>");
        x.append("<chatname>").append(text(data, "chatname")).append("</chatname>");
        x.append("<loginid>").append(account.loginId).append("</loginid>");
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        StringBuilder bindata = new StringBuilder("<bindata>");
        Element list = child(data, "list");
        Element image = child(data, "image");
        Element profile = child(data, "profile");
        Element camname = child(data, "camname");
        Cam cam = null;
        for (Cam c : cams) {
            if (camname != null && c.id.equals(camname.getAttribute("v"))) cam = c;
        }
        boolean creditsSent = false;
        if (!path.endsWith("/mobile_Response.asp")) {
            payment(bindata);
        } else if ("1".equals(list.getTextContent())) {
            list(list, bindata);
        } else if ("1".equals(profile.getTextContent()) && cam != null) {
            byte[] small = jpeg(number(profile, "sw"), number(profile, "sh"), cam.name, 0);
            byte[] big = jpeg(number(profile, "bw"), number(profile, "bh"), cam.name, 0);
            bindata.append("<profile ssize='").append(small.length).append("' bsize='").append(big.length)
                .append("'><PROFILE>");
            for (String field : cam.fields.split(";")) {
                String[] kv = field.split("=", 2);
                if (kv.length == 2) bindata.append('<').append(kv[0]).append('>').append(kv[1]).append("</").append(kv[0]).append('>');
            }
            bindata.append("</PROFILE></profile>");
            bin.write(small);
            bin.write(big);
        } else if ("1".equals(image.getTextContent()) && cam != null) {
            synchronized (this) {
                if (!"1".equals(image.getAttribute("a"))) {
                    if (account.credits <= 0) {
                        x.append("<credits success='0'>0</credits>");
                        creditsSent = true;
                    } else {
                        account.credits--;
                    }
                }
            }
            x.append("<online>").append(cam.online ? 1 : 0).append("</online>");
            int w = number(image, "w"), h = number(image, "h");
            if (!creditsSent && w > 0 && h > 0) {
                for (int i = 0; i < 2; i++) {
                    byte[] frame = jpeg(w, h, cam.name, ++frameNumber);
                    bindata.append("<img size='").append(frame.length).append("' data='").append(frameNumber).append("'/>");
                    bin.write(frame);
                }
            }
            byte[] spin = spin(Base64.getMimeDecoder().decode(image.getAttribute("spindata")));
            bindata.append("<spin64base>").append(spin == null ? "==" : Base64.getEncoder().encodeToString(spin))
                .append("</spin64base>");
        }
        if (!creditsSent) x.append("<credits>").append(account.credits).append("</credits>");
        byte[] motdImage = new byte[0];
        if (newGuid && motdText != null) {
            motdImage = jpeg(96, 48, motdText, 0);
            x.append("<motd succes='1' link='").append(motdLink).append("' imagesize='").append(motdImage.length)
                .append("'>").append(motdText).append("</motd>");
        }
        x.append(bindata).append("</bindata></data>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(x.toString().getBytes(StandardCharsets.UTF_8));
        bin.writeTo(out);
        out.write(motdImage);
        return out.toByteArray();
    }

    void list(Element list, StringBuilder out) {
        int online = number(list, "online");
        List<String> favorites = Arrays.asList(list.getAttribute("q").split(";"));
        List<Cam> found = new ArrayList<>();
        for (Cam c : cams) {
            boolean kind = online == 1 ? c.archive : !c.archive && (online != 2 || c.online);
            // A list that names cams (favorites) holds each named cam, live or archive.
            if (list.getAttribute("q").isEmpty() ? kind : favorites.contains(c.name)) found.add(c);
        }
        int len = Math.max(1, number(list, "len"));
        int pages = Math.max(1, (found.size() + len - 1) / len);
        int page = number(list, "start");
        if (page < 1 || page > pages) page = 1;
        out.append("<list><online curpage='").append(page).append("' totpage='").append(pages).append("'/>");
        for (Cam c : found.subList((page - 1) * len, Math.min(found.size(), page * len))) {
            out.append("<CAM v='").append(c.id).append("' isonline='").append(c.online).append("'>")
                .append(c.name.replace("&", "&amp;").replace("<", "&lt;")).append("</CAM>");
        }
        out.append("</list>");
    }

    void payment(StringBuilder out) {
        out.append("<instructions>").append(instructions).append("</instructions><countries>");
        for (String[] c : countries) {
            out.append("<country code='").append(c[0]).append("'>").append(c[1]).append("</country>");
        }
        out.append("</countries><input url='").append(inputUrl).append("' name='").append(inputName)
            .append("' n='").append(inputNumeric).append("' maxchar='").append(inputMax).append("'></input>");
    }

    /** A JPEG of w x h: a colour from the name, a square moved by the frame number, a bar of the seconds. */
    static byte[] jpeg(int w, int h, String name, int frame) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, w, h);
        int s = Math.max(2, h / 5);
        g.setColor(Color.WHITE);
        g.fillRect(frame * s % Math.max(1, w - s), (h - s) / 2, s, s);
        g.setColor(Color.YELLOW);
        g.fillRect(0, h - Math.max(1, h / 20), (int) (w * (System.currentTimeMillis() / 1000 % 60) / 60), h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The chat relay. body is "SID;;INLINE," and frames (2-byte length, packet); SID 0 with frames
     * starts a session. Returns "SID," with the session's queued frames and one trailing byte, or
     * null when there is no session.
     */
    public synchronized byte[] spin(byte[] body) throws IOException {
        int comma = 0;
        while (comma < body.length && body[comma] != ',') comma++;
        if (comma >= body.length) return null;
        String head = new String(body, 0, comma, StandardCharsets.ISO_8859_1);
        int sid = Integer.parseInt(head.substring(0, head.indexOf(';')).trim());
        Session s = sessions.get(sid);
        if (s == null && sid == 0 && body.length > comma + 1) {
            s = new Session();
            s.id = nextSession++;
            sessions.put(s.id, s);
        }
        if (s == null) return null;
        for (int p = comma + 1; p + 2 <= body.length; ) {
            int len = ((body[p] & 0xff) << 8) | (body[p + 1] & 0xff);
            packet(s, Arrays.copyOfRange(body, p + 2, p + 2 + len));
            p += 2 + len;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((s.id + ",").getBytes());
        s.queue.writeTo(out);
        s.queue.reset();
        out.write(0);
        return out.toByteArray();
    }

    static List<byte[]> entries(byte[] p) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0, o = 3; i < (p[2] & 0xff); i++) {
            int len = ((p[o] & 0xff) << 8) | (p[o + 1] & 0xff);
            list.add(Arrays.copyOfRange(p, o + 2, o + 2 + len));
            o += 2 + len;
        }
        return list;
    }

    static String cstring(byte[] entry) {
        return new String(entry, 0, Math.max(0, entry.length - 1), StandardCharsets.ISO_8859_1);
    }

    static byte[] cstring(String s) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), s.length() + 1);
    }

    /** A frame: 2-byte length, type, id, entry count, entries. */
    static byte[] frame(int type, int id, byte[]... entries) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(type);
        p.write(id);
        p.write(entries.length);
        for (byte[] e : entries) {
            p.write(e.length >> 8);
            p.write(e.length);
            p.writeBytes(e);
        }
        byte[] b = p.toByteArray();
        byte[] f = new byte[b.length + 2];
        f[0] = (byte) (b.length >> 8);
        f[1] = (byte) b.length;
        System.arraycopy(b, 0, f, 2, b.length);
        return f;
    }

    void toRoom(String room, Session except, byte[] frame) {
        for (Session m : sessions.values()) {
            if (m != except && room != null && room.equals(m.room)) m.queue.writeBytes(frame);
        }
    }

    void packet(Session s, byte[] p) {
        int type = p[0] & 0xff, id = p[1] & 0xff;
        List<byte[]> e = entries(p);
        if (type == 1 && id == 5) {
            s.nick = cstring(e.get(0));
            s.queue.writeBytes(frame(1, 1));
        } else if (type == 2 && id == 2) {
            s.room = cstring(e.get(0));
            toRoom(s.room, null, frame(192, 0, cstring(s.room), cstring(s.nick)));
        } else if (type == 7 && s.room != null) {
            toRoom(s.room, null, frame(7, 0, new byte[0], cstring(s.nick), new byte[] {e.get(2)[0]}, e.get(3)));
        } else if (type == 0) {
            toRoom(s.room, s, frame(192, 129, cstring(s.room == null ? "" : s.room), cstring(s.nick)));
            s.room = null;
            sessions.remove(s.id);
        }
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend.txt");
        Path outbox = Paths.get(args.length > 2 ? args[2] : "stubs/outbox.txt");
        int port = new Backend(data, outbox).start(Integer.parseInt(args[0]));
        System.out.println("backend stub on 127.0.0.1:" + port + ", SMS outbox " + outbox);
    }
}

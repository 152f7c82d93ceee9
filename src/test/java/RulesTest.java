/*
 * Tests the MIDlet's low-level rules against a private HTTP server that is started once for the
 * class. Each request body is recorded in requests and answered with the next reply that send
 * queued, in first-in first-out order. duringRequest lets a test act while a request is still
 * open. image wraps send for a frame request that carries a credits element and a tunnel payload,
 * and lastSpin decodes the tunnel body of the most recent request. The tunnel and chat tests
 * depend on session state carried from one image call to the next, so their steps must stay in
 * order. The JPEG helpers build files that the software decoder's output is checked against, using
 * ImageIO.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends MidletHarness {
    /** A server of canned replies, one a request, for the parse and tunnel rules. */
    static final LinkedList<byte[]> replies = new LinkedList<>();
    /**
     * Each request body is decoded as ISO-8859-1, so every byte becomes exactly one char and
     * control bytes in tunnel frames survive the round trip.
     */
    static final java.util.List<String> requests = new ArrayList<>();
    static String canned;
    /**
     * The handler runs this after recording the body and before taking the reply, so a test can
     * queue or flush outgoing data while a request is still in flight.
     */
    static Runnable duringRequest = () -> { };

    @BeforeClass
    public static void cannedServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the server when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            duringRequest.run();
            // Replies are consumed one per request in the order they were queued, so each request
            // needs a reply queued by send beforehand.
            byte[] reply = replies.poll();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        canned = "http://127.0.0.1:" + server.getAddress().getPort() + "/canned";
        mainMenu();
    }

    /**
     * The parts are joined as ISO-8859-1 bytes, so a binary tail such as "ABCDEXYZ" reaches the
     * client byte for byte. The reply is queued before the request goes out, and the assertion
     * fails whenever the request path reports failure. sr is returned so that callers can inspect
     * what was parsed.
     */
    static ServerRequest send(ServerRequest sr, String... parts) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (String part : parts) reply.writeBytes(part.getBytes(StandardCharsets.ISO_8859_1));
        replies.add(reply.toByteArray());
        assertTrue(tj.sendRequestTo(sr, canned));
        return sr;
    }

    static ServerRequest image(String spin64base) {
        return image("<credits>5</credits>", spin64base);
    }

    /**
     * Builds a 120x160 frame request with cookie "c0". The reply holds the given credits markup
     * and the tunnel payload in spin64base, so each call is one round trip of the tunnel.
     */
    static ServerRequest image(String credits, String spin64base) {
        ServerRequest sr = new ServerRequest();
        sr.setImageParams(120, 160, "c0");
        return send(sr, "<data>" + credits + "<bindata><spin64base>" + spin64base + "</spin64base></bindata></data>");
    }

    /**
     * Encodes the string's ISO-8859-1 bytes, so payloads holding bytes such as \1 or \0 encode
     * exactly.
     */
    static String b64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The tunnel body that the last request sent, decoded. */
    static String lastSpin() {
        // The tunnel body travels in a spindata='...' attribute. The MIME decoder skips characters
        // outside the Base64 alphabet, such as CR and LF, which the client's encoder puts between
        // lines.
        Matcher m = Pattern.compile("spindata='([^']*)'").matcher(requests.get(requests.size() - 1));
        assertTrue(m.find());
        return new String(java.util.Base64.getMimeDecoder().decode(m.group(1)), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void packetBufferWritesReadBack() {
        PacketBuffer p = new PacketBuffer();
        // Id 200 does not fit a signed byte, so reading back 200 shows that the id is read
        // unsigned.
        p.initHeader(7, 200);
        p.writeUtf("h\u00e9llo \u20ac\0");
        p.writeCString("nick");
        p.writeInt(-5);
        p.writeBytes(new byte[] {1, 2});
        p.writeByte(255);
        // The 131 empty entries plus the 5 written before them give 136 entries, which is more
        // than 127, so the count must also be read unsigned.
        for (int i = 0; i < 131; i++) p.writeEmpty();
        // Only the first length bytes are copied, because data can be longer than what was
        // written.
        PacketBuffer r = new PacketBuffer(Arrays.copyOf(p.data, p.length));
        assertEquals(7, r.getType());
        assertEquals(200, r.getId());
        assertEquals(136, r.getCount());
        // The string has a two-byte character, a three-byte character and a NUL, and all of them
        // must round-trip through writeUtf.
        assertEquals("h\u00e9llo \u20ac\0", r.getString(0));
        assertEquals("nick", r.getCString(1));
        assertEquals(-5, r.getInt(2));
        assertArrayEquals(new byte[] {1, 2}, r.getBytes(3));
        assertEquals((byte) 255, r.getByte(4));
        assertEquals(0, r.getEntryLength(135));
    }

    @Test
    public void base64LineBreaksPaddingAndTruncation() {
        byte[] data = new byte[50];
        // i * 37 truncated to a byte gives 50 varied values, so no single repeated byte can hide a
        // decoding error.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 37);
        String encoded = Base64.encode(data);
        // 50 bytes give 17 groups of 4, which is 68 characters, so the encoder has to break the
        // line after the first 60 characters with CRLF.
        assertEquals("\r\n", encoded.substring(60, 62));
        assertArrayEquals(data, Base64.decode(encoded));
        // One leftover byte is padded with two '=' and two leftover bytes with one.
        assertEquals("AQ==", Base64.encode(new byte[] {1}));
        assertEquals("AQI=", Base64.encode(new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, Base64.decode("AQI="));
        // The CRLF is skipped and "AQID" decodes to 1, 2, 3. The trailing unpadded "AQ" is an
        // incomplete group and adds no bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode("AQID\r\nAQ"));
    }

    @Test
    public void tokenizerSelfClosingEntitiesAndNestedText() throws Exception {
        ServerRequest sr = new ServerRequest();
        // The input covers a self-closing tag, both quote styles, entities inside attributes and
        // text, and a tag nested in text.
        sr.input = new ByteArrayInputStream("<a x='1' y=\"&lt;2&gt;\"/><b>t&amp;u<c>inner</c></b><d>last</d>".getBytes());
        // The parser reads from sr itself, whose input stream was set on the line above.
        sr.parser.reader = sr;
        XmlReader reader = new XmlReader(sr.parser);
        reader.advanceToTag("a");
        assertEquals(2, reader.readAttributes());
        assertEquals("1", reader.getAttribute("x"));
        assertEquals("<2>", reader.getAttribute("y"));
        reader.advanceToTag("b");
        // Only the text before the nested <c> counts, and &amp; is decoded, so "inner" is not part
        // of the result.
        assertEquals("t&u", reader.getText("b"));
        reader.advanceToTag("d");
        // The tag is present, so its text is returned rather than the default.
        assertEquals("last", reader.getTextOrDefault("d", "none"));
    }

    @Test
    public void parseReplyKindsWithBinaryPartsAndMotdImage() throws Exception {
        Displayable before = current();
        ServerRequest sr = new ServerRequest();
        sr.setImageParams(120, 160, "c0");
        // The binary tail "ABCDEXYZ" follows the XML. The two img sizes (2 and 3) take "AB" and
        // "CDE" in order, and the motd imagesize of 3 takes the remaining "XYZ".
        send(sr, "<data><guid>g</guid><online>1</online><credits success='0'>0</credits>",
             "<motd succes='1' link='http://l' imagesize='3'>Hi</motd><bindata><img size='2' data='c1'/>",
             "<img size='3' data='c2'/><freetext>line</freetext><spin64base>==</spin64base></bindata></data>ABCDEXYZ");
        assertEquals("AB", new String((byte[]) sr.binaryParts.elementAt(0)));
        assertEquals("CDE", new String((byte[]) sr.binaryParts.elementAt(1)));
        assertEquals("XYZ", new String(sr.motdImage));
        // The cookie comes from the last img's data attribute.
        assertEquals("c2", sr.imageCookie);
        assertEquals("line", sr.freeTextValue);
        assertEquals("Hi", sr.motdText);
        assertEquals("http://l", sr.motdLink);
        assertTrue(sr.online);
        // success='0' gives -1 even though the element's text is 0.
        assertEquals(-1, sr.credits);
        // A spin64base of "==" decodes to no tunnel data.
        assertEquals(0, sr.spinData.length);
        Form first = waitFor("motd", () -> current() == tj.motdForm ? tj.motdForm : null);
        image("<motd succes='1' imagesize='0'>Again</motd>", "==");
        // The second message must open a different form from the first, and OK on it must lead
        // back past both messages to the screen shown before this test.
        command(waitFor("second motd", () -> current() != first && current() == tj.motdForm ? tj.motdForm : null), "OK");
        waitFor("the screen behind both", () -> current() == before);

        ServerRequest profile = new ServerRequest();
        profile.setProfileSize(80, 60, 160, 120);
        // ssize 1 and bsize 2 split the tail "PQR" into "P" for the small picture and "QR" for the
        // big one.
        send(profile, "<data><bindata><profile ssize='1' bsize='2'><PROFILE><Eye_color>blue</Eye_color><Age>0</Age>",
             "<Job>-</Job><Name>Ann</Name></PROFILE></profile></bindata></data>PQR");
        // Underscores in tag names become spaces, as in "Eye color:\nblue". Age with 0 and Job
        // with "-" produce no item.
        assertEquals(Arrays.asList("Eye color:\nblue", "Name:\nAnn"), new ArrayList<>(profile.items));
        assertEquals("QR", new String((byte[]) profile.binaryParts.elementAt(1)));

        ServerRequest prs = new ServerRequest();
        prs.enableInput();
        send(prs, "<data><loginid>77</loginid><bindata><instructions>Call</instructions><countries>",
             "<country code='31'>NL</country><country code='32'>BE</country></countries><prs number='0900'/>",
             "</bindata></data>");
        // Each country adds its code and then its name as two items.
        assertEquals(Arrays.asList("31", "NL", "32", "BE"), new ArrayList<>(prs.items));
        assertEquals(1, prs.inputType);
        assertEquals("0900", prs.freeTextValue);
        assertEquals("77", prs.loginId);
        assertEquals("Call", prs.instructions);

        // This socket is never accepted from or answered, so the request must give up after the
        // 500 ms timeout and report false.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServerRequest late = new ServerRequest();
            late.timeoutMs = 500;
            assertFalse(tj.sendRequestTo(late, "http://127.0.0.1:" + silent.getLocalPort() + "/late"));
        }
    }

    @Test
    public void tunnelHeaderBodyCloseAndResendThenCreditsStatus() throws Exception {
        image("==");
        image("==");
        // After an empty tunnel reply, the next request opens with session 0 and an empty body.
        assertEquals("0;;INLINE,", lastSpin());
        image(b64("12,ABCDz"));
        // The reply "12,ABCDz" hands the client session 12 and the data "ABCD". The last byte is
        // not part of the data.
        assertEquals("ABCD", new String(tj.takeResponse()));
        tj.queueOutgoing("xy".getBytes());
        image("");
        assertEquals("12;;INLINE,xy", lastSpin());
        // The reply to the previous request had an empty spin64base, so "xy" was not acknowledged
        // and the next request carries it again.
        image(b64("12,z"));
        assertEquals("12;;INLINE,xy", lastSpin());
        tj.queueOutgoing("q".getBytes());
        // The flush closes the body at "q", so "h", which is queued after it, has to wait for a
        // later request.
        tj.flushPendingBody();
        tj.queueOutgoing("h".getBytes());
        image(b64("12,z"));
        assertEquals("12;;INLINE,q", lastSpin());
        image("==");
        // The "==" reply ended session 12, so "h" goes out under session 0.
        assertEquals("0;;INLINE,h", lastSpin());
        // Data queued and flushed while a request is open is not added to that request; the
        // assertion below finds it in a later one.
        duringRequest = () -> {
            tj.queueOutgoing("bye".getBytes());
            tj.flushPendingBody();
        };
        image(b64("12,z"));
        duringRequest = () -> { };
        image("==");
        assertEquals("0;;INLINE,bye", lastSpin());
        image("<credits>4</credits>", "==");
        assertEquals("4", tj.paymentStatus);
        image("<credits>4</credits>", "==");
        // A second frame reply with the same count of 4 reads as FREE.
        assertEquals("FREE", tj.paymentStatus);
        ServerRequest input = new ServerRequest();
        input.enableInput();
        send(input, "<data><credits>4</credits><bindata></bindata></data>");
        // A reply to an input request shows the count itself, even though it is still 4.
        assertEquals("4", tj.paymentStatus);
        image("<credits success='0'>0</credits>", "==");
        assertEquals("0", tj.paymentStatus);
    }

    @Test
    public void chatSendsOnlyAfterOwnJoinAndClosesOnReasonZero() throws Exception {
        mainMenu();
        ((TextField) tj.store.get(0)).setString("mike");
        tj.currentProfile = new CamInfo("9", "true", "Room");
        CamScreen cam = new CamScreen(tj);
        String me = tj.currentChatName();
        // Read through reflection, because the displayed chat lines are only kept in this field.
        Vector<?> lines = (Vector<?>) field(cam, "chatLines");
        ObfuscatedChatConnection chat = new ObfuscatedChatConnection(tj);
        chat.connect(me, "Room", cam);
        image("==");
        // The first request holds the login packet: type 1, id 5, a count of 4 and a first entry
        // of length 5 that begins with the chat name.
        assertTrue(lastSpin().contains("\1\5\4\0\5" + me));
        // This message is sent before this user has joined, and the assertions below require that
        // it not be sent yet.
        chat.sendMessage("early", 0);
        // Session 3 brings a login reply (1, 1) and a join of Room by another user. The sleep
        // gives the connection time to handle them before the next request.
        image(b64("3," + packet(1, 1) + packet(192, 0, "Room", "someone") + "z"));
        Thread.sleep(300);
        image(b64("3,z"));
        // The client answers with a join request for Room: type 2, id 2, one entry of 5 bytes.
        assertTrue(lastSpin().contains("\2\2\1\0\5Room"));
        // A join by someone else does not release queued messages.
        assertFalse(lastSpin().contains("early"));
        PacketBuffer hello = new PacketBuffer();
        hello.initHeader(7, 0);
        hello.writeEmpty();
        hello.writeCString("ann");
        hello.writeByte(0);
        hello.writeUtf("hi");
        String helloPacket = new String(JobsTest.concat(new byte[0], hello), StandardCharsets.ISO_8859_1);
        // A type-12 packet comes first, and the chat line after it must still be shown as "ann:
        // hi".
        image(b64("3," + packet(12, 0, "srv", "0", "ab") + helloPacket + "z"));
        waitFor("a line after a packet that failed", () -> lines.contains("ann: hi"));
        // A join under this user's own chat name, followed by a type-0 packet that ends the
        // connection.
        image(b64("3," + packet(192, 1, "Room", me) + packet(0, 49) + "z"));
        waitFor("disconnected", () -> lines.contains("Connection to chatserver lost"));
        chat.sendMessage("now", 0);
        image("==");
        assertTrue(lastSpin().contains("now"));
        // Once the server has ended the connection, the client sends no closing frame of its own.
        assertFalse(lastSpin().contains("\0\3\0\0\0"));
        ObfuscatedChatConnection second = new ObfuscatedChatConnection(tj);
        second.connect(me, "Room", cam);
        image(b64("4," + packet(0, 0) + "z"));
        Thread.sleep(300);
        image(b64("4,z"));
        // On a type-0 packet with reason 0, the client replies with a frame of length 3 that holds
        // type 0, id 0 and no entries.
        assertTrue(lastSpin().endsWith("\0\3\0\0\0"));
        assertNull(tj.takeResponse());
    }

    /**
     * Encodes a packet of C-string entries as ISO-8859-1 text, so it can be spliced into a tunnel
     * payload that b64 encodes.
     */
    static String packet(int type, int id, String... cstrings) {
        PacketBuffer p = new PacketBuffer();
        p.initHeader(type, id);
        for (String s : cstrings) p.writeCString(s);
        return new String(JobsTest.concat(new byte[0], p), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void nicknameLengthMessageWinsOverCharacters() throws Exception {
        select(mainMenu(), "Settings");
        waitForScreen(SettingsForm.class);
        ((TextField) tj.store.get(0)).setString("a!");
        command(tj.store, "Save");
        // "a!" would fail more than one check, but only the length message is expected.
        assertEquals("nickname must be at least 4 characters", dismissAlert());
        ((TextField) tj.store.get(0)).setString("");
    }

    @Test
    public void mainMenuIndexesWithComponentsOff() throws Exception {
        mainMenu();
        tj.archiveEnabled = 0;
        tj.send2FriendEnabled = 0;
        MainMenu menu = new MainMenu(tj);
        // With both components off the menu has seven entries instead of nine, and selecting by
        // label checks that the actions follow the shown entries, not fixed positions.
        assertEquals(Arrays.asList("Live Cams", "Favorites", "Settings", "Credits", "Exit", "Help", "About"), items(menu));
        waitFor("menu", () -> current() == menu);
        select(menu, "Settings");
        waitForScreen(SettingsForm.class);
        select(menu, "Help");
        waitFor("help", () -> "Help".equals(current().getTitle()));
        select(menu, "About");
        waitFor("about", () -> "About".equals(current().getTitle()));
        // Restored because the harness is shared by the following tests.
        tj.archiveEnabled = 1;
        tj.send2FriendEnabled = 1;
    }

    static byte[] jpeg(BufferedImage img, int restartInterval) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
        // A positive interval inserts a DRI node at the head of the native marker sequence, so the
        // file gets a restart marker every restartInterval MCUs.
        if (restartInterval > 0) {
            IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree("javax_imageio_jpeg_image_1.0");
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", String.valueOf(restartInterval));
            IIOMetadataNode markers = (IIOMetadataNode) tree.getElementsByTagName("markerSequence").item(0);
            markers.insertBefore(dri, markers.getFirstChild());
            meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.setOutput(new MemoryCacheImageOutputStream(out));
        writer.write(new IIOImage(img, null, meta));
        return out.toByteArray();
    }

    static BufferedImage picture(int type) {
        // 37 by 21 is not a multiple of 8 or 16, so the decoder must handle partial blocks at the
        // right and bottom edges.
        BufferedImage img = new BufferedImage(37, 21, type);
        for (int y = 0; y < 21; y++) {
            // Every channel stays within 0 to 255: red is at most 36 * 7 = 252, green at most 20 *
            // 12 = 240 and blue at least 255 - 216 = 39.
            for (int x = 0; x < 37; x++) img.setRGB(x, y, (x * 7) << 16 | (y * 12) << 8 | (255 - x * 6));
        }
        return img;
    }

    static void assertClose(byte[] jpeg, Image image) throws Exception {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(jpeg));
        // the grey raster as it is: getRGB of a grey image would convert it from linear grey
        BufferedImage expected = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < read.getHeight(); y++) {
            for (int x = 0; x < read.getWidth(); x++) {
                int v = read.getRaster().getSample(x, y, 0);
                // A single grey sample is copied to all three channels, so 0x80 becomes 0x808080.
                expected.setRGB(x, y, read.getRaster().getNumBands() == 1 ? v * 0x10101 : read.getRGB(x, y));
            }
        }
        assertEquals(expected.getWidth(), image.getWidth());
        assertEquals(expected.getHeight(), image.getHeight());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            int e = expected.getRGB(i % image.getWidth(), i / image.getWidth());
            for (int shift = 0; shift < 24; shift += 8) {
                // Blue, green and red are compared separately with a tolerance of 12, and alpha is
                // ignored.
                assertEquals("pixel " + i, (e >> shift) & 0xff, (rgb[i] >> shift) & 0xff, 12);
            }
        }
    }

    @Test
    public void framesDecodedInSoftwareWhenThePhoneCannotReadJpeg() throws Exception {
        byte[] jpeg = jpeg(picture(BufferedImage.TYPE_INT_RGB), 0);
        // The first decode uses the normal path. With jpegSupported false, the result must be the
        // software decoder's shared image.
        tj.decodeImage(jpeg);
        tj.jpegSupported = false;
        Image image = tj.decodeImage(jpeg);
        // Restored before the assertions, so that a failing assertion does not leave the flag off
        // for other tests.
        tj.jpegSupported = true;
        assertSame(PixelImage.getImage(), image);
        assertClose(jpeg, image);
    }

    @Test
    public void decoderGreyscaleRestartMarkersAndBadData() throws Exception {
        // A greyscale file has one component, which the decoder has to expand to RGB.
        byte[] grey = jpeg(picture(BufferedImage.TYPE_BYTE_GRAY), 0);
        PixelImage image = new PixelImage(grey);
        new ImageDecoder().decode(grey, image);
        assertClose(grey, PixelImage.getImage());
        // An interval of 1 puts a restart marker after every MCU.
        byte[] restarts = jpeg(picture(BufferedImage.TYPE_INT_RGB), 1);
        new ImageDecoder().decode(restarts, new PixelImage(restarts));
        assertClose(restarts, PixelImage.getImage());
        // Half of the file ends in the middle of the scan data, and decoding it must throw.
        byte[] cut = Arrays.copyOf(restarts, restarts.length / 2);
        try {
            new ImageDecoder().decode(cut, new PixelImage(cut));
            fail("decoded a cut file");
        } catch (Exception expected) {
        }
    }
}

/*
 * Drives the running MIDlet through its screens with the harness helpers, as a user's keys and
 * soft keys would, and checks both the screens shown and the request text the backend stub
 * recorded. The MIDlet, its store and the stub are shared by every test in the class. For that
 * reason the @Before step keeps a nickname saved, and tests that change settings or static flags
 * set them back. Waits poll, since the MIDlet fills lists and screens on its own threads. Live-cam
 * tests load the list first, then set this MIDlet's credits on the stub before opening the cam.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import com.cyreria.game.Tj;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;

import unnamed.*;

/** One test a job of ../shared/JOBS.md, through the MIDlet's screens and commands. */
public class JobsTest extends MidletHarness {

    @Before
    public void nicknameSaved() throws Exception {
        // Runs only while the stored nickname is empty. The chat test expects the nickname saved
        // here, and the settings test saves it again at its end.
        if (tj.store.getNickname().equals("")) {
            select(mainMenu(), "Settings");
            ((TextField) waitForScreen(SettingsForm.class).get(0)).setString("tester1");
            command(tj.store, "Save");
        }
    }

    static String lastRequest() {
        // Requests arrive on the stub's threads, so the last entry is read under the backend's
        // lock; with nothing received, get fails on index -1.
        synchronized (backend) {
            return backend.received.get(backend.received.size() - 1);
        }
    }

    static List camList(String menuItem, String title, String cam) throws Exception {
        select(mainMenu(), menuItem);
        List cams = waitForList(title);
        // The list fills asynchronously, so this waits until the wanted cam appears.
        waitFor(cam, () -> items(cams).contains(cam));
        return cams;
    }

    /** Selects the cam in the list, then Cam in its profile; the cam canvas shows. */
    static CamScreen openCam(String menuItem, String title, String cam) throws Exception {
        select(camList(menuItem, title, cam), cam);
        command(waitForScreen(ProfileForm.class), "Cam");
        waitFor("cam canvas", () -> current() instanceof Canvas);
        return tj.camScreen;
    }

    static List camMenu() throws Exception {
        // The star key on the cam canvas opens the cam menu, a list with an empty title.
        display.keyPressed(Canvas.KEY_STAR);
        return waitForList("");
    }

    @Test
    public void liveCamsPageThroughAndWrap() throws Exception {
        List cams = camList("Live Cams", "Choose a cam:", "Anna");
        // The 15 items are Main menu, Previous, the twelve cams matching len='12' in the request,
        // and Next; the Previous on page 1 is used below to wrap to the last page.
        waitFor("page 1", () -> items(cams).size() == 15);
        assertEquals("Main menu", cams.getString(0));
        assertEquals("Next", cams.getString(14));
        assertFalse(items(cams).contains("Otto"));
        assertTrue(lastRequest().contains("start='1' len='12' online='2' q='' a='0'"));
        java.util.List<String> page2 = Arrays.asList("Main menu", "Previous", "Mark", "Nina", "Next");
        select(cams, "Next");
        waitFor("page 2", () -> items(cams).equals(page2));
        // Next on the last page wraps back to the first.
        select(cams, "Next");
        waitFor("page 1 again", () -> items(cams).size() == 15);
        select(cams, "Previous");
        waitFor("last page", () -> items(cams).equals(page2));
        // Refresh has to send a new request and refill the list, not just redraw it.
        int requests = backend.received.size();
        command(cams, "Refresh");
        waitFor("refreshed", () -> backend.received.size() > requests && items(cams).contains("Nina"));
        select(cams, "Main menu");
        waitForList("Welcome!");
    }

    @Test
    public void archiveCamFramesWithoutChat() throws Exception {
        List cams = camList("FreeArchive", "Choose archive:", "Market");
        assertEquals(Arrays.asList("Main menu", "Beach", "Harbour", "Market", "Pier & Dock"), items(cams));
        CamScreen cam = openCam("FreeArchive", "Choose archive:", "Harbour");
        waitFor("frames", () -> cam.frameCount > 1);
        // An archive cam asks for images with a='1', its menu has no chat entries, and it opens no
        // chat session.
        assertTrue(lastRequest().contains("<image a='1'"));
        assertEquals(Arrays.asList("Settings", "Add Favorite", "Cam list", "Main menu", "Cancel"), items(camMenu()));
        assertNull(field(cam, "chatSession"));
    }

    @Test
    public void favoritesAddListAndRemove() throws Exception {
        CamScreen cam = openCam("FreeArchive", "Choose archive:", "Pier & Dock");
        waitFor("frames", () -> cam.frameCount > 0);
        select(camMenu(), "Add Favorite");
        waitFor("canvas", () -> current() instanceof Canvas);
        List favorites = camList("Favorites", "Favorites:", "Pier & Dock");
        // The favorites request names each stored cam followed by ';', with '&' escaped for the
        // XML.
        assertTrue(lastRequest().contains("online='0' q='Pier &amp; Dock;'"));
        assertEquals(Arrays.asList("Main menu", "Pier & Dock"), items(favorites));
        favorites.setSelectedIndex(1, true);
        command(favorites, "Remove");
        waitFor("no favorites", () -> items(favorites).contains("No favorites"));
        assertEquals(0, tj.store.getCustomEntries().length);
        // "No favorites" names no cam, neither in the list that held one nor in a new one
        int requests = backend.received.size();
        favorites.setSelectedIndex(1, true);
        command(favorites, "Profile");
        // Gives any request that Profile sent time to reach the stub before the count is compared.
        Thread.sleep(300);
        assertEquals(requests, backend.received.size());
        assertSame(favorites, current());
        // A freshly loaded empty favorites list shows the same placeholder, and Remove on it must
        // not throw.
        List none = camList("Favorites", "Favorites:", "No favorites");
        none.setSelectedIndex(1, true);
        command(none, "Remove");
    }

    @Test
    public void profileWithZoomCamAndCamList() throws Exception {
        select(camList("Live Cams", "Choose a cam:", "Anna"), "Anna");
        ProfileForm profile = waitForScreen(ProfileForm.class);
        waitFor("profile", () -> profile.size() == 4);
        // The profile request asks for a small 88x66 image and a big 176x132 image. The form shows
        // the small one, Zoom shows the big one, and key 1 leaves the zoom view.
        assertTrue(lastRequest().contains("<camname v='101'>Anna</camname>"));
        assertTrue(lastRequest().contains("sh='66' sw='88' bh='132' bw='176'"));
        assertEquals(88, ((ImageItem) profile.get(0)).getImage().getWidth());
        assertEquals("Age:\n24\n", ((StringItem) profile.get(1)).getText());
        assertEquals("Favorite music:\nJazz\n", ((StringItem) profile.get(3)).getText());
        command(profile, "Zoom");
        waitForScreen(Canvas.class);
        assertEquals(176, ((Image) field(profile, "fullImage")).getWidth());
        display.keyPressed(Canvas.KEY_NUM1);
        waitFor("profile again", () -> current() == profile);
        command(profile, "Cam list");
        waitForList("Choose a cam:");
    }

    @Test
    public void watchLiveCamFramesKeysAndOffline() throws Exception {
        camList("Live Cams", "Choose a cam:", "Carla");
        backend.setCredits(tj.guid, 50);
        CamScreen cam = openCam("Live Cams", "Choose a cam:", "Carla");
        waitFor("frames", () -> cam.frameCount > 1);
        // A live cam asks for 176x132 images with a='0'.
        assertTrue(lastRequest().contains("<image a='0' h='132' w='176'"));
        // the frame queue stays free while the cam waits for its next frame or request
        Object frames = field(cam, "frames");
        // Measures, 30 times at 100 ms apart, how long taking the frames lock blocks; the worst
        // case has to stay under 300 ms, which is 300000000 ns.
        long worst = 0;
        for (int i = 0; i < 30; i++) {
            long start = System.nanoTime();
            synchronized (frames) {
                worst = Math.max(worst, System.nanoTime() - start);
            }
            Thread.sleep(100);
        }
        assertTrue(worst / 1000000 + " ms", worst < 300000000L);
        // Watching costs credits, so the balance falls below the 50 set above.
        assertTrue(backend.accounts.get(tj.guid).credits < 50);
        int[] views = {Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM7, Canvas.KEY_NUM0};
        // Presses keys 0, 7, 5, 4 and 1 in turn and expects views 4, 3, 2, 1 and 0, which is each
        // key's index in views.
        for (int view = 4; view >= 0; view--) {
            display.keyPressed(views[view]);
            int expected = view;
            waitFor("view " + view, () -> tj.store.getCameraView() == expected);
        }
        boolean credits = tj.store.isShowCredits();
        // Key 3 toggles the credits display, and the second press restores it for later tests.
        display.keyPressed(Canvas.KEY_NUM3);
        waitFor("credits toggled", () -> tj.store.isShowCredits() != credits);
        display.keyPressed(Canvas.KEY_NUM3);
        select(camMenu(), "Main menu");
        waitForList("Welcome!");
        // The listener records the cam screen's status at every repaint, so the offline text has
        // to be painted without any key forcing a redraw.
        String[] painted = {null};
        ((EmulatorContext) field(DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent()
            .addDisplayRepaintListener(image -> painted[0] = (String) field(tj.camScreen, "status"));
        // Opens a cam profile built directly, bypassing the list; the screen has to show it as
        // offline and hold no frame.
        tj.currentProfile = new CamInfo("115", "false", "Otto");
        tj.openCamera();
        waitFor("offline drawn without a key", () -> "Cam is offline".equals(painted[0]));
        assertNull(tj.camScreen.frame);
    }

    @Test
    public void liveCamWithoutCreditsLeavesToCredits() throws Exception {
        camList("Live Cams", "Choose a cam:", "Dirk");
        // With no credits, opening a live cam leads to the payment country list and leaves no cam
        // screen.
        backend.setCredits(tj.guid, 0);
        openCam("Live Cams", "Choose a cam:", "Dirk");
        waitForList("My payment:");
        assertNull(tj.camScreen);
    }

    /** The other chat session: an image request of its own account, as the MIDlet writes one. */
    static String other(String spin) throws Exception {
        // Posts to the MIDlet's response URL as a second account with its own chat name, with the
        // spin data base64 encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(Tj.responseUrl).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("<data><guid>other-guid</guid><camname v='105'>Eva</camname><chatname>other"
            + "</chatname><service><list>0</list><image a='0' h='0' w='0' lastdate='' spindata='"
            + Base64.getEncoder().encodeToString(spin.getBytes(ISO_8859_1))
            + "'>1</image><profile>0</profile></service></data>").getBytes());
        // ISO-8859-1 maps each byte to one char, so packets survive the String round trip. 12 is
        // the length of "<spin64base>", so the substring is the payload between the tags, and "=="
        // yields an empty string.
        String reply = new String(c.getInputStream().readAllBytes(), ISO_8859_1);
        String b64 = reply.substring(reply.indexOf("<spin64base>") + 12, reply.indexOf("</spin64base>"));
        return b64.equals("==") ? "" : new String(Base64.getDecoder().decode(b64), ISO_8859_1);
    }

    static String message(String text) {
        // Builds a type 7, id 0 packet ending in the text; the chat test sends these as the other
        // session's lines.
        PacketBuffer p = new PacketBuffer();
        p.initHeader(7, 0);
        p.writeEmpty();
        p.writeEmpty();
        p.writeByte(0);
        p.writeUtf(text);
        return new String(concat(new byte[0], p), ISO_8859_1);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void chatWithAnotherSession() throws Exception {
        camList("Live Cams", "Choose a cam:", "Eva");
        backend.setCredits(tj.guid, 100);
        backend.setCredits("other-guid", 100);
        CamScreen cam = openCam("Live Cams", "Choose a cam:", "Eva");
        Vector<String> lines = (Vector<String>) field(cam, "chatLines");
        waitFor("joined", () -> lines.contains("You're in the chatroom with:"));
        // The first reply starts with the session id before a comma. The id plus ";;INLINE,"
        // prefixes every later packet of that session.
        String sid = other("0;;INLINE," + frame(1, 5, "other")).split(",")[0] + ";;INLINE,";
        // Sends a type 2 frame carrying the cam's name, before any chat line.
        other(sid + frame(2, 2, "Eva"));
        other(sid + message("hi Eva fans"));
        waitFor("line of the other", () -> lines.contains("other: hi Eva fans"));
        Canvas canvas = (Canvas) current();
        // DOWN and UP move the chat scroll by one line.
        display.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        waitFor("scrolled", () -> (Integer) field(cam, "scroll") == 1);
        display.keyPressed(canvas.getKeyCode(Canvas.UP));
        waitFor("scrolled back", () -> (Integer) field(cam, "scroll") == 0);
        // The pound key opens the chat window form.
        display.keyPressed(Canvas.KEY_POUND);
        Form window = waitForScreen(Form.class);
        ((TextField) window.get(0)).setString("hello other");
        command(window, "Chat");
        waitFor("canvas", () -> current() instanceof Canvas);
        select(camMenu(), "Chat Fullscreen");
        TextBox prompt = waitForScreen(TextBox.class);
        prompt.setString("and fullscreen");
        command(prompt, "Send");
        StringBuilder heard = new StringBuilder();
        // Polls the other session and appends each reply until both sent lines have reached it; a
        // failed request becomes a test failure.
        waitFor("own lines at the other", () -> {
            try {
                heard.append(other(sid));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return heard.indexOf("hello other") > 0 && heard.indexOf("and fullscreen") > 0;
        });
        // The other session receives the nickname saved in @Before, preceded by bytes 0 and 8 and
        // followed by a 0 byte.
        assertTrue(heard.indexOf("\0\btester1\0") > 0);
        // Once a line sent after the own lines arrives, their echo has been handled. Own lines
        // read "name : text", never the "name: text" form used for others.
        other(sid + message("bye"));
        waitFor("after the own echo", () -> lines.contains("other: bye"));
        assertTrue(lines.contains("tester1 : hello other"));
        assertFalse(lines.contains("tester1: hello other"));
    }

    static String frame(int type, int id, String cstring) {
        PacketBuffer p = new PacketBuffer();
        p.initHeader(type, id);
        p.writeCString(cstring);
        return new String(concat(new byte[0], p), ISO_8859_1);
    }

    static byte[] concat(byte[] head, PacketBuffer p) {
        // Prefixes the packet with its length as two big-endian bytes; a length of 300 gives 0x01,
        // 0x2C.
        byte[] b = new byte[head.length + 2 + p.length];
        System.arraycopy(head, 0, b, 0, head.length);
        b[head.length] = (byte) (p.length >> 8);
        b[head.length + 1] = (byte) p.length;
        System.arraycopy(p.data, 0, b, head.length + 2, p.length);
        return b;
    }

    @Test
    public void camMenuEntries() throws Exception {
        camList("Live Cams", "Choose a cam:", "Floor");
        backend.setCredits(tj.guid, 20);
        openCam("Live Cams", "Choose a cam:", "Floor");
        Canvas canvas = (Canvas) current();
        List menu = camMenu();
        // A live cam with credits adds the two chat entries that the archive menu lacks.
        assertEquals(Arrays.asList("Chat Fullscreen", "Chat in window", "Settings", "Add Favorite", "Cam list",
                                   "Main menu", "Cancel"), items(menu));
        // Cancel and a Settings save both return to the same canvas object.
        select(menu, "Cancel");
        waitFor("canvas", () -> current() == canvas);
        select(camMenu(), "Settings");
        command(waitForScreen(SettingsForm.class), "Save");
        waitFor("canvas", () -> current() == canvas);
        select(camMenu(), "Chat in window");
        Form window = waitForScreen(Form.class);
        // The chat window is titled with the cam's name and sets the store's in-window flag.
        assertEquals("Floor", window.getTitle());
        assertTrue(tj.store.isInWindow());
        command(window, "Back");
        waitFor("canvas", () -> current() instanceof Canvas);
        select(camMenu(), "Cam list");
        waitForList("Choose a cam:");
    }

    @Test
    public void settingsRulesSavedAndAskedBeforeCam() throws Exception {
        select(mainMenu(), "Settings");
        SettingsForm form = waitForScreen(SettingsForm.class);
        TextField nick = (TextField) form.get(0);
        nick.setString("ab");
        command(form, "Save");
        // A nickname needs at least four characters, and only letters and digits.
        assertEquals("nickname must be at least 4 characters", dismissAlert());
        nick.setString("ab!cd");
        command(form, "Save");
        assertEquals("nickname can only contain numbers and letters", dismissAlert());
        nick.setString("Zed42");
        ChoiceGroup options = (ChoiceGroup) form.get(1);
        options.setSelectedIndex(3, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(3, true);
        command(form, "Save");
        waitForList("Welcome!");
        // A new form reloads the saved settings from the store.
        SettingsForm loaded = new SettingsForm(tj);
        assertEquals("Zed42", loaded.getNickname());
        assertTrue(loaded.isShowOfflineCams() && loaded.isFullscreen());
        assertEquals(3, loaded.getCameraView());
        // Puts the choices back and empties the nickname without saving; the later Save stores
        // them along with the restored nickname.
        options.setSelectedIndex(3, false);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        nick.setString("");
        // Opening a cam with an empty nickname shows an alert, then the settings form; saving
        // there continues to the cam canvas.
        tj.currentProfile = new CamInfo("201", "false", "Beach");
        Tj.archiveMode = true;
        tj.openCamera();
        assertEquals("Set a nickname first!", dismissAlert());
        waitForScreen(SettingsForm.class);
        nick.setString("tester1");
        command(form, "Save");
        waitFor("cam canvas", () -> current() instanceof Canvas);
        mainMenu();
        // archiveMode is static, so it is reset for the other tests.
        Tj.archiveMode = false;
    }

    @Test
    public void creditsCountryAndSubmit() throws Exception {
        select(mainMenu(), "Credits");
        List countries = waitForList("My payment:");
        assertEquals(Arrays.asList("Netherlands", "Belgium", "Germany", "United Kingdom"), items(countries));
        select(countries, "Belgium");
        CreditsForm credits = waitForScreen(CreditsForm.class);
        waitFor("location", () -> loaded(credits).contains("My Location/Payment: Belgium."));
        // Choosing a country stores its dialling code, and the payment page request carries that
        // code.
        assertEquals("32", tj.store.countryCode);
        assertTrue(lastRequest().startsWith("/MOBILE/APPL/mobile_Payment.asp") && lastRequest().contains("country='32'"));
        Backend.Account account = backend.accounts.get(tj.guid);
        // The page shows the stub account's balance and login id.
        assertTrue(text(credits).contains("You have " + account.credits + " credits.\nAcount ID:" + account.loginId));
        TextField code = (TextField) credits.get(2);
        assertEquals(8, code.getMaxSize());
        code.setString("1234");
        command(credits, "Submit");
        // Submit sends the code in an input request, and the payment page then reloads.
        waitFor("submitted", () -> lastRequest().startsWith("/MOBILE/APPL/mobile_Input.asp")
                                   && lastRequest().contains("<input>1234</input>"));
        waitFor("page again", () -> loaded(credits).contains("Choose your country"));
        // Country goes back to the list, and a new choice reloads the page.
        command(credits, "Country");
        select(waitForList("My payment:"), "Netherlands");
        waitFor("location", () -> loaded(credits).contains("My Location/Payment: Netherlands."));
    }

    /** The page's text once it is filled: its "Connecting" line goes last. */
    static String loaded(Form f) {
        String text = text(f);
        return text.startsWith("Connecting") ? "" : text;
    }

    static String text(Form f) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            // Only StringItems count; the code's TextField adds nothing.
            if (f.get(i) instanceof StringItem) s.append(((StringItem) f.get(i)).getText());
        }
        return s.toString();
    }

    @Test
    public void send2FriendChecksNumbersAndSends() throws Exception {
        select(mainMenu(), "Send2Friend");
        SmsForm sms = waitForScreen(SmsForm.class);
        // the device's back key fires the command of type BACK
        for (Object c : commands(sms)) {
            if (((Command) c).getCommandType() == Command.BACK) display.commandAction((Command) c, sms);
        }
        select(waitForList("Welcome!"), "Send2Friend");
        sms = waitForScreen(SmsForm.class);
        // This friend number has one digit fewer than the one sent later, so checking it raises an
        // alert.
        sms.friendNumberField.setString("+3161234567");
        sms.ownNumberField.setString("+31687654321");
        // Send shows a waiting form, then runs this check on its own thread; the emulator queues
        // a form but sets an alert at once, so the form could cover the alert there.
        sms.run();
        dismissAlert();
        sms.friendNumberField.setString("+31612345678");
        command(sms, "Send");
        waitForList("Welcome!");
        // The stub writes the own number and the friend number on one line, without their plus
        // signs.
        assertEquals(Arrays.asList("31687654321 31612345678"), Files.readAllLines(outbox));
    }
}

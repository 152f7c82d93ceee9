/*
 * Tests the steps that need a fresh MIDlet: its start and splash screen, the first server reply
 * with its new GUID and message of the day, and Help, About and Exit. Tests run in ascending name
 * order, so "start..." comes before "stores..." and "theMenu..." runs last, which matters because
 * its Exit ends the MIDlet. The second test relies on no GUID having been stored before its first
 * request.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import unnamed.SettingsForm;

/** The jobs that need a fresh MIDlet: its start, its first reply, and Exit, which ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends MidletHarness {

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        Canvas splash = waitForScreen(Canvas.class);
        // Waits until the splash canvas has loaded its image field.
        waitFor("splash image", () -> field(splash, "image"));
        assertEquals(176, tj.screenWidth);
        assertTrue(tj.splashPending);
        // Key 5 leaves the splash screen for the menu.
        display.keyPressed(Canvas.KEY_NUM5);
        List menu = waitForList("Welcome!");
        // All nine entries appear when both optional components are on.
        assertEquals(Arrays.asList("Live Cams", "FreeArchive", "Favorites", "Settings", "Credits", "Send2Friend",
                                   "Exit", "Help", "About"), items(menu));
    }

    @Test
    public void storesFirstGuidAndShowsMessageOfTheDay() throws Exception {
        backend.motdText = "Welcome to the live cams!";
        select(mainMenu(), "Live Cams");
        Form motd = waitFor("message of the day", () -> current() == tj.motdForm ? tj.motdForm : null);
        assertTrue(motd.get(0) instanceof ImageItem);
        assertEquals("Welcome to the live cams!", ((StringItem) motd.get(1)).getText());
        assertEquals("http://www.camviewer.example/news", ((TextField) motd.get(2)).getString());
        command(motd, "OK");
        List cams = waitForList("Choose a cam:");
        String guid = new SettingsForm(tj).getGuid();
        assertEquals(guid, tj.guid);
        assertTrue(backend.accounts.containsKey(guid));
        // The first request goes out with an empty GUID, and the second must carry the one that
        // was stored.
        assertTrue(backend.received.get(0).contains("<guid></guid>"));
        command(cams, "Refresh");
        waitFor("second request", () -> backend.received.size() == 2);
        assertTrue(backend.received.get(1).contains("<guid>" + guid + "</guid>"));
        // After OK the message form is cleared.
        assertNull(tj.motdForm);
    }

    @Test
    public void theMenuShowsHelpAboutAndExits() throws Exception {
        List menu = mainMenu();
        select(menu, "Help");
        Form help = waitForScreen(Form.class);
        assertTrue(((StringItem) help.get(0)).getText().contains("send an e-mail to support@camviewer.example"));
        command(help, "Back");
        waitFor("menu", () -> current() == menu);
        select(menu, "About");
        Form about = waitForScreen(Form.class);
        assertTrue(((StringItem) about.get(0)).getText().contains("Vendor: SampleVendor"));
        command(about, "Back");
        waitFor("menu", () -> current() == menu);
        // The host quits its JVM when the MIDlet ends; the test's JVM must stay.
        Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.set(MIDletBridge.getMicroEmulator(), false);
        select(menu, "Exit");
        // Waits until the bridge reports a different current MIDlet.
        waitFor("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != tj);
    }
}

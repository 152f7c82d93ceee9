/*
 * Starts the backend stub and the MIDlet once per test class, and provides helpers that act on the
 * emulator's display as keys and soft keys do. The static fields hold the one stub, outbox file,
 * MIDlet and display access that every test shares. Screens change on the MIDlet's own threads, so
 * most helpers poll through waitFor, up to 300 tries 50 ms apart (about 15 seconds), before
 * failing.
 */
import static org.junit.Assert.fail;

import com.cyreria.game.Tj;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the backend stub and the MIDlet in MicroEmulator's Headless host, once a test class. */
public abstract class MidletHarness {
    static Backend backend;
    static Path outbox;
    static Tj tj;
    static DisplayAccess display;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // A new temporary file receives the stub's outbox, which the SMS test reads.
        outbox = Files.createTempFile("outbox", ".txt");
        backend = new Backend(Paths.get("stubs/backend.txt"), outbox);
        backend.motdText = null;
        // Port 0 lets the system pick a free port; naming it as the HTTP proxy sends the JVM's
        // HTTP connections through the stub.
        int port = backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // The system class loader makes the MIDlet's classes the same ones the tests use, so the
        // cast below holds.
        Headless.main(new String[] {"--usesystemclassloader", "com.cyreria.game.Tj"});
        tj = (Tj) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(tj).getDisplayAccess();
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static <T> T waitFor(String what, Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T t = found.get();
            // Any non-null result other than Boolean.FALSE ends the wait, so a supplier can return
            // either a flag or the object it found.
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so null is never returned.
        fail("timed out waiting for " + what);
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Displayable> T waitForScreen(Class<T> type) throws InterruptedException {
        return (T) waitFor(type.getSimpleName(), () -> type.isInstance(current()) ? current() : null);
    }

    static List waitForList(String title) throws InterruptedException {
        return (List) waitFor("list " + title, () ->
            current() instanceof List && title.equals(current().getTitle()) ? current() : null);
    }

    /** Chooses the list item that reads text, as the select key does. */
    static void select(List list, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                list.setSelectedIndex(i, true);
                display.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no item " + text);
    }

    /** Fires the screen's command that is labelled label, as its soft key does. */
    static void command(Displayable d, String label) throws Exception {
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display.commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label);
    }

    static Vector<?> commands(Displayable d) throws Exception {
        // getCommands is not public MIDP API, so it is reached by reflection on the emulator's
        // Displayable.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    /** Dismisses the alert that shows, as its OK does; returns its text. */
    static String dismissAlert() throws Exception {
        Alert alert = waitForScreen(Alert.class);
        display.commandAction(Alert.DISMISS_COMMAND, alert);
        // Waits until another screen replaces the alert, so the next step sees that screen.
        waitFor("alert gone", () -> current() != alert);
        return alert.getString();
    }

    /** The list's items; a list that its own thread refills meanwhile gives those read so far. */
    static java.util.List<String> items(List list) {
        java.util.List<String> items = new java.util.ArrayList<>();
        try {
            // If the list shrinks between size and getString, the items read so far are returned.
            for (int i = 0; i < list.size(); i++) items.add(list.getString(i));
        } catch (IndexOutOfBoundsException refilled) {
        }
        return items;
    }

    /** The main menu: a key on the splash at start, later the MIDlet's Main menu item. */
    static List mainMenu() throws Exception {
        // Before the splash is dismissed, key 5 on the splash canvas opens the menu; after that
        // the menu is shown directly.
        if (tj.splashPending) {
            waitForScreen(Canvas.class);
            display.keyPressed(Canvas.KEY_NUM5);
        } else {
            tj.showMainMenu();
        }
        return waitForList("Welcome!");
    }

    static Object field(Object o, String name) {
        try {
            // Looks only at the object's own class, not its superclasses; a missing field fails
            // the test.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

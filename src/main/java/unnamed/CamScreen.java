/*
 * Plays a remote camera as a stream of still images, with an optional text chat shown under the
 * picture or in a form. start() launches one Runnable that forks into three threads by flags: a
 * request loop that fetches encoded frames from the server, a chat setup thread, and a poller that
 * decodes and shows them. The two loops share the frames Vector as both queue and monitor, and
 * they pace each other through nextRequestTime and nextFrameTime. createScreen() must build the
 * canvas or form before start(), since the threads repaint whichever one mode selects.
 */
package unnamed;

import com.cyreria.game.Tj;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class CamScreen implements Runnable, CommandListener {

    private Tj app;
    private CamInfo cam;
    private int viewWidth;
    private int viewHeight;
    private int screenHeight;
    private int screenWidth;
    private int lineHeight;
    private Font font;
    private SettingsForm settings;
    private boolean fullscreen;
    private Displayable previous;
    private Form chatForm;
    private List menuList;
    private ImageItem imageItem;
    private CamCanvas canvas;
    private TextField chatField;
    private Command chatCommand;
    private Command backCommand;
    /**
     * 1 when the chat form is showing, 10 when the canvas is showing; the frame poller uses it to
     * decide how to present a new image.
     */
    private int mode;
    /**
     * Number of newest chat lines hidden when drawing, moved by the up and down keys.
     */
    private int scroll;
    private String status;
    private int activeThreads;
    private boolean running;
    /**
     * firstRun and needsSetup give each thread entering run() its role, in order: request loop,
     * then chat setup, then frame poller.
     */
    private boolean firstRun;
    private boolean needsSetup;
    public Image frame;
    public long frameCount;
    public String timing;
    public String info;
    /**
     * Queue of undecoded image byte arrays from the server; its monitor also serves for every
     * timed wait so stop() can wake both loops.
     */
    private Vector frames;
    /**
     * Time the next server request is due; the poller spreads queued frames over the time left
     * until then.
     */
    public long nextRequestTime;
    public long nextFrameTime;
    /**
     * Image cookie returned by the server and sent back with the next request.
     */
    private String cookie;
    private ObfuscatedChatConnection chatSession;
    /**
     * Chat lines in arrival order, oldest first.
     */
    private volatile Vector chatLines;

    /**
     * The chat items are added only when the static archive flag of the app class is off, which
     * shifts the indexes that commandAction must map.
     */
    public CamScreen(Tj app) {
        previous = null;
        chatForm = null;
        imageItem = null;
        chatField = null;
        chatCommand = new Command("Chat", Command.STOP, 1);

        backCommand = new Command("Back", Command.SCREEN, 2);

        mode = 0;
        scroll = 0;
        status = "Cam is loading...";
        activeThreads = 0;
        running = false;
        firstRun = true;
        needsSetup = true;
        frame = null;


        frameCount = 0;
        timing = "";
        info = "";
        frames = new Vector();


        nextRequestTime = 0;
        nextFrameTime = 0;
        cookie = "";
        chatSession = null;
        chatLines = new Vector();


        this.app = app;

        fullscreen = Tj.archiveMode;
        screenHeight = app.screenHeight;
        screenWidth = app.screenWidth;
        settings = app.store;
        cam = app.currentProfile;
        settings.setCommandListener(this);
        settings.setNicknameVisible(false);
        // lineHeight is still zero here; it is set once the canvas builds the font.
        updateLayout();
        menuList = new List("", List.IMPLICIT);
        if (!fullscreen) {
            menuList.append("Chat Fullscreen", app.loadImage("nickname"));
            menuList.append("Chat in window", app.loadImage("nickname"));
        }
        menuList.append("Settings", app.loadImage("settings"));
        menuList.append("Add Favorite", app.loadImage("favorite"));
        menuList.append("Cam list", app.loadImage("camlist"));
        menuList.append("Main menu", app.loadImage("quit"));
        menuList.append("Cancel", app.loadImage("cancel"));
        menuList.setCommandListener(this);
        menuList.addCommand(List.SELECT_COMMAND);
    }

    /**
     * Handles the chat form buttons, the settings save and settings open buttons, and selections
     * from the popup menu.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == backCommand || cmd == chatCommand) {
            app.showCameraView();
            if (cmd == chatCommand && chatField != null && chatSession != null) {
                chatSession.sendMessage(chatField.getString(), 0);
                chatField.setString("");
            }
            // Empties the form so the next createScreen(1) rebuilds it; chatForm must already
            // exist when these commands arrive.
            while (chatForm.size() > 0) {
                chatForm.delete(chatForm.size() - 1);
            }
        } else if (cmd == settings.settingsCommand) {
            previous = app.getReturnScreen();
            app.showScreen(settings);
        } else if(cmd == settings.saveCommand) {
            app.showScreen(previous);	// display the previous screen
        } else if(cmd == List.SELECT_COMMAND && disp == menuList)
        {
            int i = menuList.getSelectedIndex();
            // When the two chat entries are absent, list indexes are shifted so they match the
            // full menu, e.g. "Settings" at index 0 becomes 2.
            if (fullscreen) i = i + 2;
            if (i == 0) {
                settings.setFullscreen();
                (new Thread(canvas)).start();
                settings.saveSettings();
            } else if (i == 1) {
                settings.setInWindow();
                app.showChatForm();
                settings.saveSettings();
            } else if (i == 2) {
                previous = canvas;
                app.showScreen(settings);
            } else if (i == 3) {
                settings.addCustomEntry(cam.name);
            } else if (i == 4) {
                app.runInBackground();
            } else if (i == 5) {
                app.showMainMenu();
            }
            // Adding a favorite and Cancel both return to the camera canvas; the other choices
            // show their own screens.
            if (i == 3 || i == 6) {
                app.showScreen(canvas);
            }
        }
    }

    /**
     * Sets the size requested from the server according to the chosen camera view, always keeping
     * a 4:3 ratio.
     */
    private void updateLayout() {
        switch (settings.getCameraView()) {
            case 0:
                viewWidth = screenWidth;
                // Width is capped at 320 and height is three quarters of it, e.g. a 240 pixel wide
                // screen gives 240 by 180.
                if (viewWidth > 320) viewWidth = 320;
                viewHeight = viewWidth * 240 / 320;
                break;
            case 1:
                viewWidth = screenWidth;
                if (viewWidth > 320) viewWidth = 320;
                viewHeight = viewWidth * 240 / 320;
                // Shrinks the picture so one chat line plus 7 pixels fits below, e.g. screen 190
                // high with lineHeight 13 gives 170 high and 226 wide.
                if (viewHeight + lineHeight + 7 > screenHeight) viewHeight = screenHeight - (lineHeight + 7);
                viewWidth = viewHeight * 320 / 240;
                break;
            case 2:
                viewHeight = screenHeight / 2;
                viewWidth = viewHeight * 320 / 240;
                break;
            case 3:
                viewHeight = screenHeight / 4;
                viewWidth = viewHeight * 320 / 240;
                break;
            case 4:
                // View 4 asks for no picture at all; paint() then skips drawing the image.
                viewWidth = viewHeight = 0;
        }
    }

    /**
     * Draws chat lines below the picture, newest first and older ones further down, skipping the
     * newest scroll lines. lineY is the distance from the bottom, so the first line sits at y
     * viewHeight + 1 and drawing stops once the bottom of the screen is reached.
     */
    private void drawChat(Graphics g) {
        int lineCount = chatLines.size();
        int lineY = screenHeight - viewHeight - 1;
        g.setFont(font);
        // With 5 lines and scroll 1, lineCount runs 4 to 1 and reads elements 3 down to 0.
        while (lineY > 0 && --lineCount >= scroll) {
            String lineText = (String) chatLines.elementAt(lineCount - scroll);
            char[] chars = lineText.toCharArray();
            int startPos = 0;
            int lineWidth = 0;
            int lineStartX = 0;
            g.setColor(app.cellNameColor);
            for(int i = 0; i < chars.length; i++) {
                int charWidth = font.charWidth(chars[i]);
                // A character that would overflow the screen width ends the current row and starts
                // a new one at x 0.
                if (lineWidth + charWidth > screenWidth) {
                    g.drawChars(chars, startPos, i - startPos, lineStartX, screenHeight - lineY, Graphics.TOP | Graphics.LEFT);
                    startPos = i;
                    lineY -= lineHeight;
                    lineWidth = 0;
                    lineStartX = 0;
                }
                if (i == chars.length - 1) {
                    g.drawChars(chars, startPos, i - startPos + 1, lineStartX, screenHeight - lineY, Graphics.TOP | Graphics.LEFT);
                    lineY -= lineHeight;
                } else if (chars[i] == ':') {
                    g.drawChars(chars, startPos, i - startPos + 1, lineStartX, screenHeight - lineY, Graphics.TOP | Graphics.LEFT);
                    startPos = i + 1;
                    lineStartX = lineWidth + charWidth;
                } else {
                    lineWidth += charWidth;
                }
                if (chars[i] == ':') g.setColor(app.cellTextColor);
            }
        }
    }



    /**
     * Replaces the image at index 1 of the chat form, just after the text field; exceptions are
     * swallowed, e.g. get(1) throws when the form holds only the field.
     */
    private void showFrame(Image img) {
        try {
            if (chatForm != null) {
                if (chatForm.get(1) == imageItem) chatForm.delete(1);
                imageItem = null;
            }
        } catch(Exception ex) { }
        try {
            imageItem = new ImageItem(null, img, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "Cam is loading...");
            chatForm.insert(1, imageItem);
        } catch(Exception ex) { }
    }

    /**
     * Returns the chat form for mode 1 or the canvas for mode 10, and null for any other mode.
     */
    public final Displayable createScreen(int mode) {
        if (mode == 1) {
            this.mode = mode;
            chatForm = new Form(cam.name);
            chatField = new TextField("chat:", "", 512, TextField.ANY);
            chatForm.append(chatField);
            if (frame != null) showFrame(frame);
            chatForm.addCommand(backCommand);
            chatForm.addCommand(chatCommand);
            chatForm.setCommandListener(this);
            // Half the screen height capped at 240, e.g. a 320 high screen gives 160 by 213.
            viewHeight = screenHeight / 2;
            if (viewHeight > 240) viewHeight = 240;
            viewWidth = viewHeight * 320 / 240;
            return chatForm;
        } else if (mode == 10) {
            this.mode = mode;
            canvas = new CamCanvas();
            return canvas;
        }
        return null;
    }

    /**
     * Closes the chat and clears running; notifyAll on frames wakes any loop waiting on it so it
     * can see the flag and exit.
     */
    public final boolean stop()
    {
        if (chatSession != null) {
            chatSession.shutdown();
            chatSession = null;
        }
        if (!running) {
            return true;
        }
        running = false;
        synchronized(frames) {
            frames.notifyAll();
        }
        return true;
    }

    public final void start() {
        running = true;
        (new Thread(this)).start();
    }

    /**
     * Frame poller loop: takes the oldest queued image, decodes it, shows it, then waits so the
     * remaining queue lasts until the next request is due.
     */
    private void pollFrames() {
        long frameTime = 0;
        long thisFrameTime = 0;
        long frameDelay = 0;
        byte[] bytes = null;
        while (running) {
            bytes = null;
            try {
                synchronized(frames) {
                    try {
                        while (frames.size() < 1 && running) {
                            // Waits in 10 second slices so a stop is noticed even without a
                            // notify.
                            frames.wait(10000);
                        }
                        bytes = (byte[]) frames.firstElement();
                    } catch (Exception e) {

                    } finally {
                        // The head is removed in finally so an element is never shown twice, even
                        // after an exception.
                        if (frames.size() > 0) frames.removeElementAt(0);
                    }
                }
                thisFrameTime = System.currentTimeMillis();
                if (running) {
                    frame = app.decodeImage(bytes);
                    if (frame != null) {
                        frameCount++;
                        if (mode == 1 && running) {
                            try {
                                showFrame(frame);
                            } catch(Exception ex) {
                            }
                        } else if (mode == 10 && running) {
                            if (canvas!=null) canvas.repaint();
                        }
                        // Running average of decode and display time, e.g. previous 100 ms and 60
                        // ms now give (60 + 100 + 3) / 2 = 81.
                        frameTime = ((System.currentTimeMillis() - thisFrameTime + frameTime) + 3) / 2;
                        synchronized(frames) {
                            long toFrame = nextRequestTime - System.currentTimeMillis();
                            int frameCount = frames.size();
                            // Spreads the slack evenly between queued frames, e.g. 3000 ms left,
                            // 81 ms each and 4 queued gives (3000 - 324) / 5 = 535 ms delay.
                            if (toFrame > frameTime * frameCount) {
                                frameDelay = (toFrame - frameTime * frameCount) / (frameCount + 1);
                                nextFrameTime = System.currentTimeMillis() + (frameTime + frameDelay) * frameCount;
                                if (frameDelay > 0) frames.wait(frameDelay);
                            } else {
                                nextFrameTime = frameTime * frameCount + System.currentTimeMillis();
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
        frame = null;
        System.gc();
    }

    /**
     * Request loop: fetches a batch of frames, waits until the poller expects to run out, then
     * queues the new batch. requestTime estimates the round trip, starting near five seconds.
     */
    private void requestLoop() {
        long requestTime = 4999;
        long frameDelay = 0;
        int frameCount = 0;
        nextRequestTime = System.currentTimeMillis() + requestTime;

        ServerRequest response;
        while (running) {
            long thisRequestTime = System.currentTimeMillis();
            try {
                response = new ServerRequest();
                response.setImageParams(viewHeight, viewWidth, cookie);
                if (app.sendRequest(response)) {
                    cookie = response.imageCookie;
                    // A credits value of -1 ends this loop and shows the credits screen.
                    if (response.credits == -1) {
                        app.showCredits();
                        return;
                    }
                    if (response.freeTextValue != null) addChatLine(response.freeTextValue);
                    if (response.online || fullscreen) {
                        synchronized(frames) {
                            // Delays until the poller's nextFrameTime so new frames arrive as the
                            // queue empties.
                            frameDelay = nextFrameTime - System.currentTimeMillis();
                            if (frameDelay > 0) {
                                try {
                                    frames.wait(frameDelay);
                                } catch (InterruptedException ex) {
                                    //ignore forced waking up
                                }
                            } else
                                frameDelay = 0;
                            // Debug text: w is the wait and p is the rest of the round trip.
                            timing = "w" + frameDelay + "p" + (System.currentTimeMillis() - thisRequestTime - frameDelay);
                            requestTime = (requestTime + (System.currentTimeMillis() - thisRequestTime - frameDelay)) / 2;
                            // At least 1200 ms per frame of the previous batch, e.g. 3 frames
                            // raise a 2000 ms estimate to 3600 and wait until nextRequestTime.
                            if (requestTime < frameCount * 1200) {
                                requestTime = frameCount * 1200;
                                frameDelay = nextRequestTime - System.currentTimeMillis();
                                if (frameDelay > 1) frames.wait(frameDelay);
                            }
                            nextRequestTime = requestTime + System.currentTimeMillis();
                            info = response.pendingText;

                            frameCount = 0;
                            for (int i = 0; i < response.binaryParts.size(); i++) {
                                byte[] bytes = (byte[]) response.binaryParts.elementAt(i);

                                // Empty parts are skipped; each image wakes the poller.
                                if (bytes.length > 0) {
                                    frameCount++;
                                    frames.addElement(bytes);
                                    frames.notifyAll();
                                }
                            }
                        }
                    } else {
                        // Offline ends both loops; the null frame makes paint() show the status
                        // text instead.
                        frame = null;
                        status = "Cam is offline";
                        running = false;
                        if (mode == 10) canvas.repaint();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    private void startChat()
    {
        chatSession = new ObfuscatedChatConnection(app);
        // The app's pending body is flushed before the chat connection is opened with the current
        // nickname and cam name.
        app.flushPendingBody();
        chatSession.connect(app.currentChatName(), cam.name, this);
    }

    /**
     * Each call starts the next thread before doing its own work, so one start() yields three
     * threads. canvas must already exist, since it is repainted before the request loop starts.
     */
    public final void run() {
        activeThreads++;
        try {
            if (firstRun) {
                firstRun = false;
                (new Thread(this)).start();
                canvas.repaint();
                Thread.sleep(200);
                requestLoop();
            } else if (needsSetup) {
                needsSetup = false;
                (new Thread(this)).start();
                if (!fullscreen) {
                    startChat();
                }
            } else {
                pollFrames();
            }
        } catch (Exception e) {
        }

        // The count drops under this object's lock, and notifyAll lets any waiter on this screen
        // see threads finishing.
        synchronized (this) {
            activeThreads--;
            notifyAll();
        }
    }

    public final void addChatLine(String msg) {
        // Drops lines starting with the user's own nickname and a colon, so own messages are not
        // shown twice.
        if (msg.startsWith(app.currentChatName() + ":")) return;
        chatLines.addElement(msg);
        if (mode == 10) canvas.repaint();
    }
    /**
     * Full-screen canvas that shows the current frame, chat lines and a bottom bar, and maps keys
     * to chat, menu, scrolling and view changes.
     */
    private final class CamCanvas extends BaseCanvas implements Runnable {

        private boolean sendPending;
        private long lastPaint;

        public CamCanvas() {

            sendPending = false;
            lastPaint = 0;
            // Sets the outer font and lineHeight used by drawChat and view 1 of updateLayout.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            lineHeight = font.getHeight();
        }


        /**
         * Prompts for a chat message; run on its own thread because the prompt blocks until Send
         * or Cancel.
         */
        public final void run() {
            String s = app.promptText("Chat:", null, 1024, TextField.ANY, "Send", "Cancel", this);
            if (s != null && chatSession != null) chatSession.sendMessage(s, 0);
        }


        public final void keyPressed(int keyCode) {
            super.keyPressed(keyCode);
            int oldscroll = scroll;
            int old = settings.getCameraView();
            // right soft key, select key or '#' opens the chat input
            if (((keyCode == -7) || (keyCode == -5) || (keyCode == KEY_POUND)) && (!fullscreen)) {
                // In window mode the chat form opens only once while sendPending is set; in
                // full-screen chat mode each press starts a new prompt thread.
                if (!sendPending && settings.isInWindow()) {
                    sendPending = true;
                    app.showChatForm();
                } else if (settings.isFullscreen()) {
                    (new Thread(this)).start();
                }
            } else if ((keyCode == -6) || (keyCode == KEY_STAR)) {
                // left soft key or '*' opens the menu
                app.showScreen(menuList);
            } else if (getGameAction(keyCode) == UP) {
                if (scroll > 0) scroll--;
            } else if (getGameAction(keyCode) == DOWN) {
                // Scroll stays between 0 and one less than the number of lines.
                if (scroll < chatLines.size() - 1) scroll++;
            } else if (keyCode == KEY_NUM1) {
                settings.setCameraView(0);
            } else if (keyCode == KEY_NUM4) {
                settings.setCameraView(1);
            } else if (keyCode == KEY_NUM5) {
                settings.setCameraView(2);
            } else if (keyCode == KEY_NUM7) {
                settings.setCameraView(3);
            } else if (keyCode == KEY_NUM0) {
                settings.setCameraView(4);
            } else if (keyCode == KEY_NUM3) {
                settings.setShowCredits(!settings.isShowCredits());
            }
            // Repaints only when the view or the scroll changed.
            if ((old != settings.getCameraView()) || (oldscroll != scroll)) {
                repaint();
            }
        }

        public final void paint(Graphics g) {
            // Recomputes the view size on every paint so a key-driven view change applies right
            // away.
            updateLayout();
            if (frame != null) {
                g.setColor(app.cellBackColor);
                g.fillRect(-1, -1, screenWidth + 1, screenHeight + 1);
                if (settings.getCameraView() != 4) g.drawImage(frame, g.getClipWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);

                g.setColor(app.cellColor);
                if (settings.isShowCredits()) g.drawString(app.paymentStatus, g.getClipWidth(), 0, Graphics.TOP | Graphics.RIGHT);

                if (settings.isShowDebugInfo()) {
                    // Debug line: frames decoded, milliseconds since the last paint, and the
                    // request timing text.
                    g.drawString(String.valueOf(frameCount) + "|" + String.valueOf(System.currentTimeMillis() - lastPaint) + "|" + String.valueOf(timing), 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(info, 0, 20, Graphics.TOP | Graphics.LEFT);
                }
                lastPaint = System.currentTimeMillis();
            } else {
                g.setColor(app.cellBackColor);
                g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
                g.setColor(app.cellNameColor);
                g.setFont(font);
                g.drawString(status, screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
            }
            drawChat(g);

            g.setColor(app.cellBackColor);
            // Clears a strip as tall as the menu image at the bottom, over any chat text, before
            // drawing the menu image.
            g.fillRect(0, screenHeight - app.loadImage("menu").getHeight() - 1, screenWidth + 1, screenHeight + 1);
            g.drawImage(app.loadImage("menu"), 0, screenHeight - app.loadImage("menu").getHeight(), Graphics.TOP | Graphics.LEFT);

            // The chat icon sits in the bottom right corner only when the chat items are offered.
            if (!fullscreen) g.drawImage(app.loadImage("chat"), screenWidth - app.loadImage("chat").getWidth(), screenHeight - app.loadImage("chat").getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }


}

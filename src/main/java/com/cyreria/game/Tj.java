/*
 * Runs a mobile camera-viewer app. The constructor reads application properties into static
 * settings, colors and feature flags, builds the shared request tag prefix, and opens the main
 * menu. Screens are switched through showScreen, which holds back any screen requested while a
 * server message form is up. Work that blocks, such as loadRemote and promptText, has to run off
 * the UI event thread: run() loads the camera list, and promptText waits until commandAction wakes
 * it. sendRequestTo is synchronized, so requests go out one at a time. Each request takes its spin
 * body from an outgoing byte queue, and the bytes that come back feed a response queue that
 * takeResponse blocks on.
 */
package com.cyreria.game;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BaseCanvas;
import unnamed.CamInfo;
import unnamed.CamListScreen;
import unnamed.CamScreen;
import unnamed.CreditsForm;
import unnamed.MainMenu;
import unnamed.PixelImage;
import unnamed.ProfileForm;
import unnamed.ServerRequest;
import unnamed.SettingsForm;
import unnamed.SmsForm;

public class Tj extends MIDlet implements Runnable, CommandListener
{
    // Shared empty profile instance
    private final CamInfo emptyProfile = new CamInfo("", "", "");

	private Display display;

    public CamListScreen camList;

    public CamScreen camScreen;

    public CamInfo   currentProfile = emptyProfile;

    /**
     * Stays null until the constructor reads it from the store. sendRequestTo sends "" while it is
     * null, and after a response it reads it back from the store when it was null or empty.
     */
    public String guid = null;

    public SettingsForm store;

	/**
	 * Non-null while a server message is on screen. showScreen then only records requested
	 * screens, and the OK command clears it again.
	 */
	public Form motdForm;
	public static String   appShortName   = "CamViewer";
	public static String   appLongName    = "CamViewer Mobile";
	public static String   appTermsUrl    = "www.terms.example";
	public static String   appWwwUrl      = "www.camviewer.example";
	public static String   appVendor      = "SampleVendor";
	public static String   supportEmail   = "support@camviewer.example";
	public static String   phoneAbout;
	public static String   phoneHelp;
	public static String   appVersion     = "1.6.0 (est.)";
	public static String   platformTag;

	public int selectBackColor;
	public int selectTextColor;
	public int cellBackColor;
	public int cellTextColor;
	public int cellNameColor;
	public int cellColor;


	/**
	 * Each of these six flags is 1 or 0, taken in order from the first six characters of the
	 * Components setting.
	 */
	public int archiveEnabled;
    public int favoritesEnabled;
    public int settingsEnabled;
    public int send2FriendEnabled;
    public int optionsEnabled;
    public int chatMethodEnabled;

	public static String   responseUrl     = "http://www.server.example/MOBILE/APPL/mobile_Response.asp";
	public static String   paymentUrl      = "http://www.server.example/MOBILE/APPL/mobile_Payment.asp";
	public static String   smsUrl          = "http://www.server.example/MOBILE/APPL/sms.asp";

	// Reads the application properties and sets up the MIDlet.
    public Tj()
    {
        // Must be set before the tag prefix below, which embeds it.
        platformTag = BaseCanvas.midpVersion;

        responseUrl       = BaseCanvas.identity(responseUrl);
        paymentUrl        = BaseCanvas.identity(paymentUrl);
        smsUrl            = BaseCanvas.identity(smsUrl);

        // getAppPropertyOr treats a missing property and the value "1.0.0" alike, so either keeps
        // the default.
        appShortName   = getAppPropertyOr("App-Short",       appShortName);
        appLongName    = getAppPropertyOr("App-Long",        appLongName);
        appTermsUrl    = getAppPropertyOr("App-Terms",       appTermsUrl);
        appWwwUrl      = getAppPropertyOr("App-WWW",         appWwwUrl);
        appVendor      = getAppPropertyOr("App-Vendor",      appVendor);
        supportEmail   = getAppPropertyOr("App-Support",     supportEmail);
        phoneAbout     = getAppPropertyOr("App-PhoneAbout", null);
        phoneHelp      = getAppPropertyOr("App-PhoneHelp",  null);

		// Read before the tag prefix is built, because the prefix embeds the version.
		appVersion     = getAppPropertyOr("MIDlet-Version",  appVersion);
        {

            // A missing or empty Bcode property falls back to "t2g".
            String bcode = getAppProperty("Bcode");
            if (bcode == null || "".equals(bcode)) bcode = "t2g";

            // The prefix is left open with a trailing space so later code can append attributes.
            // The session value is one random int drawn per construction from a clock-seeded
            // generator. Example shape: "<id version='1.6.0 (est.) X' bc='t2g' session='N'
            // lang='EN' platform='P' ".
            ServerRequest.tagPrefix = new StringBuffer(200)
                .append("<id version='")
                .append(appVersion)
                .append(" ")
                .append(platformTag)
                .append("' bc='")
                .append(bcode)
                .append("' session='")
                .append(String.valueOf(new Random(System.currentTimeMillis()).nextInt()))
                .append("' lang='EN' platform='")
                .append(System.getProperty("microedition.platform"))
                .append("' ")
                .toString();
        }

		// Colors are hex strings. The fallback "FF00" parses to 65280, and a property that is not
		// valid hex throws NumberFormatException out of the constructor.
		selectBackColor = readColor("SB","0");
		selectTextColor = readColor("ST","FF00");

		cellBackColor = readColor("CB","0");
		cellTextColor = readColor("CT","FF00");

		cellNameColor = readColor("CN","FFFFFF");
		cellColor = readColor("CC","998899");

		// Only six of the seven fallback flags are read. A Settings-Components property needs at
		// least six characters, or reading components[5] throws.
		boolean[] components = readSettings("Components","1111111");

		archiveEnabled = components[0] ? 1:0;
		favoritesEnabled = components[1] ? 1:0;
		settingsEnabled = components[2] ? 1:0;
		send2FriendEnabled = components[3] ? 1:0;
		optionsEnabled = components[4] ? 1:0;
		chatMethodEnabled = components[5] ? 1:0;

        // The store must exist before getGuid and showMainMenu, and the display before any screen
        // is shown.
        store = new SettingsForm(this);
        display = Display.getDisplay(this);

        guid = store.getGuid();

        // Comes last because closeCamera, called by showMainMenu, uses the store, the display and
        // the app name.
        showMainMenu();
    }

	// Reads a hex color from config with fallback
	private int readColor(String key, String fallback)
	{
		String val = getAppProperty("Color-" + key);
		if (val != null) fallback = val;
		// Example: with Color-CB set to "FF", readColor("CB","0") returns 255. With the property
		// missing it returns 0.
		return Integer.parseInt(fallback, 16);
	}

	public final boolean[] readSettings(String key, String fallback)
	{
		String val = getAppProperty("Settings-" + key);
		if (val != null) fallback = val;
		// Only the character '1' gives true, so "1021" yields true, false, false, true. An empty
		// string yields an empty array.
		boolean[] flags = new boolean[fallback.length()];
		for (int i=0;i<fallback.length();i++)
		{
			flags[i] = false;
			if (fallback.charAt(i) == '1') flags[i] = true;
		}
		return flags;
	}

	// Shows an alert, followed by the given screen
	public final void showAlert(Alert al, Displayable rs)
	{
        display.setCurrent(al, rs);
    }

    /**
     * There are three cases. With nothing on screen yet, d is shown. With no message form up, d is
     * shown. Otherwise d is only stored in previousScreen, and OK on the message form displays it.
     * Passing the message form itself does nothing.
     */
    public final void showScreen(Displayable d)
    {
        if (display.getCurrent() == null)
        {
            // nothing shown yet: show it directly
            display.setCurrent(d);
            return;
        }

        if (motdForm == null)
        {
            // No Motd? just show the screen!
            display.setCurrent(d);
            return;
        }

        if (d != motdForm)
        {
            previousScreen = d;
            // will show only after the Motd is acknowledged
        }
    }

	private Displayable previousScreen;

	/**
	 * Gives the screen that should come back after an interruption: the current screen, or the
	 * screen waiting behind the message form while that form is showing.
	 */
	public final Displayable getReturnScreen()
	{
		if (display.getCurrent() != motdForm) return display.getCurrent();
		return previousScreen;
	}
    /**
     * Does nothing while a camera screen exists. With an empty nickname it alerts and then shows
     * the settings form with this class as listener, so the form's save command reaches
     * commandAction and calls openCamera again.
     */
    public final void openCamera()
    {
        if (camScreen != null) return;
        if (store.getNickname().equals(""))
        {
            Alert al = new Alert(null,
                                            "Set a nickname first!",
                                            null,
                                            AlertType.INFO);
            store.setCommandListener(this);
            showAlert(al, store);
            return;
        }
        camScreen = new CamScreen(this);
        showScreen(camScreen.createScreen(10));
        // The list is dropped once the camera screen replaces it, so a later load fetches or
        // reuses a fresh list.
        camList = null;
        camScreen.start();
    }

    public final void showProfile()
    {
        if (currentProfile == null)
        {
            return;
        }
        showScreen(new ProfileForm(this));
        camList = null;
    }

	private List paymentList;

	private Vector paymentItems;

	/**
	 * items alternate country code and label: even indexes hold codes, odd indexes hold labels.
	 * Example: [A, Alpha, B, Beta] lists Alpha and Beta, and choosing row 1 selects element 2,
	 * "B".
	 */
	public final void showPaymentList(Vector items)
	{
		paymentItems = items;

		paymentList = new List("My payment:", List.IMPLICIT);
		for (int i=1;i<items.size();i+=2)
		{
			paymentList.append((String)items.elementAt(i), null);
		}

		paymentList.addCommand(List.SELECT_COMMAND);
		paymentList.setCommandListener(this);

		// Recorded before the list is shown, so commandAction can return to the screen that was
		// active.
		previousScreen = getReturnScreen();
		showScreen(paymentList);
	}

    public final void showChatForm()
    {
        // Both screen helpers need camScreen set by openCamera. While it is null they throw
        // NullPointerException.
        showScreen(camScreen.createScreen(1));
    }

    public final void showCameraView()
    {
        showScreen(camScreen.createScreen(10));
    }

	// Loads a PNG resource once and caches it; null if it cannot be loaded
	public final Image loadImage(String key)
	{
		// Only successful loads are cached, so a missing resource is retried on each call. Key
		// "logo" loads "/logo.png".
		Image img = (Image) imageCache.get(key);
		if (img == null)
		{
			try {
				img = Image.createImage("/"+key+".png");
				imageCache.put(key, img);
			} catch (IOException e) {}
		}
		return img;
	}
	private Hashtable imageCache = new Hashtable();

	// -----------------------------------------------------------------------

	// Shows a text box and blocks until one of its commands is chosen.

	private TextBox inputBox;
	private Command leftCommand, rightCommand, saveCommand;

	private String lastTextValue="";

	/**
	 * Blocks the calling thread until commandAction notifies the box, so the caller must not be
	 * the UI event thread. A null contents value reuses the last saved text. The result is the
	 * typed text, or null for cancel, for save, and for an empty OK.
	 */
	public final String promptText(String title,
                                   String contents,
                                   int limit,
                                   int constraints,
                                   String leftTitle,
                                   String rightTitle,
                                   Displayable returnFormOverride
                                   )
	{
		{
			Displayable returnScreen = returnFormOverride;
			// Without an override, the screen active before the prompt is restored afterwards.
			if (returnScreen==null) returnScreen = getReturnScreen();

			// recall last edited value
			if (contents == null) contents = lastTextValue;

			inputBox = new TextBox(title, contents, limit, constraints);
			inputBox.setCommandListener(this);
			leftCommand  = new Command(leftTitle,  Command.OK, 0);
			rightCommand = new Command(rightTitle, Command.CANCEL, 0);
			saveCommand = new Command("Save", Command.OK, 0);
			inputBox.addCommand(leftCommand);
			inputBox.addCommand(rightCommand);
			inputBox.addCommand(saveCommand);
			showScreen(inputBox);

			synchronized(inputBox)
			{
				try { inputBox.wait(); }
				catch (InterruptedException ie) {}
			}

			// Runs once commandAction has set textResult and released the wait.
			showScreen(returnScreen);
			inputBox = null;
			return textResult;
		}
	}

	private String textResult = null;

	/**
	 * Handles the text prompt, then the payment list. Every command also goes through the
	 * settings-save check and the message OK check below.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		// The passing of the input value
		if (displayable == inputBox)
		{
			if (command == leftCommand ||
			command == rightCommand ||
			command == saveCommand)
			{
				// Example outcomes: OK with "hi" returns "hi" and forgets saved text. Save with
				// "hi" returns null and prefills "hi" next time. Cancel returns null.
				textResult = inputBox.getString();

				if (command == rightCommand) textResult = null; // cancel

				// keep the typed value for the next prompt
				if (command == saveCommand)
				{
					lastTextValue = textResult;
					textResult = null;  // save the value, but do release monitor
				}

				// clear the remembered value
				if (command == leftCommand)
				{
					lastTextValue = "";
					if ("".equals(textResult)) textResult = null; // delete
				}

				// Notify waiting thread
				synchronized(inputBox)
					{inputBox.notifyAll(); }
			}
		}
		else
		if (
			(command == List.SELECT_COMMAND) &&
			(displayable == paymentList)
		)
		{
			// The selected row index times two gives the country code for that label.
			String item = (String)paymentItems.elementAt(paymentList.getSelectedIndex() * 2);
			// A new code is saved, then the previous screen is restored and either the credits
			// form reconnects or the main menu is rebuilt. An unchanged code only restores the
			// previous screen.
			if (!item.equals(store.countryCode))
			{
				store.countryCode = item;
				store.saveSettings();
				display.setCurrent(previousScreen);
				if (previousScreen instanceof CreditsForm)
				{
				 ((CreditsForm)previousScreen).connect(false);
				}
				else
				{
					showMainMenu();
				}
			}
			else
			{
				display.setCurrent(previousScreen);
			}
		}



		// This is the settings form's save command, registered by openCamera after the nickname
		// alert, so saving retries opening the camera.
		if (command == store.saveCommand)
		{
			openCamera();
			return;
		}

		// OK on the message form clears it, so showScreen shows screens directly again, and the
		// screen deferred behind it comes back.
		if (command == okCommand)
		{
			motdForm = null;
			display.setCurrent(previousScreen);
		}
	}

    /**
     * Stops any camera and drops the cached list before the menu is created, so the next load
     * fetches from the server.
     */
    public final void showMainMenu()
    {
        closeCamera();
        savedCamList = null;

        new MainMenu(this);
    }
	public int screenHeight;
	public int screenWidth;

	public final void showCredits()
	{
		closeCamera();
        showScreen(new CreditsForm(this));
    }

	public final void showSend2Friend()
	{
	 	closeCamera();
		showScreen(new SmsForm(this));
	}

	public boolean favoritesMode = false;

	public static boolean archiveMode = false;

    public final void runInBackground()
    {
        new Thread(this).start();
    }

    /**
     * Both modes are set before the loading thread starts, so loadRemote sees them. archiveMode is
     * static and so is shared across instances.
     */
    public final void startWithFlags(boolean favorites,
                                            boolean archive)
    {
        favoritesMode = favorites;
        archiveMode = archive;
        new Thread(this).start();
    }

	private CamListScreen savedCamList;

    /**
     * Keeps the current list only when the store allows caching. loadRemote uses it once, and
     * showMainMenu discards it.
     */
    public final void cacheCamList()
    {
        if (store.isCacheCamList())
        {
            savedCamList = camList;
        }
    }

	/**
	 * Shows a fresh log form that loadRemote writes progress into. If stop throws, the error text
	 * goes to that form and camScreen keeps its value.
	 */
	private void closeCamera()
    {
        currentProfile = emptyProfile;
        store.setNicknameVisible(true);

        logForm = new Form(appShortName);
        showScreen(logForm);

        if (camScreen != null)
        {
            try
            {
				logForm.append("Closing cam...\n");
                camScreen.stop();
				camScreen = null;
				System.gc();
            }
            catch (Exception e)
            {
                logForm.append(e.toString());
            }
        }
    }

    /**
     * Deletes from the last item backwards until the form is empty.
     */
    public static void clearForm(Form f)
    {
        while (f.size() > 0) f.delete(f.size()-1);
    }

	/**
	 * Holds the credit count as text, "FREE" when it matches the previous count and there was no
	 * input, or "0" when the count is -1.
	 */
	public String paymentStatus = "unknown";

    /**
     * Any exception while building or populating the list is shown as an error alert in place of
     * the list.
     */
    private void loadRemote()
    {
        try
        {
            closeCamera();

            // Reuses the cached camera list when cacheCamList stored one, and otherwise
            // fetches the list. The cache is used at most once.
            if (savedCamList == null)
            {

				logForm.append("Contacting server...\n");

				camList = new CamListScreen(this);

                logForm.append("Cams loaded");

                camList.populate();
            }
            else camList = savedCamList;

            savedCamList = null;
            showScreen(camList);
        }
        catch (Exception e)
        {
            Alert al = new Alert("Error",
                                            "details: \n" + e.toString(),
                                            null,
                                            AlertType.ERROR);

            showScreen(al);
        }
    }

    // Chat name of the last request that was not an image push

    private String lastChatName = null;

    /**
     * Falls back to the stored nickname until some non-image request has sent a non-empty name.
     */
    public final String currentChatName() {
        return lastChatName == null ? store.getNickname() : lastChatName;
    }

    // Sends the request to the response URL.
    public final boolean sendRequest(ServerRequest sr)
    {
        return sendRequestTo(sr, responseUrl);
    }

    private String reusableBody = null;
    private String lastPaymentStatus;
    /**
     * Returns false when any step throws and true otherwise. The finally block runs in both cases,
     * so the log and reuse state are always updated.
     */
    public final synchronized boolean sendRequestTo(ServerRequest sr, String url)
    {
        byte[] sentClosing = null;
        try
        {
            sr.midlet = this;

            sr.log += "|Con:sp:";

            if (guid == null)
            {
                sr.guid = "";
            }
            else
            {
                sr.guid = guid;
            }

            Thread.sleep(5);

            // Chooses the spin body in this order: a pending closing body from flushPendingBody,
            // then the suffix kept from a previous request that got no spin data back, then a
            // fresh body flushed from the outgoing queue.
            if (sr.spinEnabled)
            {
                sr.log += "spin:";
                synchronized (outgoingQueue)
                {
                    if (closingBytes != null)
                    {
                        sr.setSpinData(closingBytes);
                        sentClosing = closingBytes;
                        reusableBody = null;
                        sr.log += "close:";
                    }
                    else
                    {
                        if (reusableBody != null)
                        {
                            sr.imageSuffix = reusableBody;
                            sr.log += "reuse:";
                        }
                        else
                        {
                            sr.log += "const:";
                            sr.setSpinData(flushOutgoing());
                            sr.log += "!:";
                        }
                    }
                }
            }

            sr.log += "req:";

            // Packs diagnostics into one string: the store flag, success and error counts, JPEG
            // support, the previous request's log, this request's log so far, and the store's GUID
            // log.
            sr.checkNick = "f:" + store.noSavedSettings +
                           " s:" + Integer.toString(ServerRequest.successCount) +
                           " f:" + Integer.toString(ServerRequest.errorCount) +
                           " jp: " + String.valueOf(jpegSupported) +
                           " previous[" + previousLog +
                           " ]" +
                           " current[" + sr.log + "]" +
                           " guid[" + store.debugLog + "]";

            {

                String nick = store.getNickname();

                // Requests with imageValue "1" reuse the last chat name. All other requests send
                // the nickname, and only those requests update lastChatName after sending.
                if ("1".equals(sr.imageValue))
                {
                    sr.chatName = currentChatName();
                }
                else
                {
                    sr.chatName = nick;
                }

                sr.sendRequest(url);

                if ((!"1".equals(sr.imageValue)) &&
                sr.chatName != null &&
                !sr.chatName.equals(""))
                {
                    lastChatName = sr.chatName;
                }

            }

            sr.log += "made:";

            if (sr.hasMotd)
            {
                sr.log += "MOTD:";

                // The screen behind the MOTD is recorded before the new MOTD replaces it, so
                // pressing OK on the MOTD returns to that screen, also past an earlier MOTD.
                previousScreen = getReturnScreen();

                motdForm = new Form("");
                // An empty image array means the message has no picture.
                if (sr.motdImage.length > 0)
                {
                    motdForm.append(new ImageItem(null, decodeImage(sr.motdImage), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
                }
                motdForm.append(sr.motdText);
                if (sr.motdLink.length() > 0)
                {
                    // The link field's maximum size equals the link's length, which fits the text
                    // exactly.
                    motdForm.append(new TextField(null, sr.motdLink, sr.motdLink.length(), TextField.URL));
                }

                motdForm.setCommandListener(this);
                motdForm.addCommand(okCommand);

                display.setCurrent(motdForm);
            }

            // Only when no GUID was known is the one in the response saved. It is then read back
            // from the store after a 200 ms pause, and an empty read-back is noted in the debug
            // log.
            if (guid == null || "".equals(guid))
            {
                sr.log += ".. Process GUID! ..";

                store.debugLog = "GUID empty. ";

                if (sr.guid != null && !sr.guid.equals(""))
                {
                    store.debugLog += "Incoming GUID: " + sr.guid + " . ";
                    store.saveGuid(sr.guid);
                }
                else
                {
                    store.debugLog += " Incoming GUID not found. ";
                }

                guid = null;
                Thread.sleep(200);

                guid = store.getGuid();
                store.debugLog += "post GUID: " + guid + " . ";

                if (guid == null || guid.equals(""))
                {
                    store.debugLog += " Guid error detected! ";
                }
            }

            sr.log += "cr:";

            // Example: credits 5 after a previous 5 with no input gives "FREE". A first -1 gives
            // "0" and records "-1", and a second -1 with no input gives "FREE".
            paymentStatus = String.valueOf(sr.credits);

            // Same credits as last time and no input: report as free
            if (paymentStatus.equals(lastPaymentStatus) && !sr.hasInput) {
                paymentStatus = "FREE";
            } else {
                lastPaymentStatus = paymentStatus;
                if (sr.credits == -1)
                {
                    paymentStatus = "0";
                }
            }


            if (sr.spinEnabled)
            {
                sr.log += "sp:";

                if (sr.spinData != null)
                {
                    synchronized (responseQueue)
                    {
                        sr.log += "whspn:";
                        reusableBody = null;
                        char c = ' ';
                        int i = 0;
                        StringBuffer buf = new StringBuffer();
                        // The header runs up to and including the first comma, and its last
                        // character becomes ';'. Example: "12,ABCDEF" gives header "12;" of length
                        // 3. Empty data gives "0;", and data without a comma makes the whole array
                        // the header.
                        while (c != ',' && i < sr.spinData.length)
                        {
                            buf.append(c = (char) sr.spinData[i++]);
                        }
                        if (buf.length() == 0) buf.append("0;");
                        buf.setCharAt(buf.length()-1, ';');

                        int headerLength = buf.length();

                        // If a closing body went out with this request, the pending bytes are used
                        // up here and the next header falls back to "0;". A closing body made while
                        // this request was in flight stays pending for the next one.
                        if (sentClosing != null)
                        {
                            synchronized (outgoingQueue)
                            {
                                closingBytes = null;
                            }
                            buf.delete(0, buf.length());
                            buf.append("0;");
                        }

                        // Unless a closing body was sent, the next outgoing header repeats the
                        // received one, for example "12;;INLINE,".
                        buf.append(";INLINE,");

                        requestHeader = buf.toString();

                        // The body skips the header and excludes the final byte: from "12,ABCDEF"
                        // the queued body is "ABCDE". With no comma or empty data, the length is
                        // negative and nothing is queued.
                        int bodyLength = sr.spinData.length - headerLength - 1;
                        if (sr.spinData.length > 0 && bodyLength > 0)
                        {
                            byte[] body = new byte[bodyLength];
                            System.arraycopy(sr.spinData, headerLength, body, 0, bodyLength);
                            responseQueue.addElement(body);
                            // Wakes any thread blocked in takeResponse.
                            responseQueue.notifyAll();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            sr.log += "Error: " + e.toString() + " . ";
            return false;
        }
        finally
        {
            // No spin data came back: keep the suffix for reuse
            if (sr.spinEnabled && sr.spinData == null)
            {
                sr.log += "spnnull:";
                reusableBody = sr.imageSuffix;
            }
            sr.log += "CC| ";
            // Kept for the next request's checkNick diagnostics.
            previousLog = "PREVIOUS: " + sr.log;
        }
        return true;
    }

    private String previousLog = "f|";
    /**
     * Placed in front of each flushed outgoing body. Each spin response replaces it, and
     * flushPendingBody resets it.
     */
    private String requestHeader = "0;;INLINE,";
    /**
     * Built by flushPendingBody, sent by the next spin request, and cleared once that request's
     * response has been handled.
     */
    private byte[] closingBytes = null;

    /**
     * Filled with response bodies by sendRequestTo and drained by takeResponse. pushEndMarker puts
     * a null at its front.
     */
    private Vector responseQueue = new Vector();
    private Vector outgoingQueue = new Vector();

    /**
     * The caller holds the outgoingQueue lock. Output is the header followed by the queued chunks
     * in order. Example: a 10-byte header plus chunks of 3 and 4 bytes gives a 17-byte array. The
     * queue is emptied and its length count reset.
     */
    private byte[] flushOutgoing()
    {
        byte[] body = new byte[outgoingLength + requestHeader.length()];
        outgoingQueue.insertElementAt(requestHeader.getBytes(), 0);
        int d = 0;
        byte[] spn;
        // Runs once per element, counting the inserted header, and always takes index 0, so chunks
        // keep their queue order.
        for (int i=outgoingQueue.size()-1;i>=0;i--)
        {
            spn = (byte[]) outgoingQueue.elementAt(0);
            System.arraycopy(spn, 0, body, d, spn.length);
            d += spn.length;
            outgoingQueue.removeElementAt(0);
        }

        outgoingLength = 0;
        return body;
    }

    /**
     * Builds the closing body only when none is pending, so queued bytes are not merged into a
     * body already waiting. The header reset happens outside the lock.
     */
    public final void flushPendingBody()
    {
        synchronized (outgoingQueue)
        {
            if (closingBytes== null)
            {
                closingBytes = flushOutgoing();
            }
        }
        requestHeader = "0;;INLINE,";
    }

    /**
     * outgoingLength tracks the total queued bytes, so flushOutgoing can size its array in one
     * step.
     */
    public final void queueOutgoing(byte[] bytes)
    {
        synchronized (outgoingQueue)
        {
            outgoingQueue.addElement(bytes);
            outgoingLength += bytes.length;
        }
    }
    public int outgoingLength = 0;

    /**
     * Blocks until an element is present. It returns null when the end marker from pushEndMarker
     * is reached.
     */
    public final byte[] takeResponse()
    {
        byte[] body;
        synchronized (responseQueue)
        {
            while (responseQueue.size() < 1)
            {
                try
                {
                    responseQueue.wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
            body = (byte[]) responseQueue.firstElement();
            responseQueue.removeElementAt(0);
        }
        return body;
    }

    public final void pushEndMarker()
    {
        synchronized (responseQueue)
        {
            // Inserted at the front, so the marker is taken before any bodies still queued.
            responseQueue.insertElementAt(null, 0);
            responseQueue.notifyAll();
        }
    }

    public boolean jpegSupported = false;

    private boolean imageProbeDone = false;

    /**
     * The first call loads "/dot.jpg" once. A width above 1 means JPEG decoding is used, otherwise
     * PixelImage decodes the bytes. Any failure returns a blank 1x1 image instead of throwing.
     */
    public final Image decodeImage(byte[] bytes)
    {
        if (!imageProbeDone)
        {
            try
            {
                imageProbeDone = true;
                Image probe = Image.createImage("/dot.jpg");
                if (probe.getWidth() > 1) jpegSupported = true;
            }
            catch (Exception e)
            {
            }
        }
        try
        {
            if (jpegSupported)
            {
                return Image.createImage(bytes, 0, bytes.length);
            }
            else
            {
                PixelImage pixels = new PixelImage(bytes);
                pixels.decode();
                return PixelImage.getImage();
            }
        }
        catch (Exception e)
        {
            return Image.createImage(1, 1);
        }
    }

    public boolean splashPending = true;

	/**
	 * Thread entry for runInBackground and startWithFlags. It loads the camera list off the UI
	 * thread.
	 */
	public final void run()
	{
        loadRemote();
    }

    /**
     * Stops an open camera. Other state is left to the platform.
     */
    public final void destroyApp(boolean b) throws MIDletStateChangeException
    {
        if (camScreen != null)
        {
            camScreen.stop();
        }
    }

    private Form logForm;

    public final void startApp() throws MIDletStateChangeException
    {
    }

    public final void pauseApp()
    {
    }

    /**
     * Added to every message form and matched in commandAction to dismiss it.
     */
    private Command okCommand = new Command("OK", Command.STOP, 0);

	private String getAppPropertyOr(String key, String fallback)
	{
		String p = getAppProperty(key);
		// Example: with MIDlet-Version set to "1.0.0", appVersion keeps "1.6.0 (est.)".
		if (p == null || p.equals("1.0.0")) p = fallback;
		return p;
	}

}

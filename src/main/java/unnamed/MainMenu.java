/*
 * Builds the application's main menu and routes each selection to the midlet, which it reaches
 * through the shared Tj fields and calls. The constructor fills the Help and About texts and
 * appends only the enabled items, then either shows the menu at once or starts a thread whose run
 * shows a splash image first. The splash canvas records the screen size that other screens read
 * later. commandAction works out which item was chosen from the same enabled flags, so the append
 * order and the index walk must stay in step.
 */
package unnamed;

import com.cyreria.game.Tj;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final public class MainMenu extends List implements CommandListener, Runnable {

	private Tj midlet;

	/**
	 * Built once in the constructor and shown by the Help item; the phone line is added only when
	 * Tj.phoneHelp is set.
	 */
	public String welcomeText;

	public String aboutText;

	public String contactText;

	public MainMenu(Tj midlet) {
		super("Welcome!", Choice.IMPLICIT);
		this.midlet = midlet;

		welcomeText = "This program needs a data connection in order to " +
		              "function. Make sure a data connection is configured " +
		              "for your phone, like WAP, GPRS or UMTS. Watching a live " +
		              "cam will use aprox. 1 Mb per 10 minutes (more with a " +
		              "faster connection). " +
		              "Please call your telecom operator for the right internet settings " +
		              "and data costs per Mb. " +
		              "For other questions please send an e-mail to " +
		              Tj.supportEmail;

		if (Tj.phoneHelp != null) {
			welcomeText += " or call on weekdays during CET office hours " +
			               Tj.phoneHelp;
		}
		welcomeText += "\nYou can also visit our website on " +
		               Tj.appWwwUrl;

		// The About form shows this text, then a jpeg marker, then contactText.
		aboutText = "By using " +
		            Tj.appLongName +
		            ", you agree with the terms and conditions stated on our " +
		            "website " +
		            Tj.appTermsUrl +
		            "\n\nVendor: " +
		            Tj.appVendor +
		            "\nVersion: " +
		            Tj.appVersion +
		            " " +
		            Tj.platformTag;

		contactText = "\n\nContact information:";
		if (Tj.phoneAbout != null) {
			contactText += "\nPhone:" + Tj.phoneAbout;
		}

		contactText += "\nEmail: " + Tj.supportEmail +
		               "\nWeb: " + Tj.appWwwUrl +
		               "\n\nThe provider of " +
		               Tj.appLongName +
		               " is not responsible for damages of any kind caused by " +
		               "this software.";

		// register menu items
		append("Live Cams", midlet.loadImage("camlist"));
		// Optional items go in only when their flag is above zero, so later items move up;
		// commandAction rebuilds these positions by adding the flag values.
		if (midlet.archiveEnabled > 0) {
			append("FreeArchive", midlet.loadImage("arch"));
		}
		if (midlet.favoritesEnabled > 0) {
			append("Favorites", midlet.loadImage("favorite"));
		}
		if (midlet.settingsEnabled > 0) {
			append("Settings", midlet.loadImage("settings"));
		}
		append("Credits", midlet.loadImage("credits"));
		if (midlet.send2FriendEnabled > 0) {
			append("Send2Friend", midlet.loadImage("friend"));
		}
		append("Exit", midlet.loadImage("quit"));
		append("Help", midlet.loadImage("help"));
		append("About", midlet.loadImage("online"));

		addCommand(List.SELECT_COMMAND);

		// While the splash is pending, its thread shows the menu later. Otherwise the menu is shown
		// at once.
		if (midlet.splashPending) {
			// The thread runs run(), which shows the splash and then the menu.
			new Thread(this).start();
		}
		else {
			showMenu();
		}
	}

	public final void showMenu() {
		// Clearing splashPending stops the timed check at the end of run from showing the menu again
		// after a key press.
		midlet.splashPending = false;
		midlet.showScreen(this);
		setCommandListener(this);
	}


	/**
	 * Loads the splash image from the resources and shows the splash screen.
	 */
	final public void run() {
		try {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();

			int c;
			// The whole splash file is read into memory here, but it is decoded only inside the
			// canvas's paint.
			InputStream is = this.getClass().getResourceAsStream("/splash.jpg");

			while ((c = is.read()) != -1) {
				stream.write(c);
			}

			is.close();

			Thread.sleep(80);
			// The canvas is shown after a short pause, and any key press on it calls showMenu.
			midlet.showScreen(new BaseCanvas() {
				public Image image = null;
				private boolean firstFrame = true;
				private boolean decoded = false;

				final public void paint(Graphics g) {
					// Records the screen size, later used for centring and for ProfileForm image sizes.
					midlet.screenHeight = g.getClipHeight();
					midlet.screenWidth = g.getClipWidth();

					// make clean
					g.setColor(midlet.selectBackColor);
					g.fillRect(-1, -1, 250, 600);

					// The first paint only draws "Loading..." and asks for a repaint. The second
					// paint decodes the image, so the text is on screen while decoding. Once
					// decoded, every paint draws the text again, puts the image over it and asks
					// for another repaint.
					if (firstFrame || decoded) {
						g.setColor(midlet.selectTextColor);
						String text = "Loading...";
						g.drawString(text,
						             midlet.screenWidth / 2 - g.getFont().stringWidth(text) / 2,
						             midlet.screenHeight / 2,
						             Graphics.TOP | Graphics.LEFT);

						firstFrame = false;
						repaint();
					}
					else if (!decoded) {
						decoded = true;
						image = midlet.decodeImage(stream.toByteArray());
					}

					if (image != null) {
						g.drawImage(image, midlet.screenWidth / 2,
						            midlet.screenHeight / 2,
						            Graphics.VCENTER | Graphics.HCENTER);
					}
					g.setColor(0);
					// A 176x144 clip is recorded as 208 pixels high.
					if (midlet.screenWidth == 176 && midlet.screenHeight == 144) {
						midlet.screenHeight = 208;
					}
					// Orientation 0 is set when the store asks for landscape but the recorded
					// screen is not wider than it is tall.
					if (midlet.store.landscape &&
					    midlet.screenHeight >= midlet.screenWidth) {
						midlet.store.setOrientation(0);
					}
				}

				final public void keyPressed(int keyCode) {
					showMenu();
				}

			});
			// After 5 seconds the menu appears unless a key press has already shown it.
			Thread.sleep(5000);

			// if no key was pressed during the splash screen,
			// the menu is displayed now
			if (midlet.splashPending) {
				showMenu();
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Handles the click of a menu option.
	 *
	 * @param c
	 *            the command
	 * @param d
	 *            the current screen
	 */
	final public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			int i = 0;
			// i walks through the items, adding each flag's value. With archive and favorites at 1
			// and settings at 0, picking index 3 fails at 1 and 2, settings adds 0, then ++i
			// reaches 3 and gives Credits.
			int j = getSelectedIndex();
			if (j == i) {
				midlet.startWithFlags(false, false);
			}
			else if (j == (i += midlet.archiveEnabled) && midlet.archiveEnabled > 0) {
				midlet.startWithFlags(false, true);
			}
			else if (j == (i += midlet.favoritesEnabled) && midlet.favoritesEnabled > 0) {
				midlet.startWithFlags(true, false);
			}
			else if (j == (i += midlet.settingsEnabled) && midlet.settingsEnabled > 0) {
				midlet.store.setCommandListener(this);
				midlet.showScreen(midlet.store);
			}
			else if (j == (++i)) {
				midlet.showCredits();
			}
			else if (j == (i += midlet.send2FriendEnabled) && midlet.send2FriendEnabled > 0) {
				midlet.showSend2Friend();
			}
			else if (j == (++i))
				midlet.notifyDestroyed();
			else if (j == (++i)) {
				Form helpForm = new Form("Help");
				helpForm.setCommandListener(this);
				helpForm.addCommand(new Command("Back", Command.STOP, 1));
				helpForm.append(welcomeText);
				midlet.showScreen(helpForm);
			}
			else if (j == (++i)) {
				Form aboutForm = new Form("About");
				aboutForm.setCommandListener(this);
				aboutForm.addCommand(new Command("Back", Command.STOP, 1));
				// The marker added to the About text depends on jpegSupported.
				String imp = "sj";
				// The About text gets "nj" when JPEG is supported and "sj" otherwise.
				if (midlet.jpegSupported) {
					imp = "nj";
				}
				aboutForm.append(aboutText + " " + imp + "\n" + contactText);
				midlet.showScreen(aboutForm);
			}
		}
		else if (d != this) {
			midlet.showScreen(this);
		}
	}
}

package unnamed;

import com.cyreria.game.Tj;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Shows the selected cam's profile: its preview image and info lines, and Zoom for the full-size
 * image. run is used twice, as its comment explains.
 */
final public class ProfileForm extends Form implements Runnable, CommandListener {
	private Tj midlet;
	private CamInfo info;
	public Command camCommand = new Command("Cam", Command.OK, 2);
	public Command camListCommand = new Command("Cam list", Command.STOP, 3);
	public Command zoomCommand = new Command("Zoom", Command.STOP, 1);
	private Image image;
	private Image fullImage;
	private Vector lines;
	private byte[] imageData = null;
	private Object lock = new Object();

	public ProfileForm(Tj midlet) {
		super("Profile:");
		this.midlet = midlet;
		this.info = midlet.currentProfile;

		// run this part in the background, so the display does not freeze
		new Thread(this).start();

		append("loading profile of " + info.name);
		addCommand(camListCommand);
		addCommand(camCommand);
		setCommandListener(this);
	}

	/**
	 * Runs twice. The first pass (imageData null) fetches the profile. The second pass decodes the
	 * full-size bytes and wakes the zoom handler.
	 */
	final public void run() {
		ServerRequest req;

		// second pass: decode the full-size image for the zoom view
		if (imageData != null) {
			fullImage = midlet.decodeImage(imageData);
			// Waking under the lock releases commandAction, which waits while fullImage is null.
			synchronized (lock) {
				lock.notifyAll();
			}
			return;
		}
		else {
			req= new ServerRequest();

			try {
				// request a profile image sized to the screen,
				// keeping the same 4:3 ratio for all resolutions
				if (midlet.screenHeight > (midlet.screenWidth * 240) / 320) {
					req.setProfileSize(midlet.screenWidth / 2,
					                   ((midlet.screenWidth / 2) * 240) / 320,
					                   midlet.screenWidth,
					                   (midlet.screenWidth * 240) / 320);
				}
				else {
					// Otherwise the height limits the size. For example, height 240 gives 320x240
					// full and 160x120 preview.
					req.setProfileSize(((midlet.screenHeight / 2) * 320) / 240,
					                   midlet.screenHeight / 2,
					                   (midlet.screenHeight * 320) / 240,
					                   midlet.screenHeight);
				}

				if (midlet.sendRequest(req)) {
					image = midlet.decodeImage((byte[])req.binaryParts.elementAt(0));
					// Part 0 is the preview and part 1 is the full-size data. imageData must be
					// set before the thread starts so that the second run takes the decode branch.
					imageData = (byte[])req.binaryParts.elementAt(1);

					// decode the full-size image in a separate background pass
					new Thread(this).start();

					lines = req.items;
					showLoaded();
				}
				else {
					append("Error while requesting profile");
				}
			}
			catch (Exception e) {
				append("Error while requesting profile");
			}
		}
	}

	/**
	 * Replaces the loading text with the profile image and the
	 * profile information lines.
	 */
	private void showLoaded() {
		try {
			// Removes the "loading profile" item that the constructor appended at index 0.
			delete(0);
			addCommand(zoomCommand);
			// append the profile information
			append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_AFTER, ""));
			for (int i = 0; i < lines.size(); i++) {
				append((String)lines.elementAt(i) + "\n");
			}
		}
		catch (Exception e) {
			// ignore all exceptions here
		}
	}

	final public void commandAction(Command c, Displayable d) {
		if (c ==  camListCommand) {
			midlet.runInBackground();
		}
		else if (c ==  camCommand) {
			midlet.openCamera();
		}
		else if (c == zoomCommand) {
            synchronized (lock) {
                // The loop re-checks after every wakeup. Zoom blocks until the second pass has
                // decoded the image.
                while (fullImage == null) {
                    try {
                        lock.wait(); // wait until the full-size image is decoded
                    }
                    catch (InterruptedException ie) {}
                }
            }
            midlet.showScreen(new BaseCanvas() {
                final public void paint(Graphics g) {
                    g.setColor(0);
                    // The fill reaches one pixel past each screen edge.
                    g.fillRect(-1, -1, midlet.screenWidth + 1, midlet.screenHeight + 1);
                    g.drawImage(fullImage, midlet.screenWidth / 2, midlet.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                final public void keyPressed(int keyCode) {
                    midlet.showScreen(ProfileForm.this);
                }
            });
		}
	}
}

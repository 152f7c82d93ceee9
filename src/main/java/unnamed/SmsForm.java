/*
 * Lets the user send a free SMS through the server. The form collects the user's own number and a
 * friend's number. Send shows a waiting screen and starts a thread that runs run, and Back returns
 * to the main menu. run checks both numbers, passes them to a ServerRequest sent to the SMS URL,
 * and returns to the main menu, or shows an error alert over this form.
 */
package unnamed;

import com.cyreria.game.Tj;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SmsForm extends Form implements CommandListener, Runnable
{
    public Command sendCommand = new Command("Send", Command.SCREEN, 6);
    public Command backCommand = new Command("Back", Command.BACK, 8);
    /**
     * Prefilled with '+' and capped at 12 characters, which is the only length run accepts.
     */
    public TextField friendNumberField = new TextField("Your friend's number", "+", 12, TextField.PHONENUMBER);
    public TextField ownNumberField = new TextField("Your own number", "+", 12, TextField.PHONENUMBER);
    public Tj midlet;
    
    public SmsForm(Tj midlet) {
        super("Send2Friend");
        this.midlet = midlet;
        this.setCommandListener(this);
        addCommand(sendCommand);
        addCommand(backCommand);
        append(friendNumberField);
        append(ownNumberField);
        append("You can use this to send a FREE SMS to your friends about " + Tj.appLongName +
                ". Just fill in their number and press 'Send' in the menu. (Number should be in " +
        		"international format, + [countrycode] [number without leading 0]");
    }

    public final void commandAction(Command c, Displayable d) {
        if (backCommand == c) {
            midlet.showMainMenu();
        } else if (sendCommand == c) {
            Form f = new Form("");
            f.append("Waiting for SMS to be send from the server..");
            midlet.showScreen(f);
            // The server request runs off the UI event thread, and each Send starts a new thread.
            Thread t = new Thread(this);
            t.start();
        }
    }
    
    public final void run() {
        ServerRequest r = new ServerRequest();
        // Both numbers must be exactly 12 characters, the '+' plus eleven more; any other length
        // brings up the alert.
        if (friendNumberField.getString().length() == 12 && ownNumberField.getString().length() == 12) {
            // substring(1) drops the first character, expected to be the '+'; the own number is
            // passed first.
            r.setSendToFriend(ownNumberField.getString().substring(1), friendNumberField.getString().substring(1));
            midlet.sendRequestTo(r, Tj.smsUrl);
            midlet.showMainMenu();
        } else
            midlet.showAlert(new  Alert(null, "Phonenumbers should be in international format: + [countrycode] [number without leading 0]", midlet.loadImage("cancel"), AlertType.ERROR), this);
    }
}

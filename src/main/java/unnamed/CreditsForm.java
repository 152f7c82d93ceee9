/*
 * Fetches the account's credit details and payment options from the server and shows them in a
 * form. connect clears the form, shows a connecting message and runs run() on a new thread; the
 * first request goes to the payment URL with input enabled. A reply of input type 2 adds a text
 * field, and its URL is kept so Submit posts the field's text there on the next run. The server's
 * country list arrives as code/name pairs that are kept both as a Vector for the payment list and
 * as a code-to-name table for showing the stored country.
 */
package unnamed;

import com.cyreria.game.Tj;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class CreditsForm extends Form
    implements Runnable, CommandListener
{

    private Tj app;
    private Command countryCommand;
    private Command backCommand;
    private Command refreshCommand;
    private Command submitCommand;
  
    private TextField textField;
    private Hashtable locations;
    private Vector locationList;

    /**
     * Whether a successful run opens the country list straight away; reset to true after each
     * success.
     */
    private boolean autoOpenCountry;
    /**
     * Non-null only between Submit and the next run, telling run to post the field text instead of
     * asking for fresh details.
     */
    private String pendingAction;
    /**
     * Target of the next request: the payment URL at first, then the URL the server gave for the
     * input field.
     */
    private String url;



    public CreditsForm(Tj app)
    {
        super("Credits");
        countryCommand = new Command("Country", Command.SCREEN, 10);
        backCommand = new Command("Back", Command.STOP, 2);
        refreshCommand = new Command("Refresh", Command.SCREEN, 11);
        submitCommand = new Command("Submit", Command.STOP, 1);        
        autoOpenCountry = true;
        pendingAction = null;
        this.app = app;
        addCommand(backCommand);
        setCommandListener(this);
        addCommand(refreshCommand);
        connect(true);
    }

    /**
     * Submit is removed so it comes back only if the new reply again asks for input.
     */
    public final void connect(boolean openCountryList)
    {
        autoOpenCountry = openCountryList;
        Tj.clearForm(this);
        removeCommand(submitCommand);
        append("Connecting the server...");
        new Thread(this).start();
    }

    /**
     * Runs on the worker thread started by connect. Without a pending action it sends an
     * input-enabled request to the payment URL; with one it sends the current field text to the
     * stored URL.
     */
    public final void run()
    {
        ServerRequest request = new ServerRequest();
        
        if (pendingAction == null)
        {
            request.enableInput();
            url = Tj.paymentUrl;
        }
        else
        {
            request.setInputText(textField.getString());
        }
        
        boolean success = app.sendRequestTo(request, url);
        
        if (success)
        {
            addCommand(countryCommand);
            locationList = request.items;
            locations = toHashtable(locationList);
            // The stored country code is looked up in the table built from the reply; a code the
            // server did not list gives null and the "did not set your location" text.
            String myCountry = (String)locations.get(app.store.countryCode);
            textField = null;
            if (request.inputType == 1)
            {
            }
            else
            {
                if (request.inputType == 2)
                {
                    int type = 0;
                    if (request.inputNumeric)
                    {
                        type = TextField.NUMERIC;
                    }
                    // The field's maximum size comes from request.currentPage, which the reply
                    // reuses to carry its maxchar attribute; constraint 0 is TextField.ANY.
                    textField = new TextField(request.inputName, request.inputDefault, request.currentPage, type);
                    url = "http://www.webcams.example" + request.freeTextValue;
                    addCommand(submitCommand);
                }
            }
            append("You have " + app.paymentStatus + " credits.\n");
            append("Acount ID:" + request.loginId + "\n");
            if (textField != null)
            {
                append(textField);
            }
            if (myCountry == null)
            {
                append("You did not set your location, use the menu to set a location.\n");
            }
            else
            {
                append("My Location/Payment: " + myCountry + ".\n");
            }
            append(request.instructions);
            // Removes the "Connecting the server..." text, the first item since connect cleared
            // the form before appending it.
            delete(0);
            if (autoOpenCountry)
            {
                // Called directly from this worker thread; this also clears pendingAction.
                commandAction(countryCommand, this);
            }
            autoOpenCountry = true;
        }
        else
        {                                     
            append("Connecting to server failed.");
        }

        
    }

    /**
     * Reads the vector as alternating key and value, e.g. ["nl","Netherlands","de","Germany"] maps
     * nl to Netherlands and de to Germany. The body's i++ plus the loop's own i++ step two
     * elements each pass.
     */
    private static Hashtable toHashtable(Vector items)
    {
        Hashtable table = new Hashtable(items.size() / 2);
        int i = 0;
        for (; i < items.size(); i++)
        {
            table.put(items.elementAt(i++), items.elementAt(i));
        }

        return table;
    }

    public final void commandAction(Command c, Displayable s)
    {
        // Cleared on every command, so only Submit makes the next run post the field text.
        pendingAction = null;
        if (c == backCommand)
        {
            app.showMainMenu();
            return;
        }
        if (c == countryCommand)
        {
            app.showPaymentList(locationList);
            return;
        }
        if (c == refreshCommand)
        {
            connect(false);
            return;
        }
        if (c == submitCommand)
        {
            // Keeps the input URL so run sends the text there; passing false stops the country
            // list from opening afterwards.
            pendingAction = url;           
            connect(false);
        }
    }
}

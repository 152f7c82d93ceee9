/*
 * Builds a settings Form from the midlet's defaults, then overrides them from record 1 of the
 * "settings" record store. saveSettings rewrites that store from scratch in the same field order
 * that loadSettings reads. The form acts as its own command listener: Save validates the nickname
 * and saves only on success, and only valid input lets commands reach the outside listener;
 * otherwise an alert is shown. A GUID lives in a separate one-record "guid" store that is cached
 * after the first read, and debugLog collects a trace of those store operations. Getters and
 * setters map option, chat method and camera view indexes to their meanings.
 */
package unnamed;

import com.cyreria.game.Tj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Settings screen that persists the nickname, option flags, chat method, camera view, country code
 * and custom entries in the "settings" record store, and a GUID in a separate "guid" store.
 */
public final class SettingsForm extends Form implements CommandListener
{
    /**
     * Capped at 25 characters; validateNickname also requires at least 4 letters or digits.
     */
    private TextField nicknameField = new TextField("nickname: ", "", 25, TextField.ANY);
    private ChoiceGroup optionsGroup = new ChoiceGroup("Options:", Choice.MULTIPLE);
    private ChoiceGroup chatMethodGroup = new ChoiceGroup("Chat method:", Choice.EXCLUSIVE);
    private ChoiceGroup cameraViewGroup = new ChoiceGroup("Default cam view:", Choice.EXCLUSIVE);
    public Command saveCommand = new Command("Save", Command.BACK, 1);
    public Command settingsCommand = new Command("Settings", Command.SCREEN, 5);
    public String countryCode = "31";
    /**
     * Assigned only by a successful getGuid read; saveGuid does not update it.
     */
    private String cachedGuid = null;
    /**
     * getGuid and saveGuid append to this trace, and nothing shortens it.
     */
    public String debugLog = "GUID.";
    /**
     * Set when loadSettings finds no settings store; nothing in this class resets it.
     */
    public boolean noSavedSettings = false;
    private Tj midlet;
    /**
     * Receives the commands that commandAction forwards; null until setCommandListener is called.
     */
    private CommandListener listener = null;
    /**
     * Holds Strings, and each add or remove rewrites the whole settings store.
     */
    private Vector customEntries = new Vector();
    /**
     * Result of the last validateNickname call; commandAction also checks it for commands other
     * than Save.
     */
    private boolean inputValid = true;
    public String errorMessage = "";
    public boolean landscape = false;
    
    public SettingsForm(Tj midlet) {
        super("Settings");
        this.midlet = midlet;
        this.addCommand(saveCommand);
        append(nicknameField);
        optionsGroup.append("Show debug info", null);
        optionsGroup.append("Go directly to cam", null);
        optionsGroup.append("Show credits left", null);
        optionsGroup.append("Show offline cams", null);
        optionsGroup.append("Cache cam list", null);
        // These defaults are applied before loadSettings, which replaces them when a stored record
        // is read. The flags must cover all five options.
        optionsGroup.setSelectedFlags(midlet.readSettings("Main", "00101"));
        // The group is saved and loaded whether or not it is shown.
        if (midlet.optionsEnabled > 0)
            append(optionsGroup);
        chatMethodGroup.append("Fullscreen", null);
        chatMethodGroup.append("In window", null);
        if (midlet.chatMethodEnabled > 0)
            append(chatMethodGroup);
        chatMethodGroup.setSelectedFlags(midlet.readSettings("Chat", "01"));
        cameraViewGroup.append("Biggest", null);
        cameraViewGroup.append("Big", null);
        cameraViewGroup.append("50 / 50", null);
        cameraViewGroup.append("Small", null);
        cameraViewGroup.append("Chat only", null);
        append(cameraViewGroup);
        // Runs last so that stored values override the defaults. Each custom entry it reads goes
        // through addCustomEntry, which calls saveSettings.
        loadSettings();
    }
    
    /**
     * A cached value is returned without touching the store. Otherwise the method opens the
     * existing "guid" store without creating it and reads record 1, decoding it with the platform
     * default encoding. Any failure, including a missing store, returns null and leaves the cache
     * empty, so the next call tries again.
     */
    public final String getGuid() {
        if (cachedGuid == null) {
            RecordStore store = null;
            try {
                debugLog += "|GG:";
                store = RecordStore.openRecordStore("guid", false);
                debugLog += "RSfnd:";
                cachedGuid = new String(store.getRecord(1));
                debugLog += "rr1:" + cachedGuid + ". ";
            } catch (Exception ex) {
                debugLog += "u2lg: " + ex.toString() + " . ";
                return null;
            } finally {
                // store is still null when opening failed; the exception that follows is swallowed
                // here.
                try {
                    store.closeRecordStore();
                } catch (Exception closeException) { }
                debugLog += "eGG|";
            }
        }
        return cachedGuid;
    }

    /**
     * Deleting the old store first makes the new record the first one in a fresh store, so it gets
     * record id 1, the id getGuid reads. A missing store is the expected case on first use.
     * Returns true only when addRecord succeeds.
     */
    public final boolean saveGuid(String guid) {
        RecordStore store = null;
        try {
            debugLog += "|SG:";
            try {
                RecordStore.deleteRecordStore("guid");
            } catch (RecordStoreNotFoundException notFoundException) { // OK Exception
            } catch (Exception ex) {
                debugLog += "oldfnd!?: ";
            }
            
            Thread.sleep(200);
            store = RecordStore.openRecordStore("guid", true);
            debugLog += "RSo:";
            byte[] b = guid.getBytes();
            store.addRecord(b, 0, b.length);
            debugLog += "Str!:";
            // The finally block still closes the store before this value is returned.
            return true;
        } catch (Exception ex) {
            debugLog += "Error storing: " + ex.toString() + " . ";
        } finally {
            try {
                store.closeRecordStore();
                debugLog += "RC:";
                Thread.sleep(200);
            } catch (Exception closeEx) {
                debugLog += "err" + closeEx.toString();
            }
        }
        return false;
    }
    
    public final void setNicknameVisible(boolean visible) {
        // Only index 0 is checked because the nickname field, when present, is always the first
        // item. The camera view group is always appended, so the form still has an item after the
        // delete.
        if (get(0) == nicknameField && !visible)
            delete(0);
        if (get(0) != nicknameField && visible)
            insert(0, nicknameField);
    }
    
    /**
     * The reading order must match saveSettings exactly: version, nickname, one boolean per
     * option, chat index, view index, country code, entry count, entries. If a read fails part way,
     * the fields read before it keep their new values. A missing store only sets noSavedSettings.
     */
    private void loadSettings() {
        RecordStore store = null;
        try {
            // With false, a missing store raises RecordStoreNotFoundException instead of creating
            // an empty one.
            store = RecordStore.openRecordStore("settings", false);
            byte[] b = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            dis.readInt(); // Version not used yet
            nicknameField.setString(dis.readUTF());
            // The count comes from the group itself, so a record written with a different number
            // of options is misread from here on.
            for (int i = 0; i < optionsGroup.size(); i++) // Mass-load options
                optionsGroup.setSelectedIndex(i, dis.readBoolean());
            chatMethodGroup.setSelectedIndex(dis.readInt(), true);
            cameraViewGroup.setSelectedIndex(dis.readInt(), true);
            countryCode = dis.readUTF();
            int i = dis.readInt();
            // The post-decrement runs the loop exactly i times; a count of 0 or less reads
            // nothing.
            while (i-- > 0)
                addCustomEntry(dis.readUTF());
            dis.close();
            bais.close();
        } catch (RecordStoreNotFoundException rsnfe) {
            noSavedSettings = true;
        } catch (Exception e) {
            
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception eclose) { }
        }
    }
    
    /**
     * Deletes the whole store first so that the single record added below gets id 1, the one
     * loadSettings reads. Every exception is ignored, so a failure after the delete leaves no
     * stored settings.
     */
    public final void saveSettings() {
        try {
            RecordStore.deleteRecordStore("settings");
        } catch (Exception ex) {
            
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", true);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(1); // Version
            // writeUTF puts a two-byte length before the modified UTF-8 bytes, matching readUTF in
            // loadSettings.
            dos.writeUTF(getNickname());
            for (int i = 0; i < optionsGroup.size(); i++) // Mass-save options
                dos.writeBoolean(optionsGroup.isSelected(i));
            // Indexes are stored, not labels: chat 0 is Fullscreen and 1 is In window, and view
            // runs from 0 Biggest to 4 Chat only.
            dos.writeInt(chatMethodGroup.getSelectedIndex());
            dos.writeInt(cameraViewGroup.getSelectedIndex());
            dos.writeUTF(countryCode);
            String[] cameras = getCustomEntries();
            dos.writeInt(cameras.length);
            for (int i = 0; i < cameras.length; i++)
                dos.writeUTF(cameras[i]);
            dos.close();
            byte[] b = baos.toByteArray();
            baos.close();
            // The record is added only after every field is serialized, so a partly built record
            // is never stored.
            store.addRecord(b, 0, b.length);
        } catch (Exception ex) {
            
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) { }
        }
    }
    
    public final String getNickname() {
        return nicknameField.getString();
    }
    
    /**
     * Option indexes follow the append order in the constructor: 0 debug info, 1 go directly to
     * cam, 2 credits left, 3 offline cams, 4 cache cam list.
     */
    public final boolean isShowDebugInfo() {
        return optionsGroup.isSelected(0);
    }
    
    public final boolean isShowOfflineCams() {
        return optionsGroup.isSelected(3);
    }
    
    public final boolean isCacheCamList() {
        return optionsGroup.isSelected(4);
    }
    
    public final boolean isShowCredits() {
        return optionsGroup.isSelected(2);
    }
    
    public final void setShowCredits(boolean b) {
        optionsGroup.setSelectedIndex(2, b);
    }
    
    public final boolean isGoDirectlyToCam() {
        return optionsGroup.isSelected(1);
    }
    
    public final boolean isFullscreen() {
        return chatMethodGroup.isSelected(0);
    }
    
    public final boolean isInWindow() {
        return chatMethodGroup.isSelected(1);
    }
    
    /**
     * Changes only the selection; it is stored by the next saveSettings.
     */
    public final void setInWindow() {
        chatMethodGroup.setSelectedIndex(1, true);
    }
    
    public final void setFullscreen() {
        chatMethodGroup.setSelectedIndex(0, true);
    }
    
    public final void setCommandListener(CommandListener listener) {
        // The form registers itself and keeps the caller's listener for forwarding, so
        // commandAction always runs first.
        this.listener = listener;
        super.setCommandListener(this);
    }

    /**
     * For Save, the nickname is validated and settings are saved only when it is valid. inputValid
     * then decides for every command: while the last validation has failed, no command is
     * forwarded and the warning is shown instead, until a later Save passes.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            if (validateNickname())
                saveSettings();
        }
        if (listener != null && inputValid)
            listener.commandAction(c, d);
        if (!inputValid)
            midlet.showAlert(new Alert("", errorMessage, null, AlertType.WARNING), this);
    }
    
    public final void setOrientation(int orientation) {
        // Any nonzero value counts as landscape.
        landscape = orientation != 0;
    }

    public final int getCameraView() {
        return cameraViewGroup.getSelectedIndex();
    }
    
    public final void setCameraView(int view) {
        cameraViewGroup.setSelectedIndex(view, true);
    }
    
    public final String[] getCustomEntries() {
        // Returns a new array, so callers can change it without touching the stored entries.
        String[] entries = new String[customEntries.size()];
        for (int i = 0; i < customEntries.size(); i++)
            entries[i] = (String)customEntries.elementAt(i);
        return entries;
    }
    
    public final void removeCustomEntry(String entry) {
        // Vector.removeElement removes only the first equal entry, and the store is rewritten even
        // when nothing was removed.
        customEntries.removeElement(entry);
        saveSettings();
    }
    
    public final void addCustomEntry(String entry) {
        // Duplicates are kept, and the store is rewritten on every call.
        customEntries.addElement(entry);
        saveSettings();
    }
    
    /**
     * Every character is checked first, then the length; because the length check comes last, its
     * message wins. For example "a_b" fails both checks and reports the 4-character message, and
     * an empty nickname fails only on length.
     */
    private boolean validateNickname() {
        inputValid = true;
        String nick = getNickname();
        for (int i = 0; i < nick.length(); i++) { // only 0-9A-Z and little letters
            char c = nick.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                inputValid = false;
                errorMessage = "nickname can only contain numbers and letters";
            }
        }
        if (nick.length() < 4) {
            inputValid = false;
            errorMessage = "nickname must be at least 4 characters";
        }
        return inputValid;
    }
}

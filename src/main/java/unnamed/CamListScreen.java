/*
 * Shows one page of cams from the server as an implicit list, with a Main menu row first and
 * Previous/Next rows around the cams when there is more than one page. loadCams sends a list
 * request and copies its cam vector and page counters into items, lastPage and currentPage, which
 * populate and commandAction then read. The constructor loads page 1 on the calling thread, while
 * refresh, paging and removal start run() on a new thread, which clears the list, shows a loading
 * row, reloads and repopulates. Picking a cam row finds its CamInfo by display name and stores it
 * on the app before the camera or profile is opened.
 */
package unnamed;

import com.cyreria.game.Tj;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class CamListScreen extends List
    implements CommandListener, Runnable
{

   private Vector items;
   private Command profileCommand;
   private Command camCommand;
   private Command removeCommand;
   private Command refreshCommand;
   private Tj app;
   /**
    * Total page count from the last reply; -1 before the first load, and 1 hides the Previous/Next
    * rows.
    */
   private int lastPage;
   /**
    * Page to request next; loadCams sets it to -2 when the favorites list is empty.
    */
   private int currentPage;

    /**
     * Appends rows without clearing the list first, so callers must empty it beforehand, as run()
     * does; null entries in items are skipped and the icon shows each cam's online flag.
     */
    public final void populate()
    {
        append("Main menu", app.loadImage("quit"));
        // The -2 marker comes from loadCams when there were no stored favorites and no request was
        // sent, so items may not have been filled.
        if (currentPage == -2)
        {
            append("No favorites", null);
        }
        else
        {
            if (lastPage != 1)
            {
                append("Previous", app.loadImage("previous"));
            }
            for (int i = 0; i < items.size(); i++)
            {
                CamInfo camInfo = null;
                if ((camInfo = (CamInfo)items.elementAt(i)) == null)
                {
                    continue;
                }
                if (camInfo.online)
                {
                    append(camInfo.name, app.loadImage("online"));
                }
                else
                {
                    append(camInfo.name, app.loadImage("offline"));
                }
            }
            if (lastPage != 1)
            {
                append("Next", app.loadImage("next"));
            }
        }
    }

    /**
     * Loads page 1 synchronously, but builds no cam rows itself; they appear only once populate
     * runs, either called from outside or at the end of run().
     */
    public CamListScreen(Tj app)
    {
        super("Choose a cam:", List.IMPLICIT);
        profileCommand = new Command("Profile", Command.STOP, 2);
        camCommand = new Command("Cam", Command.STOP, 2);
        removeCommand = new Command("Remove", Command.ITEM, 10);
        refreshCommand = new Command("Refresh", Command.ITEM, 11);
        lastPage = -1;
        currentPage = -1;       
        
        this.app = app;
        if (app.favoritesMode)
        {           
            setTitle("Favorites:");
        }
        // Set after the favorites title, so in archive mode this title wins even in favorites
        // mode.
        if (Tj.archiveMode)
        {
            setTitle("Choose archive:");
        }
        setCommandListener(this);
        // Whichever of Cam and Profile SELECT does not already perform is added first: with
        // go-directly-to-cam on, SELECT opens the cam and Profile comes first.
        if (this.app.store.isGoDirectlyToCam())
        {
            addCommand(profileCommand);
            addCommand(camCommand);
        }
        else
        {
            addCommand(camCommand);
            addCommand(profileCommand);
        }
        if (app.favoritesMode)
        {
            addCommand(removeCommand);
        }
        addCommand(refreshCommand);
        addCommand(List.SELECT_COMMAND);
        // Makes the store's commands come back to commandAction, where its save command returns to
        // this list.
        this.app.store.setCommandListener(this);
        // Overwritten by loadCams with the page number the server reports.
        currentPage = 1;
        loadCams(1, 12);
    }

    /**
     * Requests one page of cams; start is passed the page number and length the page size (12 in
     * this class). status starts at 2, becomes 0 when offline cams are shown or in favorites mode,
     * and 1 in archive mode, the later assignment winning. In favorites mode the keywords are the
     * stored entries each followed by ';', e.g. {"a","b"} gives "a;b;".
     */
    private void loadCams(int start, int length)
    {
        ServerRequest request = new ServerRequest();
        String keywords = null;
        int status = 2;
        if (app.store.isShowOfflineCams())
        {
            status = 0;
        }
        if (app.favoritesMode)
        {
            status = 0;
            keywords = "";
            String camList[] = app.store.getCustomEntries();
            for (int x = 0; x < camList.length; x++)
            {
                keywords += camList[x] + ";";
            }

        }
        if (Tj.archiveMode)
        {
            status = 1;
        }
        // An empty favorites list yields "", so no request is sent and the -2 marker tells
        // populate to show "No favorites"; outside favorites mode keywords stay null and never
        // match.
        if ("".equals(keywords))
        {
            lastPage = 1;
            currentPage = -2;
            return;
        }
        request.setListParams(start, length, status, keywords);

        app.sendRequest(request);

        // Results are taken from the request object once sendRequest returns.
        items = request.items;
        lastPage = request.totalPages;
        currentPage = request.currentPage;
        
    }

    /**
     * Refresh reloads the current page on a worker thread; other commands act on the selected row,
     * which is identified only by its label text.
     */
    public final void commandAction(Command c, Displayable s)
    {
        if (c == refreshCommand)
        {
            new Thread(this).start();
            return;
        }
        // Any other command, such as the store's save command, is handled here and never reaches
        // the row lookup.
        if (c != removeCommand && c != camCommand && c != profileCommand && c != List.SELECT_COMMAND)
        {
            if (c == app.store.saveCommand)
            {
                app.showScreen(this);
            }
            return;
        }
        String op = getString(getSelectedIndex());
        if (op.equals("Main menu"))
        {
            app.showMainMenu();
            return;
        }
        if (op.equals("Next"))
        {
            // The new page number is sent as-is; run() fetches it on a worker thread so the UI
            // thread is not held during the request.
            currentPage++;
            new Thread(this).start();
            return;
        }
        if (op.equals("Previous"))
        {
            currentPage--;
            // Going back from page 1 wraps to the last page, e.g. page 1 of 5 goes to 5.
            if (currentPage < 1)
            {
                currentPage = lastPage;
            }
            new Thread(this).start();
            return;
        }
        int i = 0;
        CamInfo camInfo = null;
        if (items != null)
        {
            // Linear search by display name; setting i to the size ends the loop, so with
            // duplicate names the first match wins.
            while (i < items.size())
            {
                CamInfo scanned = (CamInfo)items.elementAt(i++);
                if (scanned != null && scanned.name.equals(op))
                {
                    camInfo = scanned;
                    i = items.size();
                }
            }
        }
        // A row that names no cam of the list, such as "No favorites", has nothing to act on.
        if (camInfo == null)
        {
            return;
        }
        // Remove leaves the app's current profile unchanged, because it only needs the name.
        if (c != removeCommand)
        {
            app.currentProfile = camInfo;
        }
        if (List.SELECT_COMMAND == c)
        {
            if (app.store.isGoDirectlyToCam())
            {
                app.cacheCamList();
            
                app.openCamera();
            }
            else
            {
                app.cacheCamList();
            
                app.showProfile();
            }
        }
        else
        if (camCommand == c)
        {
            app.cacheCamList();
            
            app.openCamera();
        }
        else
        if (profileCommand == c)
        {
            app.cacheCamList();
   
            app.showProfile();
        }
        else
        if (removeCommand == c)
        {
            // The favorite is removed by name, then the list is reloaded so the removed cam
            // disappears.
            app.store.removeCustomEntry(camInfo.name);
            new Thread(this).start();
        }
    }

    /**
     * Runs on a worker thread: clears every row, shows Main menu and a loading row, fetches
     * currentPage at 12 per page, deletes those two placeholder rows, then populate adds the fresh
     * rows.
     */
    public final void run()
    {
        while (size() >= 1)
        {
            delete(0);
        }
        append("Main menu", app.loadImage("quit"));
        append("Loading cams..", null);
        loadCams(currentPage, 12);
        delete(0);
        delete(0);
        populate();
    }


}

/*
 * Holds one cam entry built from the server's list reply: a display name, an id that falls back to
 * "0" when none is given, and an online flag.
 */
package unnamed;

public final class CamInfo
{

   public String name;
   public String camId;
   public boolean online;

    public CamInfo(String camId, String online, String name)
    {
        if (camId == null)
        {
            this.camId = "0";
        }
        else
        {
            this.camId = camId;
        }
        // Only the exact lowercase text "true" counts as online, so null, "1" or "TRUE" all give
        // false.
        if ("true".equals(online))
        {
            this.online = true;
        }
        else
        {
            this.online = false;
        }
        this.name = name;
    }
}

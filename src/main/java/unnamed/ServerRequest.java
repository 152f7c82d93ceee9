/*
 * Performs one XML-over-HTTP POST exchange. Callers choose which sections to ask for (cam list,
 * image, profile, input, send-to-friend), then sendRequest starts run() on a new thread and waits
 * up to timeoutMs. run opens the connection, writes an XML body built from these fields and the
 * midlet's country and current profile, parses the XML reply with a state machine into the public
 * fields, then reads raw binary blobs that follow the XML into arrays sized during parsing. A
 * failure is kept in error and rethrown by sendRequest, and log collects short progress markers.
 */
package unnamed;

import com.cyreria.game.Tj;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest implements Runnable {

   /**
    * The three *Value fields are "1" for a section the caller asked for and "0" otherwise; they
    * are sent as element text and also pick which section the reply is parsed as.
    */
   private String listValue;
   private String listAttrs;
   public String imageValue;
   private String imageAttrs;
   /**
    * Closes the spindata attribute that setImageParams leaves open.
    */
   public String imageSuffix;
   private String profileValue;
   private String profileAttrs;
   public String checkNick;
   public boolean hasExtra;
   private boolean isFriendSend;
   private String extraXml;
   public boolean spinEnabled;
public String log;
   /**
    * Written right after "<data>" and before "country='...'/>", so it must supply the opening of
    * that element and be set before any request is written.
    */
   public static String tagPrefix;
   public static int successCount;
   public static int errorCount;
   /**
    * 0 when the reply offered nothing, 1 for a prs number and 2 for an input field.
    */
   public int inputType;
   public Tj midlet;
   public String pendingText;
   public String imageCookie;
   public boolean hasInput;
   public String instructions;
   /**
    * One-byte buffer for readChar, so the reply is read a byte at a time.
    */
   private byte readBuffer[];
   public HtmlTokenizer parser;
   public XmlReader reader;
   public InputStream input;
   public OutputStream output;
   public HttpConnection connection;
private String requestUrl;
   private Exception error;
     /**
      * 45000 ms, i.e. 45 seconds.
      */
     public long timeoutMs;
   public String guid;
   public String loginId;
   public String chatName;
   public String freeTextValue;
   public String inputName;
   public String inputDefault;
   public int credits;
   /**
    * In a reply of the input kind, currentPage carries the maxchar attribute.
    */
   public int totalPages;
   public int currentPage;
   public boolean online;
   public boolean inputNumeric;
   public Vector items;
   /**
    * Arrays sized from tag attributes in the order the tags arrive; readBinaryParts fills them in
    * that same order.
    */
   public Vector binaryParts;
   public byte spinData[];
   public boolean hasMotd;
   public String motdText;
   public String motdLink;
   public byte motdImage[];
   public String currentTag;
   /**
    * The parse loop runs while true; cleared at end of stream or at the closing data tag.
    */
   private boolean streamOpen;
   
   /**
    * E.g. " h='1'" becomes " h='1' a='1'" in archive mode and " h='1' a='0'" otherwise.
    */
   private static String withArchiveFlag(String attrs) {
		if (Tj.archiveMode) {
			return attrs + " a='1'";
		}
		return attrs + " a='0'";
	}

    // Escapes text so that it cannot break out of the XML element or attribute it is placed in
    private static String escapeXml(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            switch (ch)
            {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(ch);
                    break;
            }
        }
        return escaped.toString();
    }

public ServerRequest()
    {
    
        listValue = "0";
      
        
        listAttrs = "";
   
        imageValue = "0";
              
        imageAttrs = "";
        imageSuffix = "";
        profileValue = "0";
        profileAttrs = "";
        checkNick = "0";
        hasExtra = false;
        isFriendSend = false;
      
        extraXml = "";
        spinEnabled = false;
   log = "";
        inputType = 0;
        pendingText = "";
        imageCookie = "";
        hasInput = false;
        instructions = "";
        readBuffer = new byte[1];
        parser = new HtmlTokenizer();
        error = null;
        timeoutMs = 45000L;
        items = new Vector(0);
        binaryParts = new Vector(0);
        spinData = null;
        hasMotd = false;
        motdImage = null;
        streamOpen = true;
    }

    /**
     * E.g. start 2, length 12, status 0, keywords "x;" give " start='2' len='12' online='0' q='x;'
     * a='0'".
     */
    public final void setListParams(int start, int length, int status, String keywords)
    {
       
        listValue = "1";
        if (keywords == null)
        {
            keywords = "";
        }
        listAttrs = new StringBuffer(" start='").append(start).append("' len='").append(length).append("' online='").
            append(status).append("' q='").append(escapeXml(keywords)).append("'").toString();
        listAttrs = withArchiveFlag(listAttrs);
    }

    /**
     * The attributes end inside an open spindata value, which imageSuffix closes, so setSpinData
     * can put the encoded body in between. Spin data is asked for only outside archive mode.
     */
    public final void setImageParams(int height, int width, String lastModified)
    {
        
        imageValue = "1";
        imageAttrs = new StringBuffer(withArchiveFlag(""))
            .append(" h='")
            .append(height)
            .append("' w='")
            .append(width)
            .append("' lastdate='")
            .append(lastModified)
            .append("' max='0' q='0' maxsize='0' spindata='")
            .toString();
        imageSuffix = "'";
        spinEnabled = !Tj.archiveMode;
    }

    public final void setSpinData(byte body[])
    {
        
        imageSuffix = Base64.encode(body) + "'";
    }

    /**
     * Makes parseResponse stop as soon as the reply stream opens, so no reply fields are filled.
     * This and setInputText share extraXml, so the later call wins.
     */
    public final void setSendToFriend(String from, String to)
    {
       
        hasExtra = true;
        isFriendSend = true;
        extraXml = new StringBuffer("<send2afriend from='").append(escapeXml(from)).append("' to='").append(escapeXml(to)).append("'/>").
            toString();
    }

    public final void setInputText(String text)
    {
      
        hasExtra = true;
        hasInput = true;
        extraXml = new StringBuffer("<input>").append(escapeXml(text)).append("</input>").toString();
    }

    public final void setProfileSize(int previewWidth, int previewHeight, int maxWidth, int maxHeight)
    {
        
        profileValue = "1";
        profileAttrs = new StringBuffer(" sh='").append(previewHeight).append("' sw='").append(previewWidth).append(
            "' bh='").append(maxHeight).append("' bw='").append(maxWidth).append("'").toString();
        profileAttrs = withArchiveFlag(profileAttrs);
    }

    public final void enableInput()
    {
      
        hasInput = true;
    }

    public final char readChar()
        throws IOException
    {
        int count;
        count = input.read(readBuffer, 0, 1);
      
        if (count == -1)
        {
            readBuffer[0] = -1;
            streamOpen = false;
        }
        return (char)readBuffer[0];
    }

 /**
  * Runs on the thread started by sendRequest. The order is fixed: the body must be written and the
  * output closed before the reply is parsed, and the blobs follow the XML in the stream.
  */
 public final void run()
  {
    try
    {
      log += "i:";

      openConnection(this.requestUrl);

      writeRequest();

      parseResponse();

      if (this.binaryParts != null) {
        readBinaryParts();
      }

      successCount += 1;
    }
    catch (Exception e)
    {
      errorCount += 1;

      log += "Error parsing request: " + e.toString() + " . ";

      this.error = e;
    }
    finally
    {
      try
      {
        if (this.connection != null) {
          closeConnection();
        }
      }
      catch (Exception closeError)
      {
        log += "ecl:";

        this.error = closeError;
      }

      // Clearing connection under the lock and notifying wakes sendRequest, which treats a
      // still-set connection as a timeout.
      synchronized (this)
      {
        this.connection = null;
        notifyAll();
      }
    }
  }

 /**
  * The thread is started while this monitor is held, so run's final synchronized block cannot
  * notify before wait begins. When wait returns with the connection still open, no answer came in
  * time: the connection is closed and an IOException reported.
  */
 public final void sendRequest(String url)
    throws Exception
    {
        requestUrl = url;       
        synchronized (this)
        {
            log += "td:";
            new Thread(this).start();    
            wait(timeoutMs);
            log += "wt:";
            if (connection != null)
            {
                closeConnection();
                error = new IOException("no answer within " + timeoutMs + " ms");
            }
        }              
        if (error != null)
        {
            log += "exc:" + error.toString();
            throw error;
        }
    }

    /**
     * The connection is closed first; stream close failures are ignored, and the output was
     * already closed by writeRequest.
     */
    private void closeConnection()
        throws Exception
    {
        connection.close();
        log += "Hc:";
        try {
            input.close();
        } catch (Exception ex) {
        }
        try {
            output.close();
        } catch (Exception e) {
        }
     }

    /**
     * Runs one pass past binaryParts to read the message-of-the-day image last, only when one was
     * announced. Each array is filled fully; if the stream ends early the rest of it stays zero.
     */
    private void readBinaryParts()
        throws IOException
    {
       log += "bin:";
        byte buffer[] = null;
        for (int index = 0; index <= binaryParts.size(); index++)
        {
            if (index == binaryParts.size())
            {
                if (!hasMotd)
                {
                    return;
                }
                buffer = motdImage;
            }
            else
            {
                buffer = (byte[])binaryParts.elementAt(index);
            }
            int count = 0;
            int bytesRead;
            while (count < buffer.length)
            {
                bytesRead = input.read(buffer, count, buffer.length - count);
                if (bytesRead == -1)
                {
                    count = buffer.length;
                }
                else
                {
                    count += bytesRead;
                }
            }
        }
    }

    /**
     * Uses the attributes of the tag last read; a missing size gives an empty array, which
     * readBinaryParts skips, and non-numeric text throws NumberFormatException and fails the
     * request.
     */
    private void allocateBinary(String tagName)
    {
        int length = Integer.parseInt(reader.getAttributeOrDefault(tagName, "0"));
        binaryParts.addElement(new byte[length]);
        
    }

    private boolean isTag(String tagName)
    {
        if (tagName.equals(currentTag))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * State 0 waits for the data tag, 1 reads its top-level tags, and 10, 20, 30 and 40 parse the
     * list, profile, image and input sections; each section drops back to 0, where only data tags
     * are acted on.
     */
    private void parseResponse()
        throws IOException
    {
      log += "in:";

      this.input = this.connection.openInputStream();

      if (this.isFriendSend) {
        return;
      }

      this.parser.reader = this;
      this.reader = new XmlReader(this.parser);

      int state = 0;

      log += "PX:";

      while (this.streamOpen)
      {
        // token 1 opens a tag, token 2 closes one
        int token = this.parser.nextToken();
        this.currentTag = this.parser.tokenText;

        if (token == 1)
        {
          // Every opening tag's attributes are read at once, so each branch below sees the
          // attributes of the tag it handles.
          this.reader.readAttributes();
        }

        if (state == 0) {
          if ((token == 1) && (isTag("data")))
          {
           
            state = 1;
            log += "IX:";
          }
          if ((token == 2) && (isTag("data"))) {
            log += "EX:";

            this.streamOpen = false;
          }
        }
        else if (state == 1) {
          if (token == 1)
          {
              
            if (isTag("guid"))
            {
              this.guid = this.reader.getText(this.currentTag);
            }
            else if (isTag("chatname"))
            {
                this.chatName = this.reader.getText(this.currentTag);
            }
            else if (isTag("camname"))
            {
                this.reader.getText(this.currentTag);
            }
            else if (isTag("credits"))
            {
                // Missing text gives "" and a NumberFormatException that fails the request;
                // success='0' turns the count into -1.
                this.credits = Integer.parseInt(this.reader.getTextOrDefault(this.currentTag, ""));
                if ("0".equals(this.reader.getAttribute("success")))
                {
                    this.credits = -1;
                }
            }
            else if (isTag("online"))
            {
                if (this.reader.getTextOrDefault(this.currentTag, "").equals("1"))
                {
                    this.online = true;
                }
                else
                {
                    this.online = false;
                }
            }
            else if (isTag("motd"))
            {
                if ("1".equals(this.reader.getAttribute("succes")))
                {
                    this.hasMotd = true;
                    this.motdLink = this.reader.getAttributeOrDefault("link", "");
                    // This array is appended after the section blobs and read last by
                    // readBinaryParts.
                    this.motdImage = new byte[Integer.parseInt(this.reader.getAttributeOrDefault("imagesize", "0"))];

                    this.motdText = this.reader.getTextOrDefault(this.currentTag, "");
                }
            }
            else if (isTag("loginid"))
            {
                this.loginId = this.reader.getTextOrDefault(this.currentTag, "");
            }
            else if (isTag("bindata"))
            {
                // Only one section is parsed per reply, chosen in this order: list, profile,
                // image, input.
                if ("1".equals(this.listValue))
                {
                    this.reader.advanceToTag("list");
                		state = 10;
                }
                else if ("1".equals(this.profileValue))
                {
                    this.reader.advanceToTag("profile");
                    this.reader.readAttributes();
                    // Small size first, then big size, matching the order of the blobs in the
                    // stream.
                    allocateBinary("ssize");
                    allocateBinary("bsize");
                    this.reader.advanceToTag("PROFILE");
                    state = 20;
                }
                else if ("1".equals(this.imageValue))
{
                    state = 30;
                }
                else if (this.hasInput)
                {
                    state = 40;
                }
              }
          }
        } else if (state == 10) {
          if (token == 1)
          {
             
            if (isTag("online"))
            {
                this.currentPage = Integer.parseInt(this.reader.getAttribute("curpage"));
                this.totalPages = Integer.parseInt(this.reader.getAttribute("totpage"));
            }
            else if (isTag("CAM"))
            { 
                CamInfo camInfo = new CamInfo(this.reader.getAttribute("v"), this.reader.getAttribute("isonline"), this.reader.getText("CAM"));

                this.items.addElement(camInfo);
                
            }
           
        }
          else if (token == 2)
          {
            if (isTag("list"))
            {
                state = 0;
            }
          }
          }
      else if (state == 20)
      {
        if (token == 1)
        {
          String value = "";

          // The PROFILE tag itself has no value; getText on each child also consumes its closing
          // tag, so the closing tag seen below is PROFILE's.
          if (!isTag("PROFILE")) {
            value = this.reader.getTextOrDefault(this.currentTag, value).trim();
          }

          if (!"".equals(value))
          {
            if ((!"-".equals(value)) && (!"0".equals(value)))
            {
              // Underscores become spaces, e.g. <Eye_color>blue</Eye_color> adds "Eye
              // color:\nblue"; empty, "-" and "0" values are left out.
              StringBuffer nameBuffer = new StringBuffer(this.currentTag);
              for (int i = 0; i < this.currentTag.length(); i++)
              {
                char ch = nameBuffer.charAt(i);
                if (ch == '_')
                {
                  nameBuffer.setCharAt(i, ' ');
                }
               
              }

              String name = nameBuffer.toString();

              if (!"".equals(name))
              {
                this.items.addElement(name + ":\n" + value);
              }
            }
          }
      }
        else if (token == 2)
        {
          if (isTag("PROFILE"))
        {
            // Consumes the remaining tokens up to the closing profile tag, before returning to
            // state 0.
            this.reader.getText("profile");

          state = 0;
        }

        }
        }
      else if (state == 30)
      {
        if (token == 1)
        {
          if (isTag("img"))
          {
                  allocateBinary("size");
                    this.imageCookie = this.reader.getAttribute("data");
          }
          else if (isTag("freetext"))
          {
            this.freeTextValue = this.reader.getText(this.currentTag);
          }
          else if (isTag("spin64base"))
          {
            // Empty text gives null, "==" an empty array, anything else the decoded bytes.
            String spinText = this.reader.getTextOrDefault(this.currentTag, "");

            if (spinText.equals(""))
            {
              this.spinData = null;
            }
            else if (spinText.equals("=="))
            {
              this.spinData = new byte[0];
            }
            else
            {
              this.spinData = Base64.decode(spinText);
            }
      }
    }
        else if (token == 2)
        {
          if (isTag("bindata"))
        {
          state = 0;
        }

        }
        } else if (state == 40) {
          if (token == 1)
          {
            if (isTag("instructions"))
            {
              this.instructions = this.reader.getTextOrDefault(this.currentTag, "");
            }
            if (isTag("countries"))
            {
              // Starts at the countries tag itself and stops at its closing tag; each country adds
              // its code, then its name, giving the pairs CreditsForm reads.
              while (this.reader.advanceToTagOrEnd("country", "countries"))
              {
                this.reader.readAttributes();
                this.items.addElement(this.reader.getAttribute("code"));
                this.items.addElement(this.reader.getText("country"));
              }
            }
            // Short-circuiting means freeTextValue is assigned only when the tag matches: the
            // number for prs, the URL for input.
            if ((isTag("prs")) && ((this.freeTextValue = this.reader.getAttribute("number")) != null))
            {
              this.inputType = 1;
            }
            if ((isTag("input")) && ((this.freeTextValue = this.reader.getAttribute("url")) != null))
            {
              this.inputType = 2;
              this.inputName = this.reader.getAttribute("name");
              if ("1".equals(this.reader.getAttribute("n")))
              {
                this.inputNumeric = true;
              }
              try
              {
                // A missing or non-numeric maxchar leaves currentPage unchanged.
                this.currentPage = Integer.parseInt(this.reader.getAttribute("maxchar"));
              }
              catch (Exception ignored)
              {
              }
              this.inputDefault = this.reader.getTextOrDefault(this.currentTag, "");
            }
          }
          else if (token == 2) {
            if (isTag("bindata"))
            {
              state = 0;
            }
          }       

        }
      }
  }

 /**
  * Requires midlet.currentProfile to be set. Closing the output after the write ends the body
  * before the reply is read.
  */
 private void writeRequest()
    throws Exception
     {
        StringBuffer out = new StringBuffer(new StringBuffer(
            "<data>").append(tagPrefix).append("country='").append(midlet.store.countryCode).append("'/>").append("<guid>").
            append(guid).append("</guid>").toString());
        if (hasExtra)
        {
            out.append(extraXml);
        }
        
        out.append(new StringBuffer("<camname v='").append(midlet.currentProfile.camId).append("'>").append(
            escapeXml(midlet.currentProfile.name)).append("</camname>").append("<chatname>").append(escapeXml(chatName)).append(
            "</chatname>").append("<service>").append("<list").append(listAttrs).append(">").append(listValue).append(
            "</list>").append("<image").append(imageAttrs).append(imageSuffix).append(">").
            append(imageValue).append("</image>").append("<profile").append(profileAttrs).append(">").append(
            profileValue).append("</profile>").append("<checknick>").append(checkNick).append("</checknick>").append(
            "</service>").toString());
        out.append("</data>");
        
        log += "out:";
        output.write(out.toString().getBytes());
        log += "Cout:";
        
        output.close();
    }

    /**
     * A fresh XmlReader per connection, over the tokenizer reading through this object; the output
     * stream opened here is what writeRequest writes to.
     */
    private void openConnection(String url)
        throws IOException
    {     
        parser.reader = this;
        reader = new XmlReader(parser);
        
        connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
        
        log += "head:";
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Charset", "UTF-8, iso-8859-1");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        
        output = connection.openOutputStream();
        log += "Outrdy!:";

    }

    static
    {
        successCount = 0;
        errorCount = 0;
    }
}

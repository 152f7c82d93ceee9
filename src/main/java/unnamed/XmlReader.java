/*
 * Pull reader over the HtmlTokenizer token stream, where token 3 is an attribute name, 4 an
 * attribute value and 5 text. It keeps one attribute table for the most recently read tag,
 * replaced on each readAttributes. Every method advances the shared tokenizer, so tokens it
 * consumes are never seen by the caller's own loop.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class XmlReader
{

   private Hashtable attributes;
   private HtmlTokenizer source;


    public XmlReader(HtmlTokenizer source)
    {
        attributes = new Hashtable();
        this.source = source;
    }

    /**
     * Tests the current token before reading on, so if it is already on the wanted tag it returns
     * at once without moving; the caller must consume that tag, e.g. with getText, before calling
     * again. Returns false at the container's closing tag.
     */
    public final boolean advanceToTagOrEnd(String tag, String containerTag)
        throws IOException
    {
        do
        {
            // token 1 opens a tag, token 2 closes one
            if (source.tokenType == 1 && source.tokenText.equals(tag))
            {
                return true;
            }
            if (source.tokenType == 2 && source.tokenText.equals(containerTag))
            {
                return false;
            }
            source.nextToken();
        } while (true);
    }

    /**
     * Also returns at once when the current token already opens the tag.
     */
    public final void advanceToTag(String tag)
        throws IOException
    {
        do
        {
            if (source.tokenType == 1 && source.tokenText.equals(tag))
            {
                return;
            }
            source.nextToken();
        } while (true);
        
    }

    /**
     * Clears the table, then stores each value under the most recent name until some other token
     * arrives, which is consumed. The count includes repeated names even though the later value
     * replaces the earlier one.
     */
    public final int readAttributes()
        throws IOException
    {
        attributes.clear();
        String name = "";
        int found = 0;
        boolean eot = false;
        do
        {

            if (eot)
            {
                return found;
            }
            switch (source.nextToken())
            {
                case 3: // attribute name
                    name=source.tokenText;
                    break;
                case 4: // attribute value
                    attributes.put(name, source.tokenText);
                    found++;
                    break;
                default:
                    eot = true;
                    break;
            }
           
        } while (true);
       
    }

    public final String getAttributeOrDefault(String name, String defaultValue)
    {
        String val;
        if ((val = getAttribute(name)) != null)
        {
         
            return val;
        }
        else
        {
           
            return defaultValue;
        }
    }

    /**
     * Null when the last tag read had no such attribute.
     */
    public final String getAttribute(String name)
    {
        return (String)attributes.get(name);
    }

    public final String getTextOrDefault(String tagName, String defaultValue)
        throws IOException
    {
        String text;
        if ((text = getText(tagName)) == null)
        {
            return defaultValue;
        }
        else
        {
            return text;
        }
    }

    /**
     * Reads up to the closing tag of this name; nested elements are skipped recursively, so their
     * text is not counted. Returns the last text token at this level, or null, e.g.
     * <a>x<b>y</b>z</a> gives "z". Closing tags with other names are passed over.
     */
    public final String getText(String tagName)
        throws IOException
    {
        String val = null;
        boolean eot = false;
        do
        {
            if (eot)
            {
                break;
            }
            switch (source.nextToken())
            {
                case 1: // nested opening tag
                    getText(source.tokenText);
                    break;
                case 2: // closing tag
                    if (source.tokenText.equals(tagName))
                    {
                        eot = true;
                    }
                    break;
                case 5: // text content
                    val = source.tokenText;
                    break;             
                
            }
        } while (true);
        
       return val;
    }
 


}

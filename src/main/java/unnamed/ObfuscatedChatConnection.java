/*
 * Runs a chat session over a length-prefixed packet protocol, sending frames through the midlet's
 * outgoing queue and reading replies by acting as its own InputStream over chunks taken from the
 * midlet. connect starts a session: it sets connected, starts a reader thread that runs readLoop,
 * and sends a handshake and a login packet. readLoop turns each two-byte length and its body into
 * a PacketBuffer and hands it to handlePacket. handlePacket dispatches on the packet type to show
 * chat lines, room lists and membership events on the CamScreen listener, or to reply or
 * disconnect. The open and connected flags are shared by the caller's thread and the reader
 * thread, and sendMessage transmits only after a join event for the own nick has set lastRoomId.
 */
package unnamed;

import com.cyreria.game.Tj;

import java.io.IOException;
import java.io.InputStream;

public final class ObfuscatedChatConnection extends InputStream implements Runnable
{

    public ObfuscatedChatConnection(Tj midlet)
    {
        // The reader thread reads from this object itself, so readLoop's input.read calls end up
        // in read() below, which pulls from the midlet's response queue.
        input = this;
        buffer = null;
        open = true;
        this.midlet = midlet;
        debug = midlet.store.isShowDebugInfo();
    }

    public final void connect(String nick, String roomName, CamScreen cs)
    {
        this.roomName = roomName;
        listener = cs;
        listener.addChatLine("Connecting to chat server...");
        this.nick = nick;
        roomId = -1;
        // A second connect while a session is live only updates the nick, room name, listener and
        // roomId; it starts no new reader thread.
        if(!connected)
        {
            joining = true;
            if(this.nick != null && joining)
            {
                loginNick = this.nick;
                startSession();
            }
        }
    }

    public final void shutdown()
    {
        disconnect();
    }

    private void showStatus(String text)
    {
        listener.addChatLine(text);
    }

    /**
     * Each search resumes after the inserted replacement, so a replacement that contains the
     * target is not matched again. For example, replacing "a" with "aa" in "a" yields "aa" and
     * stops. Input with no match is returned as is.
     */
    private static String replaceAll(String source, String target, String replacement)
    {
        int start = 0;
        int i;
        while((i = source.indexOf(target, start)) != -1) 
        {
            source = source.substring(0, i) + replacement + source.substring(i + target.length());
            start = i + replacement.length();
        }
        return source;
    }

    /**
     * Returns the key unchanged, so the key string itself is the displayed text and any "%1" or
     * "%2" it holds is filled in by replaceAll at the call site.
     */
    private static String getText(String key)
    {
        return (new StringBuffer()).append(key).toString();
    }

    private void debugLog(String msg)
    {
        if(debug)
            listener.addChatLine(msg);
    }

    /**
     * Synchronized because the reader thread also sends, replying to type 238 and disconnecting on
     * 224, while sendMessage runs on the caller's thread. Without the lock, one packet's prefix
     * and body could interleave with another's in the queue. For example, len 300 gives prefix
     * bytes 1 and 44. Only the first len bytes of packet.data are copied, so spare capacity in the
     * buffer is not sent.
     */
    private synchronized void sendPacket(PacketBuffer packet)
    {
        debugLog("send packet");
        int len = packet.length;
        // two-byte big-endian length prefix, followed by the packet body
        byte bytes[] = new byte[2];
        byte data[] = packet.data;
        bytes[1] = (byte)(len & 0xff);
        bytes[0] = (byte)(len >> 8 & 0xff);
        byte buf[] = new byte[len];
        System.arraycopy(data, 0, buf, 0, len);
        midlet.queueOutgoing(bytes);
        midlet.queueOutgoing(buf);
    }

    private void sendCommand(int type, int id)
    {
        PacketBuffer packet = new PacketBuffer();
        packet.initHeader(type, id);
        sendPacket(packet);
    }

    private void disconnect()
    {
        // The close command goes out before the flags drop, while the caller can still send.
        sendCommand(0, 0);
        // Clearing open makes read() return -1 and readLoop break before dispatching, so the
        // reader thread stops even if it is blocked waiting for data.
        open = false;
        connected = false;
        midlet.pushEndMarker();
    }

    private void onClose(int type)
    {
        if(connected && type == 0)
            disconnect();
    }

    private void startSession()
    {
        // Set before the thread starts, because readLoop exits at once if connected is false.
        connected = true;
        if(input == null)
            return;
        lastRoomId = null;
        readerThread = new Thread(this);
        readerThread.start();
        // The bare type 1 command precedes the login packet, and sendPacket queues both in this
        // order. The login carries the nick, an empty entry and two fixed strings.
        sendCommand(1, 0);
        PacketBuffer packet = new PacketBuffer();
        packet.initHeader(1, 5);
        packet.writeCString(loginNick);
        packet.writeEmpty();
        packet.writeCString("splendo.midlet");
        packet.writeCString("default");
        sendPacket(packet);
    }

    public final void run()
    {
        // Runs the reader at top priority so incoming packets are read ahead of other work.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        readLoop();
    }

    private void readLoop()
    {
        while(connected)
            try
            {
                byte b[] = new byte[2];
                // The two-byte prefix is read first. A short read raises IOException, which is
                // handled by the catch below.
                if(input.read(b, 0, 2) < 2)
                    throw new IOException();
                // Masking b[1] stops sign extension of the low byte, and the final mask clears the
                // sign bits that b[0] << 8 brings in. For example, bytes 0x81 and 0x2C give -32512
                // | 44, masked to 0x812C, which is 33068.
                int bodyLen = (b[0] << 8 | b[1] & 0xff) & 0xffff;
                byte buf[] = new byte[bodyLen];
                for(int i = 0; i < bodyLen; i++)
                    buf[i] = (byte)input.read();

                // Checked after the full body is read, so a packet that arrives during shutdown is
                // discarded and not dispatched.
                if(!open)
                    break;
                handlePacket(new PacketBuffer(buf));
            }
            catch(Exception ex)
            {
                // Only a live session reports a failure; onClose acts only on type 0. A live
                // session drops the packet that failed and reads on; a closed one leaves the loop.
                if(connected)
                    onClose(1);
                else
                    break;
            }

    }

    /**
     * Errors stay hidden until a type 1 reply with a sub-id other than 0 or 2 sets showErrors.
     */
    private void showError(String text)
    {
        if(showErrors)
            showStatus(getText("err") + text);
    }

    private void sendChannelRequest(String name)
    {
        PacketBuffer packet = new PacketBuffer();
        packet.initHeader(2, 2);
        packet.writeCString(name);
        sendPacket(packet);
    }

    public final void sendMessage(String rawText, int type)
    {
        listener.addChatLine(midlet.store.getNickname() + " : " + rawText);
        // The local echo keeps the raw text, but the sent copy has newlines turned into spaces and
        // carriage returns removed, so "a\r\nb" is sent as "a b".
        String text = replaceAll(replaceAll(rawText, "\n", " "), "\r", "");
        if(lastRoomId != null)
        {
            PacketBuffer packet = new PacketBuffer();
            packet.initHeader(7, 0);
            packet.writeEmpty();
            packet.writeEmpty();
            // With no room id, a single type byte precedes the text. Otherwise the type and a
            // fixed byte 16 are written as one raw entry, and the room id follows the text.
            if(roomId == -1)
            {
                packet.writeByte(type);
                packet.writeUtf(text);
            } else
            {
                byte data[] = new byte[2];
                data[0] = (byte)type;
                data[1] = 16;
                packet.writeBytes(data);
                packet.writeUtf(text);
                packet.writeInt(roomId);
            }
            sendPacket(packet);
        }
    }

    private void handlePacket(PacketBuffer p)
    {
        int cmd = p.getType();
        debugLog("packet: " + cmd);
        int subCmd = p.getId();
        switch(cmd)
        {
        case 0:
        {
            if(!connected)
                return;
            // map the server's disconnect code to a close reason
            int reason = 0;
            // Mapping traced through the chain: 49 or 50 give 3, 16 gives 13, 51 to 56 give 4 to
            // 9, 64 or 65 give 10, 66 or 67 give 11 or 12, and any other code gives 0. A reason of
            // 0, for example from code 0, is the one case where onClose sends the close command.
            if(subCmd == 49 || subCmd == 50)
                reason = 3;
            if(subCmd == 16)
                reason = 13;
            else
            if(subCmd > 50 && subCmd < 57)
                reason = subCmd - 47;
            else
            if(subCmd != 64 && subCmd != 65)
            {
                if(subCmd > 65 && subCmd < 68)
                    reason = subCmd - 55;
            } else
            {
                reason = 10;
            }
            onClose(reason);
            // Cleared even when onClose did not disconnect, so readLoop ends after this packet.
            connected = false;
            listener.addChatLine("Connection to chatserver lost");
            return;
        }

        case 1:
            // Sub-ids 0 and 2 are ignored; any other id requests the channel of the cam's room and
            // enables error display.
            if(subCmd != 0 && subCmd != 2)
            {
                sendChannelRequest(roomName);
                if(autoJoin && joining)
                    showStatus("channel joined");
                showErrors = true;
            }
            return;

        case 6:
            return;

        case 7:
            String rawMessage = p.getString(3);
            String nickName = p.getCString(1);
            p.getBytes(2);
            String message = replaceAll(replaceAll(rawMessage, "\n", " "), "\r", "");
            showStatus(nickName + ": " + message);
            return;

        case 238: 
            // Echoes the same type and id back with an empty body.
            sendCommand(cmd, subCmd);
            return;

        case 239:
        {
            int state = p.getInt(2);
            if(!autoJoin && (state & 8) == 0)
                onClose(255);
            // roomMode is on when bits 0x02 and 0x10 are both set, or when bit 0x20 is set. For
            // example, state 0x12 or 0x20 enables it, while 0x02 alone does not, and roomId is
            // then reset to -1.
            if((state & 0x12) != 18 && (state & 0x20) != 32)
                roomMode = false;
            else
                roomMode = true;
            if(!roomMode)
                roomId = -1;
            // Bit 0x200 of flags is cleared only when it is set and neither 0x12 together nor 0x40
            // is present in state.
            if((state & 0x12) != 18 && (state & 0x40) != 64 && (flags & 0x200) == 512)
                flags ^= 0x200;
            listener.addChatLine("Finding your room...");
            return;
        }

        case 225:
        case 255:
        case 254:
        case 253:
            return;

        case 224:
            disconnect();
            return;

        case 8:
        {
            byte canLocate = p.getByte(0);
            String canLocateText = null;
            if(p.getEntryLength(1) > 0)
                canLocateText = p.getCString(1);
            // A room list spans several packets: sub-id bit 0x40 or 0x20 starts a new list, each
            // packet appends its name, and bit 0x80 marks the last one. For example, sub-ids 0x40,
            // 0 and 0x80 carrying A, B and C show "A - B - C".
            if((subCmd & 0x40) != 0 || (subCmd & 0x20) != 0)
            {
                if(p.getCount() > 5 && p.getEntryLength(5) > 0)
                {
                    String location = p.getCString(5);
                    String text = getText("locate.result");
                    showStatus(replaceAll(text, "%1", location));
                } else
                {
                    String text = canLocate <= 0 ? getText("chn") : getText("chn.minimum");
                    text = replaceAll(text, "%1", String.valueOf(p.getInt(4)));
                    if(canLocate > 0)
                        text = replaceAll(text, "%2", String.valueOf(canLocate));
                    showStatus(text);
                }
                lastRoomList = new StringBuffer(30);
            }
            if(canLocateText != null)
                lastRoomList.append(canLocateText);
            if((subCmd & 0x80) == 0)
            {
                lastRoomList.append(" - ");
                return;
            } else
            {
                showStatus(lastRoomList.toString());
                return;
            }
        }

        case 9:
        {
            // This local shadows the flags field, so values read here never change the field.
            int flags = 0;
            // Sub-ids with bit 2 or 4 carry a request result; value 128 reports whether the
            // request was sent or had no recipient, and value 8 with a positive count shows a
            // request notice.
            if((subCmd & 6) != 0)
            {
                flags = p.getInt(5);
                int remaining = p.getInt(2);
                if(flags == 128)
                {
                    if(remaining < 1)
                    {
                        showError(getText("nomod"));
                        return;
                    }
                    showStatus(getText("requestsent"));
                    return;
                }
                if(flags == 8 && remaining > 0)
                    showStatus(getText("chn.requ"));
                return;
            }
            int packetLen = p.getCount();
            // Entries 3 and 4 are read and discarded; the start bits reset the shared list as in
            // type 8.
            if((subCmd & 0x40) != 0 || (subCmd & 0x20) != 0)
            {
                if(packetLen > 3 && p.getEntryLength(3) > 0)
                    p.getCString(3);
                if(packetLen > 4 && p.getEntryLength(4) > 0)
                    p.getCString(4);
                lastRoomList = new StringBuffer(30);
            }
            if(p.getEntryLength(0) < 1)
                return;
            String name = p.getCString(0);
            lastRoomList.append(name);
            if((subCmd & 0x80) == 0)
            {
                lastRoomList.append(" - ");
                return;
            } else
            {
                showStatus(lastRoomList.toString());
                return;
            }
        }

        default:
            return;

        case 192:
        {
            String roomIdStr = p.getCString(0);
            String nickStr = p.getCString(1);
            // The event is shown unless bit 4 of joinedRoomFlags is set; with bit 0x10 set, only
            // events about the own nick are shown. The nick is compared case-insensitively.
            if(((joinedRoomFlags & 0x10) == 0 || nickStr.toLowerCase().equals(loginNick.toLowerCase())) && (joinedRoomFlags & 4) == 0)
            {
                String toDisplay;
                // Sub-ids below 128 are joins. Above that, 129 is a quit, 130 a kick, and 131 to
                // 134 refusals; the rest map to "left".
                if(subCmd < 128)
                    toDisplay = getText("You're in the chatroom with:");
                else
                if(subCmd == 129)
                    toDisplay = getText("quitted");
                else
                if(subCmd == 130)
                    toDisplay = getText("You got kicked from the room");
                else
                if(subCmd == 131)
                    toDisplay = getText("chn.locked");
                else
                if(subCmd == 132)
                    toDisplay = getText("chn.banned");
                else
                if(subCmd == 133)
                    toDisplay = getText("This room is no longer here");
                else
                if(subCmd == 134)
                    toDisplay = getText("chn.full");
                else
                    toDisplay = getText("left");
                toDisplay = replaceAll(replaceAll(toDisplay, "%1", nickStr), "%2", roomIdStr);
                // A kick is shown only when it targets the own nick, and it clears lastRoomId so
                // sendMessage stops sending. Refusal codes 131 to 143 go through showError and
                // stay hidden until errors are enabled.
                if(subCmd < 130)
                    showStatus(toDisplay);
                else
                if(subCmd == 130 && nickStr.toLowerCase().equals(loginNick.toLowerCase()))
                {
                    showStatus(toDisplay);
                    lastRoomId = null;
                } else
                if(subCmd > 130 && subCmd < 144)
                    showError(toDisplay);
                else
                    showStatus(toDisplay);
            }
            // A join of the own nick records the room id, which enables sendMessage. This runs
            // even when the display filter above suppressed the line.
            if(nickStr.toLowerCase().equals(loginNick.toLowerCase()) && subCmd < 128)
                lastRoomId = roomIdStr;
            break;
        }

        case 194:
        {
            if((joinedRoomFlags & 2) != 0)
                return;
            int oldFlags = p.getInt(2);
            int newFlags = p.getInt(3);
            // Only a change of bit 2 between the old and new flags is reported; an unchanged bit
            // shows nothing.
            if((oldFlags & 2) == 0 && (newFlags & 2) != 0)
                showStatus(getText("chn.appr"));
            else
            if((oldFlags & 2) != 0 && (newFlags & 2) == 0)
                showStatus(getText("chn.noappr"));
            break;
        }

        case 193:
            return;

        case 12:
        {
            byte isError[] = p.getBytes(1);
            p.getCString(0);
            // When the first byte of entry 1 is 48, entry 2 holds a five-character command
            // followed by its value. A shorter string makes substring throw, and readLoop drops
            // the packet.
            if(isError[0] == 48)
            {
                String errorMsg = p.getCString(2);
                String cmd5 = errorMsg.substring(0, 5);
                String cmdValue = errorMsg.substring(5);
                if(cmd5.equals("autck"))
                {
                    // The text shown for "autck" skips the first eight characters of the value.
                    String state = cmdValue.substring(8);
                    String text = getText("chn.grant");
                    text = replaceAll(text, "%1", state);
                    showStatus(text);
                } else
                if(cmd5.equals("denjo"))
                {
                    String text = getText("unable to join channel");
                    text = replaceAll(text, "%1", cmdValue);
                    showError(text);
                }
            } else
            {
                String text = p.getString(2);
                replaceAll(replaceAll(text, "\n", " "), "\r", "");
            }
            break;
        }
        }
    }

    // feeds the reader thread from the midlet's queue of received data
    public final int read()
        throws IOException
    {
        // Returns -1 once closed, which ends the byte reads in readLoop.
        if(!open)
            return -1;
        if(buffer == null || bufferPos >= buffer.length)
        {
            bufferPos = 0;
            buffer = null;
            // Blocks by polling the midlet until it yields a non-empty chunk, so null or empty
            // chunks are skipped. Closing from another thread ends the wait.
            while((buffer == null || buffer.length < 1) && open) 
                buffer = midlet.takeResponse();
        }
        if(!open)
            return -1;
        else
            return buffer[bufferPos++] & 0xff;
    }

    private InputStream input;
    private boolean debug;
    private Tj midlet;
    private CamScreen listener;
    private String nick;
    private String roomName;
    private String loginNick;
    private boolean joining;
    private int flags;
    /**
     * Keeps readLoop running; it is set by startSession and cleared by disconnect or a type 0
     * packet.
     */
    private boolean connected;
    private Thread readerThread;
    private byte buffer[];
    private int bufferPos;
    /**
     * Separate from connected: it stops read() and makes readLoop drop a packet, and it starts
     * true from the constructor.
     */
    private boolean open;
    private boolean showErrors;
    private boolean autoJoin;
    private int joinedRoomFlags;
    private int roomId;
    /**
     * Room id of the own nick's last join, or null when no room is joined.
     */
    private String lastRoomId;
    /**
     * List shared by room list packet types 8 and 9; it is replaced when a start bit arrives.
     */
    private StringBuffer lastRoomList;
    private boolean roomMode;

}

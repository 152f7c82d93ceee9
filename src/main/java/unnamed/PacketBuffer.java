package unnamed;

/**
 * Packet layout: byte 0 is the type, byte 1 the id, byte 2 the entry count (unsigned, wraps past
 * 255), then entries, each a 2-byte big-endian length followed by that many bytes.
 */
public final class PacketBuffer
{
    public int length;						    // Stores the current length of the data
    public byte[] data;					        // Stores the actual data
    
    // A small bit of optimized lookup stuff:
    public int[] offsets;					    // The offsets are used for caching to optimise the getEntryLength() method

    // Constructors:
    public PacketBuffer() {
        this.length = 0;
        data = new byte[50];
    }
        
    public PacketBuffer(byte[] packetData) {
        this.data = packetData;
        this.length = packetData.length;
        // Initialize the caching lookup array
        if (packetData[2] != 0) {
            // Example: one int entry at offset 3 has length 4, so the next entry starts at 3 + 4 +
            // 2 = 9.
            int itemCount = packetData[2];
            if (itemCount < 0) // Avoid negative numbers
                itemCount = itemCount + 256;
            // offsets exists only for received packets with entries. Buffers built by the writers,
            // or with a count of 0, cannot be read by index.
            offsets = new int[itemCount];
            offsets[0] = 3; // Entries start after the 3-byte header
            for (int i = 1; i < offsets.length; i++)
                offsets[i] = offsets[i - 1] + getEntryLength(i - 1) + 2;
        }
    }
    
    // All sorts of methods to read the data of such a proto packet you may wonder... ;-)
    // Handy for in the midlet code :)
    
    public final int getType() { return data[0] & 0xff; }
    public final int getId() { return data[1] & 0xff; }
    public final int getCount() { return data[2] & 0xff; } // How many entries?
    
    public final int getEntryLength(int index) {
        // The first two bytes of an entry hold its length
        return readUnsignedShort(offsets[index]);
    }

    private int readUnsignedShort(int pos) {
        return ((data[pos] & 0xff) << 8)
        | (data[pos + 1] & 0xff);
    }

    /**
     * Decodes modified UTF-8. pos points at the inner 2-byte character count that encodeUtf wrote,
     * and len covers that count plus the bytes. Any decoding error yields "".
     */
    private String decodeUtf(int pos, int len) {
        int l = readUnsignedShort(pos);
        char res[] = new char[l];
        int i = 0;
        char c, c2, c3;
        len += pos; // Pos + length = the end
        pos += 2; // The first two bytes are the length
        try {
            while (pos < len) {
                c = (char)data[pos++];
                switch ((c & 0xff) >> 4) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                        res[i] = c; // Normal char;
                        break;
                    case 12: case 13:
                        c2 = (char)data[pos++];
                        res[i] = (char)(((c & 0x1f) << 6) | (c2 & 0x3f));
                        break;
                    case 14:
                        c2 = (char)data[pos++];
                        c3 = (char)data[pos++];
                        res[i] = (char)(((c & 0x0f) << 12) | ((c2 & 0x3f) << 6) | (c3 & 0x3f));
                        break;
                }
                i++; // Continue to the next char
            }
        } catch (Exception e) {
            return "";
        }
        return new String(res);
    }
    
    public final String getString(int index) {
        return decodeUtf(offsets[index] + 2, getEntryLength(index));
    }
    
    public final String getCString(int index) {
        // Drops the trailing null that writeCString adds.
        return new String(data, offsets[index] + 2, getEntryLength(index) - 1);
    }
    
    public final int getInt(int index) {
        int location = offsets[index] + 2;
        return ((data[location++] & 0xff) << 24)
        | ((data[location++] & 0xff) << 16)
        | ((data[location++] & 0xff) << 8)
        | (data[location] & 0xff);
    }
    
    public final byte[] getBytes(int index) {
        byte[] result = new byte[getEntryLength(index)];
        System.arraycopy(data, offsets[index] + 2, result, 0, result.length);
        return result;
    }
    
    public final byte getByte(int index) {
        return data[offsets[index] + 2];
    }
    
    // Append methods
    private void appendBytes(byte[] bytes) {
        // Grows the buffer by the needed size plus 50 spare bytes, so small appends do not
        // reallocate every time.
        if (length + bytes.length >= data.length) {
            byte[] temp = data;
            // Creates an buffer that is large enough
            data = new byte[data.length + 50 + bytes.length];
            // Copies the information in the temp buffer into the large one
            System.arraycopy(temp, 0, data, 0, temp.length);
        }
        // Copies the new array in the data buffer
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
    }
    
    private void writeUnsignedShort(int value) {
        byte[] b = new byte[2];
        b[0] = (byte)((value >> 8) & 0xff);
        b[1] = (byte)(value & 0xff);
        appendBytes(b);
    }
    
    // Used to start creating a new one, reuses byte arrays (great for memory efficiency)
    public final void initHeader(int type, int id) {
        length = 3; // With no items (yet)
        data[2] = 0x00; // no items yet, so send count 0
        data[0] = (byte)(type & 0xFF);
        data[1] = (byte)(id & 0xFF);
    }
    
    public final void writeByte(int b) {
        writeUnsignedShort(1);
        // This local hides the field, so the count below must use this.data.
        byte[] data = new byte[1];
        data[0] = (byte)(b & 0xff);
        appendBytes(data);
        this.data[2]++;
    }
    
    public final void writeBytes(byte[] b) {
        writeUnsignedShort(b.length);
        appendBytes(b);
        data[2]++; // increase number of entries
    }
    
    public final void writeCString(String s) {
        byte[] bytes = s.getBytes();
        byte[] temp = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, temp, 0, bytes.length); // Copies the string buffer in an array
        temp[bytes.length] = 0; // Makes it null terminated
        writeUnsignedShort(bytes.length + 1); // also count the null terminator
        appendBytes(temp);
        data[2]++; // increase number of entries
    }
    
    public final void writeInt(int i) {
        byte[] b = new byte[6];    // 2 bytes for the length, 4 bytes for the data
        b[0] = 0x00;
        b[1] = 4; // length of the data
        b[2] = (byte)((i >> 24) & 0xFF);
        b[3] = (byte)((i >> 16) & 0xFF);
        b[4] = (byte)((i >> 8) & 0xFF);
        b[5] = (byte)(i & 0xFF);
        appendBytes(b);
        data[2]++; // increase number of entries
    }
    
    public final void writeEmpty() {
        writeUnsignedShort(0);
        data[2]++;
    }

    /**
     * Returns a character count (not a byte count) followed by the encoded bytes, as decodeUtf
     * expects. '\0' takes the two-byte form. Example: "é" gives 00 01 C3 A9.
     */
    private static byte[] encodeUtf(String s) {
        byte[] output = new byte[s.length() * 3]; // Init max size
        int o = 0; // Output count
        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007f))
                output[o++] = (byte)(c & 0x7F);
            else if (c > 0x07ff) {
                output[o++] = (byte)(0xe0 | ((c >> 12) & 0x0f));
                output[o++] = (byte)(0x80 | ((c >>  6) & 0x3f));
                output[o++] = (byte)(0x80 | ((c >>  0) & 0x3f));
            } else { // Default
                output[o++] = (byte)(0xc0 | ((c >>  6) & 0x1f));
                output[o++] = (byte)(0x80 | ((c >>  0) & 0x3f));
            }
        }
        byte[] result = new byte[o + 2];
        byte[] temp = output;
        result[0] = (byte)((s.length() >> 8) & 0xff);
        result[1] = (byte)(s.length() & 0xff);
        System.arraycopy(temp, 0, result, 2, o); // Skip first 2 bytes (length)
        return result;
    }
    
    public final void writeUtf(String s) {
        byte[] b = encodeUtf(s);
        // The outer length includes the inner 2-byte count, so "é" is stored as 00 04 00 01 C3 A9.
        writeUnsignedShort(b.length);
        appendBytes(b);
        data[2]++;
    }
}

/*
 * Decodes a JPEG byte array into a PixelImage in two stages. decode walks the marker segments:
 * readFrame sizes one padded sample plane per component, readQuant and readHuffman fill the table
 * fields, and readScan decodes every block into those planes through decodeBlock. decodeBlock
 * draws its bits through decodeHuffman, receive and readBit, which share pos and the bit buffer.
 * At the end-of-image marker, each pixel is read back from the planes and converted to RGB. A
 * frame segment has to come before any scan, because scans write into the planes it allocates.
 */
package unnamed;

/**
 * Software JPEG decoder for phones whose Image.createImage cannot read JPEG. It reads baseline
 * (sequential Huffman) files, greyscale or YCbCr with any sampling up to 2x2 and restart
 * markers, and throws on anything else or on broken data.
 */
public final class ImageDecoder
{
    /**
     * Maps a coefficient's zigzag position, the order the file stores it in, to its row-major
     * index in the 8x8 block; position 2 is row 1, column 0, index 8.
     */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };

    // IDCT_TABLE[x * 8 + u] = C(u) / 2 * cos((2x + 1) u pi / 16), scaled by 4096
    private static final int[] IDCT_TABLE = new int[64];

    private byte[] data;
    private int pos;
    private int bitBuffer;
    private int bitCount;
    private int width;
    private int height;
    private int maxH;
    private int maxV;
    private int restartInterval;
    private int[][] quant = new int[4][];
    // Huffman tables 0-3 are DC, 4-7 are AC
    private int[][] huffValues = new int[8][];
    /**
     * For each table and each code length 1..16, maxCode holds the largest code of that length, or
     * -1 when there is none, and valuePtr holds the offset that turns such a code into an index
     * into huffValues.
     */
    private int[][] maxCode = new int[8][];
    private int[][] valuePtr = new int[8][];
    private int[] compId;
    private int[] compH;
    private int[] compV;
    private int[] compQuant;
    private int[] compDc;
    private int[] compAc;
    private int[] compPred;
    private int[] compWidth;
    /**
     * Holds one sample buffer per component, padded to whole MCUs so that decodeBlock can write
     * full 8x8 blocks at the right and bottom edges.
     */
    private int[][] planes;
    private int[] block = new int[64];

    public final void decode(byte[] bytes, PixelImage image) throws Exception
    {
        data = bytes;
        pos = 0;
        if (readShort() != 0xffd8) throw new Exception("not a JPEG");
        while (true)
        {
            if ((data[pos++] & 0xff) != 0xff) throw new Exception("marker expected");
            // Any extra 0xff bytes before a marker code are fill bytes and are skipped.
            int marker = data[pos++] & 0xff;
            while (marker == 0xff) marker = data[pos++] & 0xff;
            if (marker == 0xd9) break;
            // The segment length counts its own two bytes, so end falls just past the segment;
            // markers not matched below, such as application segments, are skipped by jumping
            // there.
            int end = pos + readShort();
            // 0xc0 and 0xc1 are the sequential Huffman frames; the other frame markers up to 0xcf
            // throw. A scan uses continue because readScan leaves pos at the marker after the
            // entropy data, and jumping to end, which covers only the scan header, would rewind
            // into that data.
            if (marker == 0xc0 || marker == 0xc1) readFrame();
            else if (marker == 0xc4) readHuffman(end);
            else if (marker == 0xdb) readQuant(end);
            else if (marker == 0xdd) restartInterval = readShort();
            else if (marker == 0xda) { readScan(); continue; }
            else if (marker >= 0xc2 && marker <= 0xcf) throw new Exception("unsupported JPEG");
            pos = end;
        }
        if (planes == null) throw new Exception("no frame");
        image.create(width, height);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int lum = sample(0, x, y);
                if (planes.length == 1)
                {
                    image.setPixel(x, y, lum, lum, lum);
                }
                else
                {
                    int cb = sample(1, x, y) - 128;
                    int cr = sample(2, x, y) - 128;
                    // This is the JFIF conversion in 16.16 fixed point: 91881, 22554, 46802 and
                    // 116130 are 1.402, 0.34414, 0.71414 and 1.772 times 65536. For example, cr =
                    // 100 adds (91881 * 100) >> 16 = 140 to red.
                    image.setPixel(x, y, clamp(lum + ((91881 * cr) >> 16)),
                                   clamp(lum - ((22554 * cb + 46802 * cr) >> 16)),
                                   clamp(lum + ((116130 * cb) >> 16)));
                }
            }
        }
    }

    private int sample(int c, int x, int y)
    {
        // Scales pixel coordinates down to the component's own resolution. For chroma with factor
        // 1 and maxH 2, pixel x = 5 reads column 5 * 1 / 2 = 2.
        return planes[c][(y * compV[c] / maxV) * compWidth[c] + x * compH[c] / maxH];
    }

    private static int clamp(int v)
    {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private int readShort()
    {
        int v = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
        pos += 2;
        return v;
    }

    private void readFrame() throws Exception
    {
        if (data[pos++] != 8) throw new Exception("unsupported precision");
        height = readShort();
        width = readShort();
        int n = data[pos++] & 0xff;
        // Only one or three components are accepted; decode reads three as Y, Cb and Cr in frame
        // order.
        if ((n != 1 && n != 3) || width == 0 || height == 0) throw new Exception("unsupported frame");
        compId = new int[n];
        compH = new int[n];
        compV = new int[n];
        compQuant = new int[n];
        compDc = new int[n];
        compAc = new int[n];
        compPred = new int[n];
        compWidth = new int[n];
        planes = new int[n][];
        maxH = 1;
        maxV = 1;
        for (int i = 0; i < n; i++)
        {
            compId[i] = data[pos++] & 0xff;
            compH[i] = (data[pos] >> 4) & 15;
            compV[i] = data[pos++] & 15;
            compQuant[i] = data[pos++] & 3;
            if (compH[i] < 1 || compH[i] > 2 || compV[i] < 1 || compV[i] > 2) throw new Exception("unsupported sampling");
            if (compH[i] > maxH) maxH = compH[i];
            if (compV[i] > maxV) maxV = compV[i];
        }
        // Rounds up to whole MCUs of 8*maxH by 8*maxV pixels. For width 100 and maxH 2, (100 + 15)
        // / 16 = 7 MCUs, so a component with factor 2 gets a stride of 112 and a component with
        // factor 1 a stride of 56.
        int mcusX = (width + 8 * maxH - 1) / (8 * maxH);
        int mcusY = (height + 8 * maxV - 1) / (8 * maxV);
        for (int i = 0; i < n; i++)
        {
            compWidth[i] = mcusX * compH[i] * 8;
            planes[i] = new int[compWidth[i] * mcusY * compV[i] * 8];
        }
    }

    private void readQuant(int end)
    {
        while (pos < end)
        {
            // The low nibble picks the slot and the high nibble the precision, where 0 means one
            // byte per entry. Entries stay in zigzag order, and decodeBlock indexes them by zigzag
            // position.
            int precision = (data[pos] >> 4) & 15;
            int[] table = quant[data[pos++] & 3] = new int[64];
            for (int k = 0; k < 64; k++)
            {
                table[k] = precision == 0 ? data[pos++] & 0xff : readShort();
            }
        }
    }

    private void readHuffman(int end)
    {
        while (pos < end)
        {
            // Class 0 (DC) or 1 (AC) and destination 0..3 become slot 0..3 or 4..7. A segment may
            // hold several tables, so the loop runs until end.
            int t = ((data[pos] >> 4) & 1) * 4 + (data[pos] & 3);
            int countPos = pos + 1;
            int total = 0;
            for (int l = 0; l < 16; l++) total += data[countPos + l] & 0xff;
            int[] values = huffValues[t] = new int[total];
            for (int i = 0; i < total; i++) values[i] = data[countPos + 16 + i] & 0xff;
            int[] max = maxCode[t] = new int[17];
            int[] ptr = valuePtr[t] = new int[17];
            int code = 0;
            int k = 0;
            // Builds canonical codes: each length starts at the previous length's last code plus
            // one, doubled. With counts 0, 1, 5 for lengths 1 to 3, length 2 gets code 0, and
            // length 3 gets codes 2..6 with max 6 and ptr 1 - 2 = -1, so the 3-bit code 4 reads
            // value index 3.
            for (int l = 1; l <= 16; l++)
            {
                int count = data[countPos + l - 1] & 0xff;
                // ptr holds the value index minus the first code of this length
                ptr[l] = k - code;
                code += count;
                k += count;
                max[l] = count == 0 ? -1 : code - 1;
                code <<= 1;
            }
            pos = countPos + 16 + total;
        }
    }

    private void readScan() throws Exception
    {
        if (planes == null) throw new Exception("scan before frame");
        int n = data[pos++] & 0xff;
        int[] scan = new int[n];
        for (int i = 0; i < n; i++)
        {
            // Scan components are named by id, so each one is matched to its frame index before
            // its table slots are stored.
            int id = data[pos++] & 0xff;
            int c = 0;
            while (c < compId.length && compId[c] != id) c++;
            if (c == compId.length) throw new Exception("unknown component");
            scan[i] = c;
            compDc[c] = (data[pos] >> 4) & 3;
            compAc[c] = 4 + (data[pos++] & 3);
        }
        pos += 3;
        int mcusX, mcusY;
        // A scan with one component is non-interleaved: each MCU is one block, and the block count
        // comes from the component's own size. With width 100, factor 1 and maxH 2, that is (100 +
        // 1) / 2 = 50 samples and (50 + 7) / 8 = 7 blocks across.
        if (n == 1)
        {
            int c = scan[0];
            mcusX = ((width * compH[c] + maxH - 1) / maxH + 7) / 8;
            mcusY = ((height * compV[c] + maxV - 1) / maxV + 7) / 8;
        }
        else
        {
            mcusX = (width + 8 * maxH - 1) / (8 * maxH);
            mcusY = (height + 8 * maxV - 1) / (8 * maxV);
        }
        resetScan();
        int total = mcusX * mcusY;
        for (int m = 0; m < total; m++)
        {
            if (restartInterval > 0 && m > 0 && m % restartInterval == 0)
            {
                // Expects one of the markers 0xffd0..0xffd7 straight after the previous interval's
                // padding bits.
                if ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xf8) != 0xd0) throw new Exception("restart marker missing");
                pos += 2;
                resetScan();
            }
            int mx = m % mcusX;
            int my = m / mcusX;
            for (int i = 0; i < n; i++)
            {
                int c = scan[i];
                if (n == 1)
                {
                    decodeBlock(c, mx * 8, my * 8);
                    continue;
                }
                for (int v = 0; v < compV[c]; v++)
                {
                    for (int h = 0; h < compH[c]; h++)
                    {
                        decodeBlock(c, (mx * compH[c] + h) * 8, (my * compV[c] + v) * 8);
                    }
                }
            }
        }
    }

    private void resetScan()
    {
        bitCount = 0;
        // Drops unread padding bits so the next read starts on a byte boundary, and zeroes the DC
        // predictors, as a new scan or restart interval requires.
        for (int c = 0; c < compPred.length; c++) compPred[c] = 0;
    }

    private int readBit() throws Exception
    {
        if (bitCount == 0)
        {
            bitBuffer = data[pos++] & 0xff;
            // A 0xff data byte is followed by a stuffed zero, which is skipped here; any other
            // byte after it means a marker inside the entropy data.
            if (bitBuffer == 0xff)
            {
                if (data[pos] != 0) throw new Exception("unexpected marker");
                pos++;
            }
            bitCount = 8;
        }
        bitCount--;
        return (bitBuffer >> bitCount) & 1;
    }

    private int receive(int bits) throws Exception
    {
        int v = 0;
        // Reads bits most significant first. With 3 bits, a read value of 2 is below 4, so -7 is
        // added, giving -5; a read value of 6 stays 6. Zero bits give 0.
        for (int i = 0; i < bits; i++) v = (v << 1) | readBit();
        // values below half the range are negative
        if (bits > 0 && v < (1 << (bits - 1))) v += (-1 << bits) + 1;
        return v;
    }

    private int decodeHuffman(int t) throws Exception
    {
        if (huffValues[t] == null) throw new Exception("missing Huffman table");
        int code = 0;
        for (int l = 1; l <= 16; l++)
        {
            code = (code << 1) | readBit();
            // A code of length l is complete once it is no greater than that length's maximum;
            // lengths with max -1 never match.
            if (code <= maxCode[t][l]) return huffValues[t][valuePtr[t][l] + code];
        }
        throw new Exception("bad Huffman code");
    }

    private void decodeBlock(int c, int bx, int by) throws Exception
    {
        int[] q = quant[compQuant[c]];
        if (q == null) throw new Exception("missing quantization table");
        for (int k = 0; k < 64; k++) block[k] = 0;
        // DC is coded as the difference from the component's previous block, and the Huffman
        // symbol gives that difference's bit count.
        compPred[c] += receive(decodeHuffman(compDc[c]));
        block[0] = compPred[c] * q[0];
        for (int k = 1; k < 64; k++)
        {
            // The high nibble is a run of zero coefficients and the low nibble is the value's bit
            // count. With size 0, 0xf0 skips sixteen zeros (15 here plus the loop step), and any
            // other symbol ends the block.
            int rs = decodeHuffman(compAc[c]);
            int s = rs & 15;
            if (s == 0)
            {
                if (rs != 0xf0) break;
                k += 15;
                continue;
            }
            k += rs >> 4;
            if (k > 63) throw new Exception("bad coefficient");
            block[ZIGZAG[k]] = receive(s) * q[k];
        }
        // Separable inverse DCT in 12-bit fixed point, rows first, then columns. Each pass adds
        // 2048 before shifting to round, and the final +128 undoes the level shift.
        int[] tmp = new int[64];
        for (int y = 0; y < 8; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                int sum = 0;
                for (int u = 0; u < 8; u++) sum += block[y * 8 + u] * IDCT_TABLE[x * 8 + u];
                tmp[y * 8 + x] = (sum + 2048) >> 12;
            }
        }
        int[] plane = planes[c];
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 8; y++)
            {
                int sum = 0;
                for (int v = 0; v < 8; v++) sum += tmp[v * 8 + x] * IDCT_TABLE[y * 8 + v];
                plane[(by + y) * compWidth[c] + bx + x] = clamp(((sum + 2048) >> 12) + 128);
            }
        }
    }

    static
    {
        // Runs once at class load. For u = 0 the factor is sqrt(0.5) / 2, about 0.3536, which is
        // stored as 1448 for every x.
        for (int x = 0; x < 8; x++)
        {
            for (int u = 0; u < 8; u++)
            {
                double cu = u == 0 ? Math.sqrt(0.5) : 1.0;
                IDCT_TABLE[x * 8 + u] = (int)Math.floor(cu / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16) * 4096 + 0.5);
            }
        }
    }
}

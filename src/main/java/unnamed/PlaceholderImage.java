package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Decodes the first image of a GIF stream (colour tables, LZW, interlace and the transparent
 * index) for platforms whose Image.createImage cannot read GIF. load returns 0 when the image was
 * decoded and 1 when the stream holds no GIF image it can read.
 */
public final class PlaceholderImage {

    private DataInputStream in = null;
    private int width = 0;
    private int height = 0;
    private int[] rgb = null;

    public final int load(DataInputStream dis) {
        in = dis;
        try {
            byte[] signature = new byte[6];
            in.readFully(signature);
            if (!new String(signature).startsWith("GIF")) {
                return 1;
            }
            // Logical screen width and height, then the flags, background index and aspect ratio
            readShort();
            readShort();
            int flags = in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            int[] table = (flags & 0x80) != 0 ? readColorTable(flags & 7) : null;
            int transparent = -1;

            for (;;) {
                int block = in.readUnsignedByte();
                if (block == 0x21) {
                    // Extension; only the graphic control extension is read, for its transparent index
                    if (in.readUnsignedByte() == 0xF9) {
                        in.readUnsignedByte();
                        int control = in.readUnsignedByte();
                        readShort();
                        int index = in.readUnsignedByte();
                        if ((control & 1) != 0) {
                            transparent = index;
                        }
                    }
                    skipBlocks();
                } else if (block == 0x2C) {
                    readShort();
                    readShort();
                    width = readShort();
                    height = readShort();
                    flags = in.readUnsignedByte();
                    if ((flags & 0x80) != 0) {
                        table = readColorTable(flags & 7);
                    }
                    if (table == null) {
                        return 1;
                    }
                    if (transparent >= 0 && transparent < table.length) {
                        table[transparent] = 0;
                    }
                    byte[] indexes = decodeLzw(width * height);

                    // Interlaced rows come in four passes: every 8th from 0, every 8th from 4,
                    // every 4th from 2 and every 2nd from 1.
                    int[] start = { 0, 4, 2, 1 };
                    int[] step = { 8, 8, 4, 2 };
                    boolean interlaced = (flags & 0x40) != 0;
                    rgb = new int[width * height];
                    int i = 0;
                    for (int pass = 0; pass < (interlaced ? 4 : 1); pass++) {
                        for (int y = interlaced ? start[pass] : 0; y < height; y += interlaced ? step[pass] : 1) {
                            for (int x = 0; x < width; x++) {
                                rgb[y * width + x] = table[indexes[i++] & 0xFF];
                            }
                        }
                    }
                    return 0;
                } else {
                    // The trailer or an unknown block before any image
                    return 1;
                }
            }
        } catch (Exception e) {
            System.out.println("PlaceholderImage.load():Exception = " + e);
            return 1;
        }
    }

    public final Image getImage() {
        return Image.createRGBImage(rgb, width, height, true);
    }

    private int readShort() throws IOException {
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    private int[] readColorTable(int sizeBits) throws IOException {
        int[] colors = new int[2 << sizeBits];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xFF000000 | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }
        return colors;
    }

    private void skipBlocks() throws IOException {
        int size;
        while ((size = in.readUnsignedByte()) > 0) {
            in.skipBytes(size);
        }
    }

    /**
     * Variable-length LZW codes read from the data sub-blocks, least significant bit first. Pixels
     * the data does not reach stay at index 0.
     */
    private byte[] decodeLzw(int size) throws IOException {
        int minCodeSize = in.readUnsignedByte();
        int clear = 1 << minCodeSize;
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        byte[] out = new byte[size];
        int n = 0;
        int old = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int blockLeft = 0;

        while (n < size) {
            while (bits < codeSize) {
                if (blockLeft == 0 && (blockLeft = in.readUnsignedByte()) == 0) {
                    return out;
                }
                datum |= in.readUnsignedByte() << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            if (old == -1) {
                out[n++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int inCode = code;
            int top = 0;
            // A code not yet in the table is the previous string plus its own first character
            if (code >= available) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                if (available == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = inCode;
            while (top > 0 && n < size) {
                out[n++] = stack[--top];
            }
        }
        return out;
    }
}

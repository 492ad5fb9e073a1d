/*
 * Reads image and grid data out of five bundled resource files. loadAll caches every entry of the
 * first three files in memory. loadImage uses that cache when it can and otherwise scans the file
 * up to the wanted entry. loadFrames does the same scan in the fifth file and splits the entry
 * into two byte grids. Any read failure shows a fatal error screen.
 */
package core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    /**
     * Raw entry bytes by [file][entry]. Only loadAll fills it, and only for files 0 to 2, so slots
     * 3 and 4 stay null.
     */
    private static byte[][][] frames = new byte[5][][];
    private static String[] resourcePaths = new String[]{"/0.res", "/1.res", "/2.res", "/3.res", "/4.res"};

    // Each resource file holds an entry count followed by length-prefixed entries.
    public static void loadAll() {
        try {
            // An exception ends the whole loop, so files after a failing one stay uncached and
            // later loads for them fall back to streaming.
            for(int fileIndex = 0; fileIndex < 3; ++fileIndex) {
                DataInputStream stream;
                int entryCount = (stream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePaths[fileIndex]))).readInt();
                frames[fileIndex] = new byte[entryCount][];

                for(int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                    int length = stream.readInt();
                    frames[fileIndex][entryIndex] = new byte[length];
                    stream.readFully(frames[fileIndex][entryIndex], 0, length);
                }

                stream.close();
            }
        } catch (Exception e) {
            MainCanvas.showFatalError("Please re-run the file read failures such as the problem is still there, reinstall the game");
            e.printStackTrace();
        }

    }

    public static Image loadImage(int fileIndex, int entryIndex) {
        try {
            // On a cache hit the image is built from memory. An entryIndex past the cached count
            // throws, which goes to the error path and returns null.
            if (frames[fileIndex] != null && frames[fileIndex][entryIndex] != null) {
                return Image.createImage(frames[fileIndex][entryIndex], 0, frames[fileIndex][entryIndex].length);
            } else {
                DataInputStream stream;
                (stream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePaths[fileIndex]))).readInt();

                // Each earlier entry is skipped by its length prefix; for entryIndex 2, entries 0
                // and 1 are skipped before entry 2's length is read.
                for(int skipIndex = 0; skipIndex < entryIndex; ++skipIndex) {
                    stream.skipBytes(stream.readInt());
                }

                byte[] data;
                stream.readFully(data = new byte[stream.readInt()]);
                stream.close();
                return Image.createImage(data, 0, data.length);
            }
        } catch (Exception e) {
            MainCanvas.showFatalError("ImagePlease re-run the file read failures such as the problem is still there, reinstall the game");
            e.printStackTrace();
            return null;
        }
    }

    public static byte[][][] loadFrames(int fileIndex, int entryIndex) {
        try {
            // Since frames[4] is never filled in this class, each call streams the fifth file and
            // skips to the entry.
            if (frames[4] != null && frames[4][entryIndex] != null) {
                return decodeFrames(frames[4][entryIndex]);
            } else {
                DataInputStream stream;
                (stream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePaths[4]))).readInt();

                for(int skipIndex = 0; skipIndex < entryIndex; ++skipIndex) {
                    stream.skipBytes(stream.readInt());
                }

                byte[] data;
                stream.readFully(data = new byte[stream.readInt()]);
                stream.close();
                return decodeFrames(data);
            }
        } catch (Exception e) {
            MainCanvas.showFatalError("arrayPlease re-run the file read failures such as the problem is still there, reinstall the game");
            e.printStackTrace();
            return null;
        }
    }

    private static byte[][][] decodeFrames(byte[] data) {
        // Entry layout: int width, int height, then two layers of height rows, each row width
        // bytes long. For width 3 and height 2 that is 8 + 2 * 2 * 3 = 20 bytes.
        int width = readInt32(data, 0);
        int height = readInt32(data, 4);
        int offset = 8;
        byte[][][] layers = new byte[2][height][width];

        for(int layer = 0; layer < 2; ++layer) {
            for(int row = 0; row < height; ++row) {
                System.arraycopy(data, offset, layers[layer][row], 0, width);
                offset += width;
            }
        }

        return layers;
    }

    // Reads a big-endian 32-bit integer.
    private static int readInt32(byte[] data, int offset) {
        // The masks stop a byte's sign extension from spilling into higher bits; for example,
        // bytes 0, 0, 1, 0xFF give 256 + 255 = 511, where an unmasked last byte would have set
        // every bit.
        return data[offset++] << 24 | data[offset++] << 16 & 16711680 | data[offset++] << 8 & '\uff00' | data[offset] & 255;
    }
}

/*
 * Shows a full-screen splash image for about two seconds, then hands control back to the Midlet to
 * build the game screen. The image resource is read whole, and decryptPayload checks an 8-byte
 * header. It derives an RC4 key by SHA-1 hashing the header salt with a 16-byte key taken from two
 * decoded names, decrypts the body, and verifies a trailing SHA-1 MAC before Image.createImage
 * uses the result. The RC4 state and the SHA-1 state are instance fields, so resetDigest must
 * precede each hash and initKeyStream each decryption. The run thread paints roughly every 50 ms,
 * decodes one keyTable entry per frame, and calls exitApp once the shown time passes durationMs.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {

    /**
     * Target frame length; run sleeps for whatever part of it the decode and paint did not use.
     */
    private int frameDelayMs;
    private long durationMs;
    /**
     * Grows only while the canvas is shown, so hidden time does not count toward durationMs.
     */
    private long elapsedMs;
    /**
     * Static and replaced by each constructor that takes a MIDlet; getOtherDisplayable and exitApp
     * read it, and exitApp casts it to Midlet.
     */
    public static MIDlet midlet;
    private Image splashImage;
    /**
     * decryptPayload rejects any input whose first byte differs from this value, which both
     * constructors set to 2.
     */
    private byte headerVersion;
    private final byte[] rc4State;
    private int rc4I;
    private int rc4J;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Counts hashed bits, not bytes: compressBlock adds 512 for each 64-byte block.
     */
    private long byteCount;
    /**
     * Number of bytes waiting in buffer for a full 64-byte block, from 0 to 63 between calls.
     */
    private int bufferLength;
    private byte[] buffer;
    /**
     * Holds the 80 expanded schedule words for one block; writeDigest sets it and buffer to null
     * once the hash is finished.
     */
    private int[] messageWords;

    private static String[] resourceNames;

    /* Entries are decoded one per frame while the splash is shown */
    public static int[] keyTable;

    static {
        keyTable = new int[20];
        int[] key = keyTable;
        key[0] = -1350108876;
        key[1] = -181995430;
        key[2] = -212396678;
        key[3] = -891338734;
        key[4] = 1525174899;
        key[5] = 788113438;
        key[6] = 176972495;
        key[7] = -370427909;
        key[8] = -826680513;
        key[9] = -70338085;
        key[10] = -1208234311;
        key[11] = 503361085;
        key[12] = 1039136038;
        key[13] = -1688538602;
        key[14] = -262150384;
        key[15] = -397872297;
        key[16] = -1371672587;
        key[17] = 1229635673;
        key[18] = -397872297;
        key[19] = -340263986;

        /*Assigning the unmasked names to the resourceNames array*/
        resourceNames = new String[]{
            unmaskName(""),
            unmaskName(""),
            unmaskName("")
        };
    }

    /**
     * Next keyTable slot to decode; it keeps growing past 20, and decodeNextKey ignores those
     * later values.
     */
    private int decodeIndex = 0;

    /* Removes the repeating five-value XOR mask from a stored name */
    private static String unmaskName(String s) {
        // XORs position i with one of five fixed values chosen by i modulo 5, so positions 0 and 5
        // share a mask; an empty input returns an empty string.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 80;
                    break;
                default:
                    mask = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        String result = new String(chars);
        System.out.println("good");
        return result;
    }

    /**
     * RC4 key schedule: fills the permutation with 0 to 255, then swaps each slot with one chosen
     * by the running sum of state and key bytes, repeating the key when it is shorter than 256.
     * Masking with 0xff keeps indexes in range even though the signed bytes may be negative,
     * because the sum modulo 256 is unchanged. Both stream indexes are reset, so output starts at
     * the first keystream byte.
     */
    private final void initKeyStream(byte[] in) {
        int x, y = 0, t;
        for (x = 0; x < 256; x++) {
            rc4State[x] = (byte) x;
        }
        for (x = 0; x < 256; x++) {
            y = (y + rc4State[x] + in[x % in.length]) & 0xff;
            t = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = (byte) t;
        }
        rc4I = rc4J = 0;
    }

    /**
     * Decrypts len bytes of the array in place, continuing the current keystream.
     */
    private final void decryptInPlace(byte[] string1, int ofs, int len) {
        xorKeystream(string1, ofs, string1, ofs, len);
    }

    private final void xorKeystream(byte in[], int inOfs, byte out[], int outOfs, int len) {
        // The indexes are loaded from fields and written back at the end, so consecutive calls
        // form one continuous keystream.
        int i = rc4I;
        int j = rc4J;
        int t, n;

        for (n = 0; n < len; n++) {
            i = (i + 1) & 0xff;
            j = (j + rc4State[i]) & 0xff;

            t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = (byte) t;

            // Masking only the second byte still gives the correct sum modulo 256; the result
            // picks the keystream byte that is XORed into the input.
            t = (rc4State[i] + (rc4State[j] & 0xff)) & 0xff;
            t = (in[inOfs + n] ^ rc4State[t]);
            out[outOfs + n] = (byte) t;
        }
        rc4I = i;
        rc4J = j;
    }

    private final void resetDigest() {
        // SHA-1 starting values; the method also empties the partial-block count and allocates
        // fresh buffers, which writeDigest released.
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        byteCount = bufferLength = 0;
        hashE = -1009589776;
        buffer = new byte[64];
        messageWords = new int[80];
    }

    private final void updateDigest(byte[] b, int offset, int length) {

        // First tops up a partly filled block. For example, with 50 bytes buffered and 30 new
        // ones, 14 bytes complete the block, it is compressed, and 16 remain. If fewer than r
        // bytes arrive, this step is skipped and they are only appended below.
        if (bufferLength > 0) {
            int r = 64 - bufferLength;
            if (length >= r) {
                System.arraycopy(b, offset, buffer, bufferLength, r);
                compressBlock(buffer, 0);
                bufferLength = 0;
                offset += r;
                length -= r;
            }
        }

        // Whole blocks are hashed straight from the caller's array without copying.
        while (length >= 64) {
            compressBlock(b, offset);
            offset += 64;
            length -= 64;
        }

        // The remainder, under 64 bytes, waits in buffer for the next update or for writeDigest.
        System.arraycopy(b, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    /**
     * Finalizes the current hash and returns the 20-byte result; resetDigest must run before the
     * next hash.
     */
    private final byte[] digest() {
        byte[] digestBytes = new byte[20];
        writeDigest(digestBytes, 0);
        return digestBytes;
    }

    private final void writeDigest(byte out[], int outOfs) {

        byte[] b = buffer;
        if (b != null) {
            // Total message length in bits: the bits from compressed blocks plus 8 per buffered
            // byte, taken before the padding byte is added.
            long octCount = byteCount;
            int padFrom = bufferLength;
            octCount += padFrom << 3;

            b[padFrom++] = (byte) 128;

            // If the 0x80 byte leaves fewer than 8 bytes for the length, the block is zero-filled
            // and compressed, and the length goes into a new block of padding. For example, 57
            // buffered bytes make padFrom 58, which takes this branch.
            if (padFrom > 56) {
                while (padFrom < 64) {
                    b[padFrom++] = 0;
                }
                compressBlock(b, 0);
                padFrom = 0;
            }

            while (padFrom < 56) {
                b[padFrom++] = 0;
            }

            // The bit count is stored big-endian in the last 8 bytes of the final block.
            writeInt(b, 56, (int) (octCount >> 32));
            writeInt(b, 60, (int) (octCount));

            compressBlock(b, 0);

            // Releasing the buffers marks the hash as finished. A second call skips the padding
            // and only rewrites the same five words, and updateDigest fails until resetDigest
            // runs.
            buffer = null;
            messageWords = null;
        }

        // The output is the five state words, each written most significant byte first.
        writeInt(out, outOfs, hashA);
        writeInt(out, outOfs + 4, hashB);
        writeInt(out, outOfs + 8, hashC);
        writeInt(out, outOfs + 12, hashD);
        writeInt(out, outOfs + 16, hashE);
    }

    private final void compressBlock(byte[] b, int bOfs) {
        int i, t, a, bb, c, d, e;
        int[] x = messageWords;

        // Reads the 64-byte block as sixteen big-endian words; the top byte needs no mask because
        // its sign bits are shifted out.
        for (i = 0; i < 16; i++, bOfs += 4) {
            x[i] = ((int) b[bOfs] << 24)
                    | (((int) b[bOfs + 1] & 0xff) << 16)
                    | (((int) b[bOfs + 2] & 0xff) << 8)
                    | ((int) b[bOfs + 3] & 0xff);
        }

        // Expands the schedule to 80 words, each the XOR of four earlier words rotated left by one
        // bit.
        for (i = 16; i < 80; i++) {
            t = (x[i - 3] ^ x[i - 8] ^ x[i - 14] ^ x[i - 16]);
            x[i] = (t << 1) | (t >>> 31);
        }

        a = hashA;
        bb = hashB;
        c = hashC;
        d = hashD;
        e = hashE;

        // Four stages of 20 steps, each with its own mixing function and constant. Every step
        // rotates a left by 5 and rotates b left by 30 as it moves into c.
        for (i = 0; i < 20; i++) {
            t = ((a << 5) | (a >>> 27))
                    + ((bb & c) | ((~bb) & d)) + e
                    + x[i] + 0x5a827999;
            e = d;
            d = c;
            c = (bb << 30) | (bb >>> 2);
            bb = a;
            a = t;
        }

        for (; i < 40; i++) {
            t = ((a << 5) | (a >>> 27))
                    + (bb ^ c ^ d) + e
                    + x[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (bb << 30) | (bb >>> 2);
            bb = a;
            a = t;
        }

        for (; i < 60; i++) {
            t = ((a << 5) | (a >>> 27))
                    + ((bb & c) | (bb & d) | (c & d)) + e
                    + x[i] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (bb << 30) | (bb >>> 2);
            bb = a;
            a = t;
        }

        for (; i < 80; i++) {
            t = ((a << 5) | (a >>> 27))
                    + (bb ^ c ^ d) + e
                    + x[i] + 0xca62c1d6;
            e = d;
            d = c;
            c = (bb << 30) | (bb >>> 2);
            bb = a;
            a = t;
        }

        // Adds the block result into the running state, modulo 2^32 through int overflow.
        hashA += a;
        hashB += bb;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 512;
    }

    /**
     * Stores a 32-bit integer as four bytes at the specified offset.
     *
     * @param b byte array to contain the int
     * @param offset Offset of the byte array
     * @param val Value to be stored
     */
    private static void writeInt(byte[] b, int offset, int val) {
        // Most significant byte first, the order that readInt reads and that the SHA-1 length
        // field needs.
        b[offset] = (byte) (val >>> 24);
        b[offset + 1] = (byte) (val >>> 16);
        b[offset + 2] = (byte) (val >>> 8);
        b[offset + 3] = (byte) val;
    }

    public SplashCanvas() {
        headerVersion = 2;
        rc4State = new byte[256];
    }

    /* Initialise the time and count*/
    public SplashCanvas(MIDlet midlet1) {
        // Sets the version byte and RC4 state first, because loadSplashImage needs both. The image
        // is then loaded before this canvas becomes current, so the first paint can draw it.
        headerVersion = 2;
        rc4State = new byte[256];
        frameDelayMs = 50;
        durationMs = 2000;
        elapsedMs = 0;
        midlet = midlet1;
        loadSplashImage();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns the current displayable, or null when there is none or when it is a SplashCanvas.
     */
    public static Displayable getOtherDisplayable() {
        return ((Display.getDisplay(midlet).getCurrent() == null)
                ? null : (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas)
                        ? null : Display.getDisplay(midlet).getCurrent());
    }

    public final void start2() {
        new Thread(this).start();
    }

    public final void run() {
        // Loops until more than durationMs of shown time has passed. Each frame adds at most
        // frameDelayMs, so with 2000 and 50 at least 41 frames run, enough to decode all 20
        // keyTable entries. While the canvas is not shown, the loop keeps turning without adding
        // time.
        while (elapsedMs <= durationMs) {
            if (isShown()) {
                long t1 = System.currentTimeMillis();
                decodeNextKey();
                repaint();
                serviceRepaints();
                // The frame cost includes the decode step and the synchronous serviceRepaints.
                int totalTime = (int) (System.currentTimeMillis() - t1);
                if (totalTime < frameDelayMs) {
                    try {
                        Thread.sleep(frameDelayMs - totalTime);
                    } catch (Exception e) {
                    }

                    // Only the sleep time is added here; for example, 12 ms of drawing adds 38 ms,
                    // while a frame of 50 ms or more adds exactly 50.
                    elapsedMs += frameDelayMs - totalTime;
                } else {
                    elapsedMs += frameDelayMs;
                }
            }
        }
        stop();
        try {
            // Any exception from the hand-off to Midlet is ignored, and the thread then ends.
            exitApp();
        } catch (Exception e) {
        }
    }

    private final void stop() {
    }

    /* Loading splash image from resource using Decryption*/
    private final void loadSplashImage() {
        try {
            // The resource path is decoded from resourceNames[0] and looked up through the String
            // class. If decryptStream returns null, the length access throws, and the catch below
            // destroys the MIDlet, as it also does for unreadable image data.
            InputStream is = decodeString("").getClass().getResourceAsStream(decodeString(resourceNames[0]));
            byte[] buffer = decryptStream(is);
            splashImage = Image.createImage(buffer, 0, buffer.length);

        } catch (Exception ex) {
            ex.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    /* Reads the whole stream and decrypts its contents*/
    public final byte[] decryptStream(InputStream is) {
        byte[] buffer = new byte[1024];
        byte[] encryptedBuffer = null;
        int i;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Stops at the end of the stream (-1) or at a read of zero bytes.
            while ((i = is.read(buffer)) > 0) {
                baos.write(buffer, 0, i);
            }
            encryptedBuffer = baos.toByteArray();

            // The 16-byte key is built from the first 8 bytes of two decoded names. A name shorter
            // than 8 bytes makes arraycopy throw, so this method returns null.
            byte[] key = new byte[16];
            //copying the first half portion of the key to main key
            System.arraycopy(decodeString(resourceNames[2]).getBytes(), 0, key, 0, 8);
            //copying the second half portion of the key to following index in the key array (that index being 8)
            System.arraycopy(decodeString(resourceNames[1]).getBytes(), 0, key, 8, 8);

            return decryptPayload(key, encryptedBuffer);

        } catch (Exception ex) {
            // Every failure, including a read error, a bad header or a failed MAC check, yields
            // null rather than an exception.
            return null;
        }
    }

    /*Decodes one keyTable entry per frame*/
    private final void decodeNextKey() {
        // Each call turns the entry's low 16 bits into one character and decodes it at position 0,
        // where the XOR term is 0. The stored value therefore becomes that character minus one,
        // with 0 wrapping to 65535. Slots past 19 are skipped.
        if (decodeIndex < 20) {
            keyTable[decodeIndex]
                    = decodeString("" + (char) keyTable[decodeIndex]).charAt(0);
        }
        decodeIndex++;
    }

    public final void exitApp() throws Exception {
        ((Midlet) midlet).prepare();
        ((Midlet) midlet).startScreen();
    }

    protected final void paint(Graphics g) {
        /* Background color  */
        g.setColor(0);
        // Clears to black on every paint, so without an image only a black screen shows.
        g.fillRect(0, 0, getWidth(), getHeight());

        /* Foreground color */
        g.setColor(0xFFFFFF);
        /* Drawing the image image, x, y, g.HCENTER | g.VCENTER */
        if (splashImage != null) {
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, g.HCENTER | g.VCENTER);
        }
    }

    /**
     * Performs the RC4 decryption and checks the SHA-1 MAC.
     */
    private final byte[] decryptPayload(byte[] key, byte[] string) {
        byte[] encrypted, push, decrypted, endKey;
        int length;
        int outLen, dataLen;

        length = string.length;

        /* Layout: an 8-byte header whose first byte is the version and whose
         * remaining bytes salt the key, then the encrypted body, which holds
         * two ints, the data and a 20-byte MAC at its end.
         */
        if ((length < (BYTES_IN_HEADER + BYTES_IN_MAC + BYTES_IN_INT * 2)) || (string[0] != headerVersion)) {
            throw new IllegalArgumentException();
        }

        encrypted = string;

        resetDigest();
        // The RC4 key is the SHA-1 of the seven salt bytes followed by the caller's key, so the
        // same key produces a different keystream for each salt.
        updateDigest(encrypted, 1, 7);
        updateDigest(key, 0, key.length);

        initKeyStream(digest());

        push = new byte[length - 8];
        // Decrypts everything after the header, MAC included; for example, a 100-byte input gives
        // 92 decrypted bytes.
        xorKeystream(encrypted, 8, push, 0, length - 8);
        decrypted = push;

        resetDigest();
        // The MAC covers all eight header bytes and the decrypted body up to the MAC. With 100
        // input bytes that is bytes 0 to 71 of decrypted, and the MAC sits at 72 to 91.
        updateDigest(encrypted, 0, 8);
        updateDigest(decrypted, 0, length - BYTES_IN_HEADER - BYTES_IN_MAC);

        endKey = digest();
        // Compares all 20 bytes and throws at the first mismatch.
        for (int i = 0; i < 20; i++) {
            if (endKey[i] != decrypted[length - BYTES_IN_HEADER - BYTES_IN_MAC + i]) {
                throw new IllegalArgumentException();
            }
        }

        // The first int sets the output array size; the second must equal -1, or the input is
        // rejected.
        outLen = readInt(decrypted, 0);
        dataLen = readInt(decrypted, 4);
        byte[] data;
        data = new byte[outLen];
        if (dataLen != -1) {
            throw new IllegalArgumentException();
        }
        // Copies the bytes between the two ints and the MAC, 64 for a 100-byte input. outLen must
        // be at least that, or arraycopy throws, and any bytes beyond the copied length stay zero.
        System.arraycopy(decrypted, BYTES_IN_INT * 2, data, 0, length - BYTES_IN_HEADER - BYTES_IN_MAC - (BYTES_IN_INT * 2));
        return data;

    }

    private static final int BYTES_IN_INT = 4;
    private static final int BYTES_IN_HEADER = 8;
    private static final int BYTES_IN_MAC = 20;

    private static int readInt(byte[] in, int ofs) {
        // Big-endian, the reverse of writeInt; each byte is masked so its sign does not spread
        // into the higher bits.
        return (((int) in[ofs] & 0xff) << 24)
                | (((int) in[ofs + 1] & 0xff) << 16)
                | (((int) in[ofs + 2] & 0xff) << 8)
                | ((int) in[ofs + 3] & 0xff);
    }

    /* Reverses the character obfuscation applied to stored text*/
    public static String decodeString(String s) {
        // Each character becomes its value minus one, XORed with its position; subtraction binds
        // tighter than XOR in Java. For example, an 'e' (101) at position 2 gives 100 ^ 2 = 102,
        // which is 'f'.
        char[] buff = new char[s.length()];
        s.getChars(0, s.length(), buff, 0);
        char p = 0;
        for (int i = 0; i < buff.length; i++) {
            buff[i] = (char) ((int) buff[i] - 1 ^ p++);
        }
        return new String(buff);
    }

}

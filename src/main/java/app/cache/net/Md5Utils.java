/*
 * Computes MD5 digests of strings, byte arrays and streams and renders them as hex. md5Hex and
 * md5HexStrict hash a string's platform-default-charset bytes into lower-case hex, while md5Bytes
 * uses explicit UTF-8 and md5Digest takes raw bytes. The stream methods feed 1024-byte chunks into
 * a MessageDigest before finishing it.
 */
package app.cache.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Lookup tables mapping a nibble value 0 to 15 to its hex digit, chosen by the toLowerCase
     * flag of encodeHex.
     */
    private static final char[] HEX_LOWER = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] HEX_UPPER = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String md5Hex(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source.getBytes());
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, this returns the source's decimal hashCode, which is not a
            // 32-character hex string.
            return String.valueOf(source.hashCode());
        }
    }

    public static String md5HexStrict(String keyStr) {
        StringBuilder md5;
        MessageDigest md5Instance = null;
        md5 = new StringBuilder();
        try {
            md5Instance = MessageDigest.getInstance("MD5");
            byte[] byteArray = md5Instance.digest(keyStr.getBytes());
            for (int i = 0; i < byteArray.length; i++) {
                // OR-ing with 0x100 forces three hex digits so a leading zero survives: byte 0x0a
                // gives "10a", and substring(1, 3) keeps "0a".
                md5.append(Integer.toHexString(0x100 | (byteArray[i] & 0xff)).substring(1, 3));
            }
        } catch (NoSuchAlgorithmException e) {
            // Unlike md5Hex, a missing MD5 algorithm surfaces here as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return md5.toString();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hexStr = Integer.toHexString(bytes[i] & 0xFF);
            // Pads single-digit values: 0x0a gives "a", which is emitted as "0a".
            if (hexStr.length() == 1) {
                sb.append('0');
            }
            sb.append(hexStr);
        }
        return sb.toString();
    }


    public static byte[] md5Bytes(final String s) {
        return md5Digest(utf8Bytes(s));
    }

    public static byte[] utf8Bytes(final String data) {
        return getBytes(data, Charset.forName("UTF-8"));
    }

    private static byte[] getBytes(final String data, final Charset charset) {
        // A null string yields null rather than an empty array.
        return (data == null) ? null : data.getBytes(charset);
    }


    public static MessageDigest updateDigest(MessageDigest digest, InputStream data) throws IOException {
        byte[] buffer = new byte[1024];
        // Reads until read returns -1; the stream is left open for the caller to close.
        for (int read = data.read(buffer, 0, 1024); read > -1; read = data.read(buffer, 0, 1024)) {
            digest.update(buffer, 0, read);
        }

        return digest;
    }

    public static byte[] md5OfStream(InputStream data) throws IOException {
        return digestStream(newMd5Digest(), data);
    }

    private static byte[] digestStream(final MessageDigest messageDigest, final InputStream data) throws IOException {
        return updateDigest(messageDigest, data).digest();
    }

    public static MessageDigest newMd5Digest() {
        return getDigest("MD5");
    }

    public static MessageDigest getDigest(final String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }


    public static char[] encodeHex(final byte[] data) {
        return encodeHex(data, true);
    }

    public static byte[] md5Digest(final byte[] data) {
        return newMd5Digest().digest(data);
    }


    public static char[] encodeHex(final byte[] data, final boolean toLowerCase) {
        return encodeHex(data, toLowerCase ? HEX_LOWER : HEX_UPPER);
    }

    protected static char[] encodeHex(final byte[] data, final char[] toDigits) {
        final int l = data.length;
        // Each byte yields two characters, so the output is twice the input length.
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // The byte is sign-extended to int, but masking keeps only the wanted nibble: for byte
            // 0xAB, 0xF0 & it gives 0xA0, which shifts to 10 ('a'), and 0x0F & it gives 11 ('b').
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }
}

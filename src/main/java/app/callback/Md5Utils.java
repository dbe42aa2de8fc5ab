/*
 * Computes MD5 digests of strings, byte arrays and streams and formats digests as hex. Strings are
 * encoded either with the platform default charset (md5HexOrHash, md5Hex) or as UTF-8
 * (md5Utf8Bytes). Streams are read in 1 KB chunks through updateDigest. Three encoders produce the
 * hex: bytesToHex, the 0x100 offset in md5Hex, and encodeHex with a chosen digit table.
 */
package app.callback;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    /**
     * Indexed by a nibble value from 0 to 15.
     */
    private final static char[] HEX = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f'};
    private final static char[] HEX_UPPERCASE = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
            'B', 'C', 'D', 'E', 'F'};

    /**
     * Returns 32 lowercase hex digits, or the decimal String.hashCode (possibly negative) if MD5
     * is unavailable, so callers can get either format.
     */
    public static String md5HexOrHash(String str) {
        String desc = null;
        try {
            MessageDigest md5;
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            desc = bytesToHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            desc = String.valueOf(str.hashCode());
        }
        return desc;
    }

    // 将字节流转换为十六进制字符串
    private static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder();
        //把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            // Widening sign-extends the byte, so adding 256 maps -1 to 255 ("ff"); values under 16
            // get a leading zero, so 10 becomes "0a".
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    public static byte[] md5Utf8Bytes(String str) {
        return md5Digest(utf8Bytes(str));
    }

    //获取MD5加密算法实例
    public static MessageDigest newMd5Digest() {
        return Md5Utils.getDigest("MD5");
    }

    public static byte[] utf8Bytes(String str) {
        return encodeString(str, Charset.forName("UTF-8"));
    }

    public static byte[] md5Digest(byte[] data) {
        return newMd5Digest().digest(data);
    }

    /**
     * An unknown algorithm is rethrown as an unchecked IllegalArgumentException.
     */
    public static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] encodeString(String str, Charset charset) {
        return str == null ? null : str.getBytes(charset);
    }

    public static String md5Hex(String str) {
        MessageDigest md5;
        StringBuilder md5str = new StringBuilder();
        try {
            //生成一个MD5加密计算摘要
            md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(str.getBytes());
            //把每一个byte 做一个与运算 0xff;
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 to the masked byte forces three hex digits, for example 10 gives
                // "10a" and -1 gives "1ff", and substring keeps the last two.
                md5str.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1, 3));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        return md5str.toString();
    }

    public static MessageDigest updateDigest(MessageDigest digest,
                                             InputStream data) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Reads until end of stream; the stream is left open for the caller.
        while ((read = data.read(buffer, 0, buffer.length)) > -1) {
            digest.update(buffer, 0, read);
        }
        return digest;
    }

    protected static char[] encodeHex(byte[] data, char[] toDigits) {
        int l = data.length;
        // Two characters per byte: high nibble first, then low, so 0xAB becomes 'a','b' with HEX.
        char[] out = new char[l << 1];
        int i = 0;
        for (int j = 0; i < l; i++) {
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    public static char[] toLowerHexChars(byte[] data) {
        return toHexChars(data, true);
    }

    public static byte[] digestStream(InputStream data) throws IOException {
        return digestStreamWith(newMd5Digest(), data);
    }

    private static byte[] digestStreamWith(MessageDigest digest, InputStream data)
            throws IOException {
        return updateDigest(digest, data).digest();
    }

    public static char[] toHexChars(byte[] data, boolean lowercase) {
        return encodeHex(data, lowercase ? HEX : HEX_UPPERCASE);
    }

}

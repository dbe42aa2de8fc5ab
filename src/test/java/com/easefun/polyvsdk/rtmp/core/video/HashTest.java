/*
 * Checks that every MD5 helper in app.cache.net.Md5Utils, app.callback.Md5Utils and HashUtils
 * gives the same digest of "abc", whether it takes a string or a stream. Helpers that return raw
 * bytes are passed through their own class's hex encoder, so encoding and hashing are checked
 * together. HashUtils.sha256Hex is checked against the standard SHA-256 value for the same input.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;

/**
 * The project's MD5 helpers agree on a known input.
 */
public class HashTest {

    /**
     * The expected hex is lowercase, so every form must produce lowercase; toHexChars does so when
     * given true.
     */
    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

    @Test
    public void md5FormsGiveTheKnownHex() throws Exception {
        assertEquals(MD5_ABC, app.cache.net.Md5Utils.md5Hex("abc"));
        assertEquals(MD5_ABC, app.cache.net.Md5Utils.md5HexStrict("abc"));
        assertEquals(MD5_ABC, new String(app.cache.net.Md5Utils.encodeHex(app.cache.net.Md5Utils.md5Bytes("abc"))));
        assertEquals(MD5_ABC, new String(app.cache.net.Md5Utils.encodeHex(app.cache.net.Md5Utils.md5OfStream(new ByteArrayInputStream("abc".getBytes())))));
        assertEquals(MD5_ABC, app.callback.Md5Utils.md5HexOrHash("abc"));
        assertEquals(MD5_ABC, app.callback.Md5Utils.md5Hex("abc"));
        assertEquals(MD5_ABC, new String(app.callback.Md5Utils.toLowerHexChars(app.callback.Md5Utils.md5Utf8Bytes("abc"))));
        assertEquals(MD5_ABC, new String(app.callback.Md5Utils.toHexChars(app.callback.Md5Utils.digestStream(new ByteArrayInputStream("abc".getBytes())), true)));
        assertEquals(MD5_ABC, HashUtils.md5Hex("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtils.sha256Hex("abc"));
    }
}

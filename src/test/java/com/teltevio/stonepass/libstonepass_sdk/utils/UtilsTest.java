/*
 * Checks the low-level helpers the UAF code builds on: little-endian TLV integers, whole-entry
 * facet id matching, parsing of UAF message JSON, hex and digest conversion, and salted PIN
 * hashes. Each test feeds fixed inputs and compares exact outputs.
 */
package com.teltevio.stonepass.libstonepass_sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltevio.stonepass.libstonepass_sdk.DigestUtil;
import com.teltevio.stonepass.libstonepass_sdk.HexUtil;

import com.teltevio.stonepass.libstonepass_sdk.msg.client.UAFMessage;

import org.junit.Test;

import crypto.HashUtil;
import host.HostTest;

/** The encoding, hashing and facet rules the UAF flows rest on. */
public class UtilsTest extends HostTest {
    @Test
    public void tlvIntegersAreLittleEndian() {
        // The low byte comes first, so 0x3E01 gives 01 3E. With no length the result is two bytes:
        // 70000 is 0x11170, so only 70 11 remain and the third byte is dropped.
        assertArrayEquals(new byte[]{0x01, 0x3E}, Utils.encodeInt(0x3E01));
        assertArrayEquals(new byte[]{0x70, 0x11}, Utils.encodeInt(70000));
        // With a length of 4, all four bytes are written from low to high.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, Utils.encodeInt(0x12345678, 4));
    }

    @Test
    public void facetCheckMatchesWholeIdsOnly() {
        // The trusted list may be a JSON array or comma-separated text, and only a whole entry
        // matches. So ab is not accepted by abc, while a:b is found after a:bc.
        assertTrue(Utils.checkFacetId("android:apk-key-hash:ab/c", "[\"android:apk-key-hash:ab/c\"]"));
        assertFalse(Utils.checkFacetId("android:apk-key-hash:ab", "[\"android:apk-key-hash:abc\"]"));
        assertTrue(Utils.checkFacetId("a:b", "a:bc, a:b"));
        // An empty id never matches, even against an empty entry, and a null list accepts nothing.
        assertFalse(Utils.checkFacetId("", "[\"\"]"));
        assertFalse(Utils.checkFacetId("a:b", null));
    }

    @Test
    public void messageHelpersReadWhatTheyParse() {
        // extract returns the uafProtocolMessage string, or null for text that is not JSON.
        assertEquals("[{}]", Utils.extract("{\"uafProtocolMessage\":\"[{}]\"}"));
        assertNull(Utils.extract("not json"));
        assertEquals("abc", Utils.loadFromJsonChannelBinding("{\"tlsUnique\":\"abc\"}").tlsUnique);
        UAFMessage message = new UAFMessage();
        message.loadFromJsonChannelBinding("{\"tlsUnique\":\"abc\"}");
        assertEquals("abc", message.channelBinding.tlsUnique);
        // Parsing a registration request array fills username on each element; malformed JSON
        // gives null.
        assertEquals("bob", Utils.loadFromJsonregistrationRequests("[{\"username\":\"bob\"}]")[0].username);
        assertNull(Utils.loadFromJsonregistrationRequests("{"));
        assertTrue(Utils.isJSONValid("[1]") && Utils.isJSONValid("{}"));
        // Only an object or an array counts as valid; a bare number does not.
        assertFalse(Utils.isJSONValid("1234"));
    }

    @Test
    public void hexDigestAndSaltedHashes() {
        // An odd-length hex string is read as if it had a leading 0, and toHex writes lowercase.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xbc}, HexUtil.fromHex("abc"));
        assertEquals("00ff10", HexUtil.toHex(HexUtil.fromHex("00FF10")));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtil.hashToHex("abc", "SHA-1"));
        assertEquals("0a", Utils.toHexString(new byte[]{10}));

        // The uid holds the salted hash of the PIN's SHA-256; the key ID hashes it again, so both
        // must be reproducible from the salt.
        String salt = HashUtil.generateSalt();
        String pin = DigestUtil.hashToHex("1234", "SHA-256");
        // verifyHash accepts the PIN hash against its salted value and rejects another PIN's hash.
        // Two different salts give different salted hashes for the same PIN.
        assertTrue(HashUtil.verifyHash(pin, HashUtil.saltedHash(pin, salt)));
        assertFalse(HashUtil.verifyHash(DigestUtil.hashToHex("4321", "SHA-256"), HashUtil.saltedHash(pin, salt)));
        assertFalse(HashUtil.saltedHash(pin, salt).equals(HashUtil.saltedHash(pin, HashUtil.generateSalt())));
    }
}

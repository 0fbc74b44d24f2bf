/*
 * Hashes text to an MD5 hex string.
 */
package com.dorderel.thedownloader.objects;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Auth {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Signum 1 reads the digest as positive; %032x keeps leading zero digits, so the
            // result is always 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

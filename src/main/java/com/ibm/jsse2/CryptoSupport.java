/*
 * Obtains a Cipher, or a new SecureRandom on each call, from the installed providers.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Obtains the cryptographic services from the installed providers.
 */
final class CryptoSupport
{
    private CryptoSupport()
    {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException
    {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            // Folding the padding failure into NoSuchAlgorithmException, with the original as its
            // cause, leaves callers one exception to catch.
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    static SecureRandom getSecureRandom()
    {
        return new SecureRandom();
    }
}

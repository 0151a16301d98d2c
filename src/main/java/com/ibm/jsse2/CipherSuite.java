/*
 * Describes the bulk ciphers of the record layer; each one checks once, when the class loads,
 * whether an installed provider offers its transformation.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

/**
 * The bulk ciphers that protect the records.
 */
final class CipherSuite
{
    /**
     * With no transformation there is nothing to look up, so the null cipher is always allowed.
     */
    static final BulkCipher NULL_BULK_CIPHER = new BulkCipher("NULL", null, 0, false);
    static final BulkCipher AES_CBC_BULK_CIPHER = new BulkCipher("AES_CBC", "AES/CBC/NoPadding", 16, false);

    private CipherSuite()
    {
    }

    static final class BulkCipher
    {
        private final String name;
        final String transformation;
        final int ivSize;
        final boolean ivPrefixed;
        // whether the installed providers offer the transformation
        final boolean allowed;

        BulkCipher(String name, String transformation, int ivSize, boolean ivPrefixed)
        {
            this.name = name;
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.ivPrefixed = ivPrefixed;
            this.allowed = (transformation == null) || isAvailable(transformation);
        }

        /**
         * CryptoSupport.getCipher throws NoSuchAlgorithmException both for an unknown algorithm
         * and for an unknown padding, so either one makes the cipher not allowed.
         */
        private static boolean isAvailable(String transformation)
        {
            try {
                CryptoSupport.getCipher(transformation);
                return true;
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
}

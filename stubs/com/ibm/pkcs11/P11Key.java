/*
 * Stand-in for a key held on a PKCS#11 token (a device, not rebuilt here):
 * a secret key over raw key bytes, which rm() removes from the token.
 */
package com.ibm.pkcs11;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class P11Key implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private byte[] key;

    public P11Key(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    // null once the key is removed
    @Override
    public byte[] getEncoded() {
        return (key == null) ? null : key.clone();
    }

    // removes the key from the token
    public void rm() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }
}

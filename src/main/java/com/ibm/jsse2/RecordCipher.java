/*
 * Encrypts and decrypts TLS record fragments in place, in a byte array or a ByteBuffer, for one
 * direction of a connection. create picks either the shared pass-through NULL_CIPHER or a new
 * instance bound to one Cipher, key and mode. Block ciphers take the padBlock/padBuffer and
 * unpadBlock/unpadBuffer path, and for TLS 1.1 and later they also add or strip a random leading
 * block. When isGcm matches, records go through encryptGcm/decryptGcm instead. Those methods
 * re-initialize the Cipher for each record with a nonce from buildNonce and AAD from buildAad,
 * then advance the shared SequenceCounter, so records must be processed in sequence order. finish
 * ends the instance's use of its cipher and key.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Static fields initialize in textual order, so NULL_CIPHER and debug are built before the strings
 * table is filled. The no-argument constructor does not read strings, which is what keeps that
 * order workable.
 */
final class RecordCipher
{
    /**
     * Shared pass-through instance handed out by create for NULL_BULK_CIPHER. Its null cipher
     * makes encrypt and decrypt return the input length untouched.
     */
    static final RecordCipher NULL_CIPHER = new RecordCipher(); 

    /**
     * Stays null when the Debug lookup returns null, and every trace block checks this before
     * calling Debug.isOn.
     */
    private static final Debug debug = Debug.getInstance(xorToString(xorChars("")));

    private final ProtocolVersion protocol;
    /**
     * Null only in NULL_CIPHER; each encrypt/decrypt entry point tests this first and passes data
     * through.
     */
    private final Cipher cipher;
    /**
     * Zero means no padding and no explicit leading block; the constructor folds a reported size
     * of 1 into 0.
     */
    private int blockSize;
    private final SecretKey key;
    private final boolean ivPrefixed;

    /**
     * Supplies the random leading block for TLS 1.1+ block encryption and the 8 explicit nonce
     * bytes per AEAD record.
     */
    private SecureRandom random;
    
    /**
     * Holds the base IV passed in or from cachedIv; the AEAD paths cast it to IvParameterSpec and
     * use its bytes as the leading part of every nonce.
     */
    private AlgorithmParameterSpec paramSpec;
    /**
     * Created only for TLS 1.1+ with isGcm true, and read by buildAad and advanced after each
     * successful AEAD record.
     */
    private SequenceCounter sequence;
    /**
     * Tag size in bytes; GCMParameterSpec wants bits, hence TAG_LENGTH * 8 = 128.
     */
    static final int TAG_LENGTH = 16;
    
    /**
     * Zero-filled IVs keyed by length and shared by every instance that reaches cachedIv, created
     * lazily on first use.
     */
    private static Hashtable<Integer,IvParameterSpec> ivCache;
    
    // Pass-through cipher: data is neither encrypted nor decrypted.
    private RecordCipher()
    {
        // With cipher null every operation passes data through, so only protocol is needed.
        protocol = ProtocolVersion.DEFAULT;
        cipher = null;
        key = null;
        ivPrefixed = false;
    }

    private RecordCipher(ProtocolVersion protocol,
                         CipherSuite.BulkCipher bulkCipher,
                         SecretKey keyMaterial,
                         IvParameterSpec baseIV,
                         SecureRandom random,
                         boolean encryptMode)
        throws NoSuchAlgorithmException
    {
        try {
            this.protocol = protocol;
            cipher = CryptoSupport.getCipher(bulkCipher.transformation);
            this.key = keyMaterial;
            int mode = (encryptMode) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            ivPrefixed = bulkCipher.ivPrefixed;
            // A caller may pass null, in which case a SecureRandom from CryptoSupport is used for
            // all explicit IV and nonce bytes.
            this.random = (random == null) ?
                CryptoSupport.getSecureRandom() : random;
            // Only a decrypting TLS 1.1+ instance without an IV gets a zero IV of ivSize bytes.
            // Decrypt then strips the first blockSize bytes of each record's output for those
            // versions.
            if ((baseIV == null) && (bulkCipher.ivSize != 0)) { 
                if ((mode == Cipher.DECRYPT_MODE) && (protocol.version >= ProtocolVersion.TLS11.version)) {   
                    baseIV = cachedIv(bulkCipher.ivSize);
                }
            }
            this.paramSpec = baseIV;
            if(!isGcm(cipher)) {
                cipher.init(mode, key, baseIV, this.random);
                if ((debug != null) && Debug.isOn(strings[1])) {
                    System.out.println(strings[3] +
                            bulkCipher.transformation +
                            strings[2] +
                            cipher.getProvider());
                }
            }
            else {
                // encryptGcm and decryptGcm call init again for every record with a nonce from
                // buildNonce. So this spec and the AAD of six ones are not what record data is
                // processed with; this init prepares the cipher before getBlockSize.
                byte[] baseEncoding = {};
                byte[] aad = { 1, 1, 1, 1, 1, 1 };
                GCMParameterSpec gcmParamSpec = new GCMParameterSpec(TAG_LENGTH * 8, baseEncoding);
                cipher.init(mode, key, gcmParamSpec);
                cipher.updateAAD(aad, 0, aad.length);
            }   
            // Cipher.getBlockSize returns 0 for non-block ciphers, and a reported 1 is treated the
            // same, so both skip padding.
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0; 
            }
            // Only this combination creates the counter; buildAad callers dereference it.
            if ((protocol.version >= ProtocolVersion.TLS11.version) && isGcm(cipher)) { 
                sequence = new SequenceCounter();
            }
        }
        catch (NoSuchAlgorithmException e) {
            // Rethrown as is so it is not wrapped a second time by the generic handler below.
            throw e;
        } catch (Exception e) {
            // Any other setup failure, such as a bad key or parameters, is reported as
            // NoSuchAlgorithmException naming the bulk cipher.
            throw new NoSuchAlgorithmException(strings[4] + bulkCipher, e);
        } catch (ExceptionInInitializerError ex) {
            throw new NoSuchAlgorithmException(strings[4] + bulkCipher, ex);
        }
    }

    /**
     * Rejects a bulk cipher whose allowed flag is false before any Cipher is created. The null
     * bulk cipher maps to the shared NULL_CIPHER rather than a new object.
     */
    static RecordCipher create(ProtocolVersion protocol,
                               CipherSuite.BulkCipher bulkCipher,
                               SecretKey key,
                               IvParameterSpec iv,
                               SecureRandom random,
                               boolean encryptMode)
            throws NoSuchAlgorithmException {
        if (!bulkCipher.allowed) {
            throw new NoSuchAlgorithmException(strings[24] + bulkCipher);
        }
        return (bulkCipher == CipherSuite.NULL_BULK_CIPHER) ? NULL_CIPHER
                : new RecordCipher(protocol, bulkCipher, key, iv, random,
                        encryptMode);
    }

    /**
     * Returns one zero-filled IvParameterSpec per length, allocating it on first request. For
     * example, two calls with 16 return the same object.
     */
    private static IvParameterSpec cachedIv(int ivLength) {
        if (ivCache == null) {
            ivCache = new Hashtable<Integer,IvParameterSpec>(5);
        }
        IvParameterSpec iv = ivCache.get(ivLength);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[ivLength]);
            ivCache.put(ivLength, iv);
        }
        return iv;
    }

    /**
     * Returns the number of bytes the record occupies after encryption, starting at offset. For
     * block ciphers src must have room after len for the leading block and padding, or padBlock
     * throws IllegalArgumentException.
     */
    int encrypt(byte[] src, int offset, int len, byte type) {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return encryptGcm(src, offset, len, type);
        }
        try {
            // For blockSize 16, len 20 on TLS 1.1+ the data shifts right 16 bytes behind a random
            // block (len 36). padBlock then grows it to 48, and 48 is returned.
            if (blockSize != 0) {
                if (protocol.version >= ProtocolVersion.TLS11.version) {
                    byte[] nonce = new byte[blockSize];
                    random.nextBytes(nonce);
                    // System.arraycopy handles overlapping source and target, so shifting the data
                    // right within src is correct before the nonce is written in front.
                    System.arraycopy(src, offset, src,
                                        offset + nonce.length, len);
                    System.arraycopy(nonce, 0, src, offset, nonce.length);
                    len += nonce.length;
                }
                len = padBlock(src, offset, len, blockSize);
            }
            if ((debug != null) && Debug.isOn(strings[9])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[13] + len);
                dump(hd, src, offset, len);
            }
            // In-place update on the same array. A stateful block cipher must output exactly the
            // bytes given, otherwise the record length would be wrong, so any shortfall throws
            // with the provider name.
            int encrypted = cipher.update(src, offset, len, src, offset);
            if (encrypted != len) {
                throw new RuntimeException(strings[12] +
                        cipher.getProvider().getName());
            }
            return encrypted;
        } catch (ShortBufferException e) {
            // A too-small output array is reported as an index error rather than a checked
            // exception.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Encrypts bb's bytes from position to limit in place, returning the encrypted length.
     * Afterwards limit marks the end of the encrypted record.
     */
    int encrypt(ByteBuffer bb, byte type)
    {
        int size = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return size;
        }
        if (isGcm(cipher)) {
            return encryptGcm(bb, type);
        }
        try {
            int mark = bb.position();
            if (blockSize != 0) {
                if (protocol.version >= ProtocolVersion.TLS11.version) {

                    byte[] nonce = new byte[blockSize];
                    random.nextBytes(nonce);

                    byte[] temporary = null;

                    // Both branches move the content right by nonce.length and raise limit by the
                    // same amount. bb.limit throws IllegalArgumentException if that passes the
                    // capacity.
                    int limit = bb.limit();
                    if (bb.hasArray()) {
                        int startOffset = bb.arrayOffset();
                        byte[] array = bb.array();
                        System.arraycopy(array, mark + startOffset,
                                array, mark + startOffset + nonce.length,
                                (limit - mark));
                        bb.limit(limit + nonce.length);
                    } else {
                        // Direct or read-only-array buffers have no accessible array, so the
                        // content is copied out and written back shifted.
                        temporary = new byte[limit - mark];
                        bb.get(temporary, 0, limit - mark);
                        bb.position(mark + nonce.length);
                        bb.limit(limit + nonce.length);
                        bb.put(temporary);
                    }

                    // The random block goes in front of the shifted data, and position returns to
                    // mark so padBuffer measures the whole record including it.
                    bb.position(mark);
                    bb.put(nonce);
                    bb.position(mark);
                }
                // padBuffer leaves position and limit at the padded end; resetting position to
                // mark exposes the full padded record to the cipher.
                size = padBuffer(bb, blockSize);
                bb.position(mark);
            }
            if ((debug != null) && Debug.isOn(strings[9])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[13] + size);
                dump(hd, bb);
                bb.position(mark);
            }
            // The duplicate is the input view and bb the output view over the same bytes. Both
            // should advance by the same count, which the next check verifies.
            ByteBuffer dup = bb.duplicate();
            int encrypted = cipher.update(dup, bb);
            if (bb.position() != dup.position()) {
                throw new RuntimeException(strings[11]);
            }
            if (encrypted != size) {
                throw new RuntimeException(strings[12] +
                        cipher.getProvider().getName());
            }
            return encrypted;
        } catch (ShortBufferException e) {
            RuntimeException rte = new RuntimeException(e.toString());
            rte.initCause(e);
            throw rte;
        }
    }

    /**
     * Writes explicit nonce, ciphertext and tag back over bb from its position. For 100 bytes of
     * content that is 8 + 100 + 16 = 124 bytes, and the new limit and position are offset + 124.
     */
    private int encryptGcm(ByteBuffer bb, byte type) {
        int offset = bb.position();
        int len = bb.remaining();
        int limit = bb.limit();
        byte[] explicitNonce = new byte[8];
        random.nextBytes(explicitNonce);
        // The AAD length field is the plaintext length, matching what decryptGcm computes from the
        // received size minus 24.
        byte[] aad = buildAad(sequence.getBytes(), type, len);
        byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(),
                explicitNonce);
        // Content is read with absolute gets, leaving bb's position at offset for the later
        // writes.
        byte[] data = new byte[limit - offset];
        for (int i = 0; i < data.length; i++) {
            data[i] = bb.get(offset + i);
        }
        if ((debug != null) && Debug.isOn(strings[9])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[19]);
            dump(hd, nonce);
            System.out.println(strings[18]);
            dump(hd, aad);
            System.out.println(strings[20] + len);
            dump(hd, data);
        }
        byte[] outbuf = new byte[(limit - offset) + TAG_LENGTH];
        GCMParameterSpec gcmParamSpec = new GCMParameterSpec(TAG_LENGTH * 8,
                nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmParamSpec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(data, 0, data.length, outbuf, 0);
            if ((debug != null) && Debug.isOn(strings[9])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[28]);
                dump(hd, outbuf);
            }
        } catch (Exception e) {
            // Any init or encryption failure becomes an unchecked exception, and the sequence
            // counter is not advanced.
            throw new RuntimeException(strings[21] + e.getMessage());
        }
        int size = outbuf.length + explicitNonce.length;
        byte[] ciphertext = new byte[size];
        System.arraycopy(explicitNonce, 0, ciphertext, 0,
                explicitNonce.length);
        System.arraycopy(outbuf, 0, ciphertext, explicitNonce.length,
                outbuf.length);
        // Advanced only after a successful seal, so the next record's AAD carries the next
        // sequence number.
        sequence.increment();
        int endPos = offset + ciphertext.length;
        // limit grows by 24 over the plaintext end, so bb must have that much capacity past the
        // original data.
        bb.limit(endPos);
        bb.position(offset);
        bb.put(ciphertext, 0, ciphertext.length);
        bb.position(endPos);
        return ciphertext.length;
    }

    /**
     * Decrypts in place and returns the plaintext length, which the plaintext occupies from
     * offset.
     */
    int decrypt(byte[] buf, 
                int offset, 
                int len, 
                byte type) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            // A record shorter than the 8 explicit nonce bytes plus the 16-byte tag cannot be
            // valid, so it is rejected before any copying.
            if (len < 8 + TAG_LENGTH) {
                throw new BadPaddingException(strings[14]);
            }
            return decryptGcm(buf, offset, len, type);
        }
        try {
            int decrypted = cipher.update(buf, offset, len, buf, offset);
            if (decrypted != len) {
                throw new RuntimeException(strings[12] +
                        cipher.getProvider().getName());
            }
            if ((debug != null) && Debug.isOn(strings[9])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                dump(hd, buf, offset, decrypted);
            }
            // For blockSize 16 and len 48 ending in byte 11, unpadBlock returns 48 − 12 = 36. On
            // TLS 1.1+ the leading 16 bytes are then dropped, giving 20.
            if (blockSize != 0) {
                decrypted = unpadBlock(buf,
                                        offset,
                                        decrypted,
                                        blockSize,
                                        protocol);
                if (protocol.version >= ProtocolVersion.TLS11.version) {
                    // After unpadding there must still be a whole leading block to remove;
                    // anything less is reported as bad padding.
                    if (decrypted < blockSize) {
                        throw new BadPaddingException(strings[14]);
                    }
                    System.arraycopy(buf, offset + blockSize, buf, offset,
                        decrypted - blockSize);
                    decrypted -= blockSize;
                }
            }
            return decrypted;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Decrypts bb's remaining bytes in place. Afterwards position and limit both sit at the end of
     * the recovered content.
     */
    int decrypt(ByteBuffer bb,
                byte type) throws BadPaddingException {
        byte[] temporary;

        int size = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return size;
        }
        if (isGcm(cipher)) {
            // Same minimum as the array version: 8 nonce bytes plus a 16-byte tag.
            if (size < 8 + TAG_LENGTH) {
                throw new BadPaddingException(strings[14]);
            }
            return decryptGcm(bb, type);
        }
        try {
            int mark = bb.position();
            ByteBuffer dup = bb.duplicate();
            // In-place decryption through a duplicate view as input; both views share content, so
            // bb receives the plaintext.
            int decrypted = cipher.update(dup, bb);
            if (decrypted != size) {
                throw new RuntimeException(strings[12] +
                        cipher.getProvider().getName());
            }
            if ((debug != null) && Debug.isOn(strings[9])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                bb.position(mark);
                dump(hd, bb);
            }
            if (blockSize != 0) {
                // unpadBuffer measures from mark, so position must be reset there after the cipher
                // and trace moved it.
                bb.position(mark);
                decrypted = unpadBuffer(bb, blockSize, protocol);
                if (protocol.version >= ProtocolVersion.TLS11.version) {

                    temporary = null;

                    // The unpadded data must still contain the whole leading block being removed.
                    if (decrypted < blockSize) {

                        throw new BadPaddingException(strings[14]);
                    }

                    // Both branches move content from mark + blockSize down to mark and shrink
                    // limit by blockSize, dropping the leading block.
                    int limit = bb.limit();
                    if (bb.hasArray()) {

                        int startOffset = bb.arrayOffset();
                        byte[] array = bb.array();
                        System.arraycopy(array, mark + startOffset + blockSize,
                                array, mark + startOffset,
                                (limit - mark - blockSize));

                        bb.limit(limit - blockSize);
                    } else {

                        temporary = new byte[limit - mark - blockSize];
                        bb.position(mark + blockSize);
                        bb.get(temporary);
                        bb.position(mark);
                        bb.put(temporary);
                        bb.limit(limit - blockSize);
                    }

                    // Leaves the buffer positioned at the end of the shifted content, the same
                    // state the non-TLS 1.1 path leaves after unpadBuffer.
                    bb.position(bb.limit());
                }
            }
            return decrypted;
        } catch (ShortBufferException e) {
            RuntimeException rte = new RuntimeException(e.toString());
            rte.initCause(e);
            throw rte;
        }
    }

    /**
     * Appends 1 to blockSize pad bytes, each holding count − 1, so the total becomes a multiple of
     * blockSize. For blockSize 16: len 31 gets one byte 0 (32), and len 32 gets sixteen bytes of
     * 15 (48).
     */
    private static int padBlock(byte[] src, int offset,
                                int len, int blockSize) {
        // The +1 reserves room for the final length byte, which is why an already aligned length
        // still gains a full block.
        int newlen = len + 1;
        if (newlen % blockSize != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte)(newlen - len);
        // The array must already hold the padded length; nothing is reallocated.
        if (src.length < offset + newlen) {
            throw new IllegalArgumentException(strings[30]);
        }
        int pos = offset + len;
        for (int i = 0; i < pad; i++) {
            src[pos++] = (byte)(pad - 1);
        }
        return newlen;
    }

    /**
     * Same arithmetic as padBlock on bb's remaining bytes, raising limit to cover the padding. It
     * returns with position and limit both at the padded end, so bb needs capacity for it.
     */
    private static int padBuffer(ByteBuffer bb, int blockSize) {
        int len = bb.remaining();
        int offset = bb.position();
        int newlen = len + 1;
        if (newlen % blockSize != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte)(newlen - len);

        bb.limit(newlen + offset);
        int pos = offset + len;
        for (int i = 0; i < pad; i++) {
            bb.put(pos++, (byte)(pad - 1));
        }
        bb.position(pos);
        bb.limit(pos);
        return newlen;
    }

    /**
     * Removes padding whose last byte gives the count of pad bytes before it, returning len − (pad
     * + 1). For len 48 ending in 11 the result is 36, after checking the eleven bytes before it.
     */
    private static int unpadBlock(byte[] src, int offset,
                                  int len, int blockSize,
                                  ProtocolVersion protocol)
            throws BadPaddingException {
        int pos = offset + len - 1;

        int pad = (src[pos] & 0xFF);
        int newlen = len - (pad + 1);
        // A pad count larger than the data is rejected before any bytes are read.
        if (newlen < 0) {
            throw new BadPaddingException(strings[27] + pad);
        }

        // TLS 1.0 and later require every pad byte to equal the count. Older versions only bound
        // the count by blockSize and leave pad contents unchecked.
        if (protocol.version >= ProtocolVersion.TLS10.version) {
            for (int i = 1; i <= pad; i++) {
                int val = (src[pos - i] & 0xFF);
                if (val != pad) {
                    throw new BadPaddingException(strings[26] + val);
                }
            }
        } else {

            if (pad > blockSize) {
                throw new BadPaddingException(strings[25] + pad);
            }
        }
        return newlen;
    }

    /**
     * Buffer form of unpadBlock working from position to limit. On success position and limit are
     * both set to offset + newlen.
     */
    private static int unpadBuffer(ByteBuffer bb, int blockSize,
                                   ProtocolVersion protocol)
            throws BadPaddingException {
        int len = bb.remaining();
        int offset = bb.position();
        int pos = offset + len - 1;

        int pad = (bb.get(pos) & 0xFF);
        int newlen = len - (pad + 1);
        if (newlen < 0) {
            throw new BadPaddingException(strings[27] + pad);
        }

        if (protocol.version >= ProtocolVersion.TLS10.version) {

            // The trailing count byte is overwritten with zero before the other pad bytes are
            // checked. That byte lies beyond the limit set on success.
            bb.put(pos, (byte)0);
            for (int i = 1; i <= pad; i++) {
                int val = (bb.get(pos - i) & 0xFF);
                if (val != pad) {
                    throw new BadPaddingException(strings[26] + val);
                }
            }
        } else {

            if (pad > blockSize) {
                throw new BadPaddingException(strings[25] + pad);
            }
        }
        bb.position(offset + newlen);
        bb.limit(offset + newlen);
        return newlen;
    }

    /**
     * Returns the final output for buf, or null when the Cipher throws for any reason, so callers
     * must test for null.
     */
    byte[] doFinal(byte[] buf) {
        try {
            return cipher.doFinal(buf);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Completes any pending operation on the cipher and ignores its failure. If the key is a
     * P11Key its rm method is called, and exceptions there are ignored too.
     */
    void finish() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
        } catch (Exception e) {
        }
        try {
            if (key != null && key instanceof P11Key) {
                if ((debug != null) && Debug.isOn(strings[1])) {
                    System.out.println(strings[15]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception e) {
        }
    }

    boolean getIvPrefixed() {
        return ivPrefixed;
    }

    /**
     * Array form of encryptGcm. It writes explicit nonce, ciphertext and tag over src at offset
     * and returns len + 24, so src needs 24 bytes of room past the content.
     */
    private int encryptGcm(byte[] src, int offset, int len, byte type) {

        byte[] encodedContent = new byte[len];
        System.arraycopy(src, offset, encodedContent, 0, len);

        byte[] explicitNonce = new byte[8];
        random.nextBytes(explicitNonce);

        byte[] aad = buildAad(sequence.getBytes(), type, len);

        byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(),
                explicitNonce);

        if ((debug != null) && Debug.isOn(strings[9])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[19]);
            dump(hd, nonce);
            System.out.println(strings[18]);
            dump(hd, aad);
            System.out.println(strings[20] + len);
            dump(hd, encodedContent);
        }

        byte[] outbuf = new byte[len + TAG_LENGTH];

        GCMParameterSpec gcmParamSpec = new GCMParameterSpec(TAG_LENGTH * 8,
                nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmParamSpec);
            if ((debug != null) && Debug.isOn(strings[1])) {
                System.out.println(strings[3] +
                        cipher.getAlgorithm() +
                        strings[2] +
                        cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(encodedContent, 0, len, outbuf, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[21] + e.getMessage());
        }

        int size = len + TAG_LENGTH + explicitNonce.length;
        byte[] fragment = new byte[size];
        System.arraycopy(explicitNonce, 0, fragment, 0, explicitNonce.length);
        System.arraycopy(outbuf, 0, fragment, explicitNonce.length, outbuf.length);
        // The assembled record is copied back only after sealing, so src stays unchanged if
        // encryption throws.
        System.arraycopy(fragment, 0, src, offset, fragment.length);

        if ((debug != null) && Debug.isOn(strings[9])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[17] + outbuf.length);
            dump(hd, outbuf);
        }

        // The counter moves on only after a record is sealed, matching the peer's decryption
        // order.
        sequence.increment();
        return size;
    }

    /**
     * Opens one record laid out as 8 explicit nonce bytes, ciphertext and 16-byte tag from bb's
     * position to limit. The caller has already checked the 24-byte minimum.
     */
    private int decryptGcm(ByteBuffer bb, byte type) {

        int offset = bb.position();
        int limit = bb.limit();
        byte[] explicitNonce = new byte[8];
        for (int i = 0; i < explicitNonce.length; i++) {

            explicitNonce[i] = bb.get(offset + i);
        }

        byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(),
                            explicitNonce);

        // For a 124-byte record the content is 124 − 8 − 16 = 100 bytes, the length placed in the
        // AAD.
        int encodedContentLen = ((limit - offset) -
                                    explicitNonce.length - TAG_LENGTH);
        byte[] aad = buildAad(sequence.getBytes(), type, encodedContentLen);

        byte[] inBuffer = new byte[encodedContentLen + TAG_LENGTH];
        byte[] plaintext = new byte[encodedContentLen];

        for (int i = 0; i < (inBuffer.length); i++) {
            inBuffer[i] = bb.get(offset + explicitNonce.length + i);
        }

        try {
            GCMParameterSpec gcmParamSpec = new GCMParameterSpec(TAG_LENGTH * 8,
                    nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmParamSpec);
            if ((debug != null) && Debug.isOn(strings[1])) {
                System.out.println(strings[3] +
                        cipher.getAlgorithm() +
                        strings[2] +
                        cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(inBuffer, 0, inBuffer.length, plaintext, 0);
        } catch (Exception e) {
            // A tag mismatch or other failure is thrown as an unchecked exception and the counter
            // is not advanced.
            throw new RuntimeException(strings[8] + e.getMessage());
        }

        if ((debug != null) && Debug.isOn(strings[9])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[5]);
            dump(hd, nonce);
            System.out.println(strings[6]);
            dump(hd, aad);
            System.out.println(strings[10] + plaintext.length);
            dump(hd, plaintext);
        }

        // Relative put at the untouched position, offset, so the plaintext overwrites the start of
        // the record.
        bb.put(plaintext, 0, plaintext.length);

        // Trims the buffer to the plaintext; position is already at its end after the put.
        bb.limit(offset + plaintext.length);
        sequence.increment();
        return plaintext.length;

    }

    /**
     * Array form of the record open: the plaintext is copied back to src at offset, and the return
     * is len − 24.
     */
    private int decryptGcm(byte[] src, int offset, int len, byte type)
            throws BadPaddingException {

        // Rechecks the minimum because this method indexes fixed 8- and 16-byte parts and can be
        // reached without decrypt's check.
        if (len < 8 + TAG_LENGTH) {
            throw new BadPaddingException(strings[14]);
        }

        byte[] ciphertext = new byte[len];

        System.arraycopy(src, offset, ciphertext, 0, len);

        byte[] explicitNonce = new byte[8];
        System.arraycopy(ciphertext, 0, explicitNonce, 0, explicitNonce.length);

        byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(),
                explicitNonce);

        byte[] fragment = new byte[ciphertext.length - explicitNonce.length];
        System.arraycopy(ciphertext, explicitNonce.length, fragment, 0,
                fragment.length);

        // The AAD length is the ciphertext length without the tag, equal to the plaintext length
        // the sender used.
        byte[] aad = buildAad(sequence.getBytes(), type, fragment.length - TAG_LENGTH);

        byte[] plaintext = new byte[fragment.length - TAG_LENGTH];

        if ((debug != null) && Debug.isOn(strings[9])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[5]);
            dump(hd, nonce);
            System.out.println(strings[6]);
            dump(hd, aad);
            System.out.println(strings[29] + fragment.length);
            dump(hd, fragment);
        }

        try {
            GCMParameterSpec gcmParamSpec = new GCMParameterSpec(TAG_LENGTH * 8,
                    nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmParamSpec);
            if ((debug != null) && Debug.isOn(strings[1])) {
                System.out.println(strings[3] +
                        cipher.getAlgorithm() +
                        strings[2] +
                        cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(fragment, 0, fragment.length, plaintext, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[8] + e.getMessage());
        }

        if ((debug != null) && Debug.isOn(strings[9])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[10] + plaintext.length);
            dump(hd, plaintext);
        }

        int decryptedLen = len - explicitNonce.length - TAG_LENGTH;
        System.arraycopy(plaintext, 0, src, offset, plaintext.length);

        sequence.increment();
        return decryptedLen;
    }

    /**
     * Compares the cipher's algorithm name, ignoring case, with strings[0]; this chooses between
     * the AEAD and the padding paths everywhere.
     */
    private boolean isGcm(Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(strings[0]);
    }

    // Additional authenticated data: sequence number, content type,
    // protocol version and content length.
    private byte[] buildAad(byte[] seq, byte type, int len) {

        // Layout: bytes 0–7 sequence, 8 type, 9–10 protocol major and minor, 11–12 length
        // big-endian. A seq longer than 8 bytes would have byte 8 overwritten by type.
        byte[] aad = new byte[13];
        System.arraycopy(seq, 0, aad, 0, seq.length);
        aad[8] = type;

        aad[9] = protocol.major;
        aad[10] = protocol.minor;
        // Length 300 is stored as 0x01 then 0x2C, since 300 >> 8 is 1 and the low byte is 44.
        aad[aad.length - 2] = (byte) (len >> 8);
        aad[aad.length - 1] = (byte) len;

        return aad;
    }

    /**
     * Nonce is salt followed by the 8 explicit bytes in 12 bytes total. This fits only when salt
     * has at most 4 bytes; a longer salt makes the second copy throw.
     */
    private byte[] buildNonce(byte[] salt, byte[]explicitNonce) {
        byte[] nonce = new byte[12];
        System.arraycopy(salt, 0, nonce, 0, salt.length);
        System.arraycopy(explicitNonce, 0, nonce, salt.length, 8);
        return nonce;
    }

    /**
     * Prints a hex dump of buf in the charset named by strings[22], or the line in strings[23]
     * when buf is null. Encoding errors are ignored.
     */
    private static void dump(HexDumpEncoder hd, byte[] buf) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        if (buf == null) {
            System.out.println(strings[23]);
        } else {
            try {
                hd.encodeBuffer(buf, bas);
                System.out.println(bas.toString(strings[22]));
                bas.reset();
            }
            catch (IOException ioe) {
            }
        }
    }

    /**
     * Copies the slice first so the hex dump covers exactly len bytes from offset.
     */
    private static void dump(HexDumpEncoder hd, byte[] buf,
                                int offset, int len) {
        byte[] data = new byte[len];
        System.arraycopy(buf, offset, data, 0, len);
        dump(hd, data);
    }

    /**
     * Encoding reads from bb's position, moving it, which is why callers reset position after
     * dumping.
     */
    private static void dump(HexDumpEncoder hd, ByteBuffer bb) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        if (bb.limit() == 0) {
            System.out.println(strings[23]);
        } else {
            try {
                hd.encodeBuffer(bb, bas);
                System.out.println(bas.toString(strings[22]));
                bas.reset();
            }
            catch (IOException ioe) {
            }
        }
    }

    /**
     * Message, property and algorithm strings used in exceptions, traces and isGcm. Each is
     * produced from a literal through xorChars and then xorToString.
     */
    private static final String[] strings = new String[31];
    static {
        strings[ 0] = xorToString(xorChars(""));
        strings[ 1] = xorToString(xorChars(""));
        strings[ 2] = xorToString(xorChars(""));
        strings[ 3] = xorToString(xorChars(""));
        strings[ 4] = xorToString(xorChars(""));
        strings[ 5] = xorToString(xorChars(""));
        strings[ 6] = xorToString(xorChars(""));
        strings[ 7] = xorToString(xorChars(""));
        strings[ 8] = xorToString(xorChars(""));
        strings[ 9] = xorToString(xorChars(""));
        strings[10] = xorToString(xorChars(""));
        strings[11] = xorToString(xorChars(""));
        strings[12] = xorToString(xorChars(""));
        strings[13] = xorToString(xorChars(""));
        strings[14] = xorToString(xorChars(""));
        strings[15] = xorToString(xorChars(""));
        strings[16] = xorToString(xorChars(""));
        strings[17] = xorToString(xorChars(""));
        strings[18] = xorToString(xorChars(""));
        strings[19] = xorToString(xorChars(""));
        strings[20] = xorToString(xorChars(""));
        strings[21] = xorToString(xorChars(""));
        strings[22] = xorToString(xorChars(""));
        strings[23] = xorToString(xorChars(""));
        strings[24] = xorToString(xorChars(""));
        strings[25] = xorToString(xorChars(""));
        strings[26] = xorToString(xorChars(""));
        strings[27] = xorToString(xorChars(""));
        strings[28] = xorToString(xorChars(""));
        strings[29] = xorToString(xorChars(""));
        strings[30] = xorToString(xorChars(""));
    }

    /**
     * Returns the array unchanged unless it has exactly one char; that char is XORed with '}'. The
     * loop body runs once, since any length other than 1 returns at once.
     */
    private static char[] xorChars(String x) {
        char[] y = x.toCharArray();
        int length;
        do {
            length = y.length;
            if (length != 1) {
                return y;
            }
        } while (length == 0);
        y[0] ^= '}';
        return y;
    }

    /**
     * XORs each char in place with a key that cycles by i % 5 over five chars, then returns the
     * interned String. For seven chars, positions 5 and 6 reuse the keys of positions 0 and 1.
     */
    private static String xorToString(char[] x) {
        int sz = x.length;
        int i = 0;
        while (i < sz) {
            int shift;
            switch (i % 5) {
                case 0: shift = ';'; break;
                case 1: shift = '\\'; break;
                case 2: shift = '{'; break;
                case 3: shift = 'S'; break;
                default: shift = '}'; break;
            }
            x[i] ^= shift;
            i++;
        }
        return new String(x).intern();
    }
}

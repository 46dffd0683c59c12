/*
 * Holds the encryption state for a peer link: an RSA key pair made once at construction, and a
 * pair of AES/CBC ciphers set up by a handshake. One side sets the peer's X.509 public key bytes
 * and calls createHandshake, which makes a fresh AES key and IV, RSA-encrypts them with a marker
 * and frames them as length-prefixed fields. The other side calls processHandshake, which uses its
 * private key to recover the same key and IV. Both ends then encrypt and decrypt with matching
 * ciphers, and confirmMarker checks a received AES-encrypted marker against the one sent. The
 * instance is a process-wide singleton, so all callers share this state.
 */
package com.zenlerio.jio.jiocore.discovery;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.zenlerio.jio.jiocore.message.MessageException;
import com.zenlerio.jio.jiocore.nio.handler.ProtocolException2;
import com.zenlerio.jio.jiocore.utils.Logger;

/**
 * Manages handshake and encrypt/decrypt operations
 */
public class CipherManager {

    private static final Logger log = Logger.getInstance();

    /**
     * Created eagerly, so the RSA key generation runs when the class is first loaded.
     */
    private static final CipherManager INSTANCE = new CipherManager();

    /**
     * Set only by createHandshake, so on a side that has only processed a handshake it is null and
     * confirmMarker returns false.
     */
    private String marker;

    /**
     * Both stay null until a handshake is built or processed; until then encrypt and decrypt hand
     * bytes back unchanged.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Static but assigned in the constructor; it stays null if the RSA generator is unavailable.
     */
    private static KeyPair keyPair;

    /**
     * Public key used to encrypt the handshake.
     */
    private byte[] publicKeyBytes;

    private CipherManager() {
        CipherManager.keyPair = generateKeyPair();
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public void setPublicKeyBytes(byte[] publicKeyBytes) {
        this.publicKeyBytes = publicKeyBytes;
    }

    public String getEncodedPublicKey() {
        // Base64.DEFAULT wraps lines and adds a trailing newline, unlike the NO_WRAP encoding used
        // for the handshake fields.
        return publicKeyBytes == null ? null : Base64.encodeToString(publicKeyBytes, Base64.DEFAULT);
    }

    /**
     * Create a handshake with the connecting peer
     *
     * @return a handshake message
     * @throws ProtocolException2 if the handshake can not be built
     */
    public ByteBuffer createHandshake(String marker) throws ProtocolException2 {
        this.marker = marker;
        try {
            // Needs setPublicKeyBytes to have been called with the peer's X.509-encoded RSA key.
            PublicKey publicKey = parsePublicKey();

            final SecretKey aesKey = generateAesKey();
            final IvParameterSpec iv = generateIv();

            // Both ciphers use the same key and IV, and processHandshake on the peer builds the
            // same pair, so each side can decrypt what the other encrypts.
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, aesKey, iv);

            Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Key and IV are Base64-encoded here and their RSA ciphertext is Base64-encoded again
            // by encryptBase64, so the receiver decodes these two fields twice; a 16-byte key or
            // IV gives 24 characters.
            String aesKeyBase64 = Base64.encodeToString(aesKey.getEncoded(), Base64.NO_WRAP | Base64.CRLF);
            String ivBase64 = Base64.encodeToString(iv.getIV(), Base64.NO_WRAP | Base64.CRLF);

            // With a 2048-bit key, PKCS#1 padding allows at most 245 plaintext bytes per doFinal,
            // so the marker's UTF-8 bytes are the field that can hit this limit; doFinal resets
            // rsaCipher for reuse.
            byte[] encryptedMarker = encryptBase64(rsaCipher, this.marker.getBytes("UTF-8"));
            byte[] encryptedAesKey = encryptBase64(rsaCipher, aesKeyBase64.getBytes("UTF-8"));
            byte[] encryptedIv = encryptBase64(rsaCipher, ivBase64.getBytes("UTF-8"));

            // three 4-byte length prefixes plus the fields
            int size = 3 * 4 + encryptedMarker.length + encryptedAesKey.length + encryptedIv.length;
            ByteBuffer buffer = ByteBuffer.allocate(size);

            buffer.putInt(encryptedMarker.length);
            buffer.put(encryptedMarker);
            buffer.putInt(encryptedAesKey.length);
            buffer.put(encryptedAesKey);
            buffer.putInt(encryptedIv.length);
            buffer.put(encryptedIv);
            // Flipped so the caller reads from position zero up to the end of the last field.
            buffer.flip();

            return buffer;
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidAlgorithmParameterException | InvalidKeyException | UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {

            // Only the message is kept; the original exception is not attached as a cause.
            throw new ProtocolException2(e.getMessage());
        }
    }

    /**
     * Process a handshake message from a connecting host
     *
     * @param buffer handshake message
     * @return marker
     */
    public byte[] processHandshake(ByteBuffer buffer)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // BadPaddingException can be result of not flipped buffer

        Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        // Decrypts with this side's private key, so the peer must have encrypted with the key from
        // getPublicKey.
        rsaCipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());

        // Fields are read in the order createHandshake writes them: marker, AES key, IV; the
        // marker stays as raw bytes while key and IV get a second Base64 decode.
        byte[] marker = readEncryptedField(rsaCipher, buffer);
        byte[] aesKeyBytes = Base64.decode(readEncryptedField(rsaCipher, buffer), Base64.NO_WRAP | Base64.CRLF);
        byte[] ivBytes = Base64.decode(readEncryptedField(rsaCipher, buffer), Base64.NO_WRAP | Base64.CRLF);

        // Resets position and limit so the buffer can be refilled; its bytes are not erased.
        buffer.clear();

        SecretKeySpec aesKey = new SecretKeySpec(aesKeyBytes, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivBytes);

        // Built from the received key and IV, matching the sender's pair so each side decrypts the
        // other's traffic.
        decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, aesKey, iv);

        encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);

        return marker;
    }

    public boolean confirmMarker(byte[] markerBytes) {
        boolean result = false;
        if (markerBytes != null) {
            try {
                // Any padding, block-size or encoding failure is caught and logged, so a bad
                // marker returns false instead of throwing.
                byte[] marker = decryptCipher.doFinal(markerBytes);
                String markerString = new String(marker, "UTF-8");
                log.warn("Ciphers", "confirmMarker: received " + markerString);
                result = markerString.equals(this.marker);
            } catch (UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public byte[] encrypt(byte[] src) throws BadPaddingException, IllegalBlockSizeException {
        // Before a handshake the same array is returned, so data goes out as plaintext.
        return encryptCipher != null ? encryptCipher.doFinal(src) : src;
    }

    public ByteBuffer encryptToBuffer(String src) throws MessageException {
        ByteBuffer result;
        try {
            // The string is sent as UTF-8; the wrapped buffer starts at position zero with the
            // ciphertext length as its limit.
            byte[] encrypted = encrypt(src.getBytes("UTF-8"));
            result = ByteBuffer.wrap(encrypted);
        } catch (UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
            throw new MessageException(e.getMessage());
        }
        return result;
    }

    /**
     * @param buffer encrypted, filled with data from start to flip
     * @return decrypted data
     */
    public byte[] decrypt(ByteBuffer buffer) throws BadPaddingException, IllegalBlockSizeException {
        // Takes everything from position to limit, leaving the buffer's position at its limit.
        int length = buffer.remaining();
        byte[] src = new byte[length];
        buffer.get(src);
        return decryptCipher != null ? decryptCipher.doFinal(src) : src;
    }

    /**
     * Read a field, encoded as int size and byte[] data. Decode Base64 and return.
     *
     * @param cipher RSA cipher to decrypt
     * @param buffer input with cursor at the start of the field
     * @return decoded data
     * @throws IllegalBlockSizeException handle as {@link com.zenlerio.jio.jiocore.nio.handler.ProtocolException2}
     * @throws BadPaddingException       handle as {@link com.zenlerio.jio.jiocore.nio.handler.ProtocolException2}
     */
    private byte[] readEncryptedField(Cipher cipher, ByteBuffer buffer)
            throws BadPaddingException, IllegalBlockSizeException {
        int valueSize = buffer.getInt();
        // A negative or oversized length becomes IllegalBlockSizeException before any allocation;
        // getInt itself throws BufferUnderflowException if fewer than four bytes remain.
        if (valueSize < 0 || valueSize > buffer.remaining()) {
            throw new IllegalBlockSizeException("invalid field size " + valueSize);
        }
        byte[] valueBytes = new byte[valueSize];
        buffer.get(valueBytes);
        return decryptBase64(cipher, valueBytes);
    }

    /**
     * Generate an RSA key pair
     *
     * @return a key pair for an RSA cipher
     */
    private KeyPair generateKeyPair() {
        KeyPairGenerator kpg = null;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            // 2048-bit modulus, so each RSA ciphertext block is 256 bytes.
            kpg.initialize(2048, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        KeyPair keyPair = null;
        // If getInstance failed, the generator is null and the method returns a null key pair.
        if (kpg != null) {
            keyPair = kpg.generateKeyPair();
            log.debug("Ciphers", "generateKeyPair: publicKey=" + keyPair.getPublic());
        }
        return keyPair;
    }

    private PublicKey parsePublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(spec);
    }

    /**
     * Generate an AES secret key
     *
     * @return AES secret key
     * @throws NoSuchAlgorithmException when algorithm is not available
     */
    private SecretKey generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // 128-bit key, so its encoded form is 16 bytes.
        generator.init(128, new SecureRandom());
        return generator.generateKey();
    }

    /**
     * Generate an Initialization Vector of 16 byte length
     *
     * @return iv
     */
    private IvParameterSpec generateIv() {
        SecureRandom random = new SecureRandom();
        // 16 bytes matches the AES block size, which CBC needs for its IV.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return new IvParameterSpec(bytes);
    }

    private byte[] encryptBase64(Cipher cipher, byte[] src)
            throws BadPaddingException, IllegalBlockSizeException {

        byte[] encrypted = cipher.doFinal(src);
        // Returns ASCII Base64 bytes, so the result can be written straight into the framed
        // handshake buffer.
        return Base64.encode(encrypted, Base64.NO_WRAP | Base64.CRLF);
    }

    private byte[] decryptBase64(Cipher cipher, byte[] src)
            throws BadPaddingException, IllegalBlockSizeException {

        // Reverses encryptBase64: Base64-decode first, then RSA-decrypt.
        byte[] decoded = Base64.decode(src, Base64.NO_WRAP | Base64.CRLF);
        return cipher.doFinal(decoded);
    }
}

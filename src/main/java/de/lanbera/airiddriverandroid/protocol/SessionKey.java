package de.lanbera.airiddriverandroid.protocol;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key both sides derive from {@link CommandCode#ExchangeKeys}: ECDH over P-256, SHA-256 of
 * the shared secret, its first 16 bytes. Every later command payload and response data is
 * AES/GCM/NoPadding with a random 12-byte IV in front.
 */
public final class SessionKey {

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    /**
     * @param own          this side's key pair from {@link #generateKeyPair()}
     * @param peerPublicKey the other side's public key, X.509 encoded
     */
    public SessionKey(PrivateKey own, byte[] peerPublicKey) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerPublicKey)), true);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        key = new SecretKeySpec(hash, 0, 16, "AES");
    }

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = new byte[IV_LENGTH + cipher.getOutputSize(plain.length)];
        System.arraycopy(iv, 0, sealed, 0, IV_LENGTH);
        cipher.doFinal(plain, 0, plain.length, sealed, IV_LENGTH);
        return sealed;
    }

    /**
     * @throws GeneralSecurityException when the data was not sealed with this key or was altered
     */
    public byte[] decrypt(byte[] sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, IV_LENGTH));
        return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
    }
}

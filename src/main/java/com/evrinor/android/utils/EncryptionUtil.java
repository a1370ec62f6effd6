/*
 * Encrypts and decrypts byte arrays with one key held in the Android Keystore, choosing the scheme
 * by OS version. Below Android 6.0 it uses an RSA key pair with PKCS#1 padding; from 6.0 on it
 * uses an AES key in GCM mode. setup() creates the key when it is missing and runs at the start of
 * both encryptBytes and decrypt. encryptBytes returns a map holding the ciphertext and, on the AES
 * path, the IV that GCM generated. decrypt needs that same map back to rebuild the cipher.
 * Failures are logged and produce an empty map or a null result rather than an exception.
 */
package com.evrinor.android.utils;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.evrinor.android.session.BackblazeApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public class EncryptionUtil {

    private static final String TAG = EncryptionUtil.class.getSimpleName();

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Becomes true only after the key exists or has been created. While it is false, every encrypt
     * and decrypt call runs setup again, so a failed key creation is retried on the next call.
     */
    private static volatile boolean isSetup = false;

    private static final String IV_NAME = "iv";
    private static final String ENCRYPTED_NAME = "encrypted";
    /**
     * One alias serves both schemes. Whether it holds a key pair or a secret key depends on the OS
     * version the key was created on.
     */
    private static final String KEYSTORE_KEY_ALIAS = "bzkey";

    private static void setup() {
        if (isSetup) {
            return;
        }

        // Keystore-generated AES keys need API 23, so older versions create an RSA pair through
        // KeyPairGeneratorSpec. Its self-signed certificate is valid for ten years from the moment
        // it is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                keyStore.load(null);
                if (!keyStore.containsAlias(KEYSTORE_KEY_ALIAS)) {
                    // Create new key if needed
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 10);

                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(BackblazeApplication.get().getApplicationContext())
                            .setAlias(KEYSTORE_KEY_ALIAS)
                            .setSubject(new X500Principal("CN=MyKeyName, O=Android Authority"))
                            .setSerialNumber(new BigInteger(1024, new Random()))
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE);
                    generator.initialize(spec);

                    generator.generateKeyPair();
                }
                // This is reached only when no exception was thrown, so a failed setup leaves the
                // flag false.
                isSetup = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                keyStore.load(null);
                if (!keyStore.containsAlias(KEYSTORE_KEY_ALIAS)) {
                    // Create new key if needed
                    KeyGenerator keyGenerator =
                            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
                    // The AES key may be used only for GCM without padding. Randomized encryption
                    // required means the keystore must generate the IV when encrypting, so callers
                    // cannot supply their own.
                    keyGenerator.init(new KeyGenParameterSpec.Builder(KEYSTORE_KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build());
                    keyGenerator.generateKey();
                }
                isSetup = true;
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage() != null ? t.getMessage() : "unknown");
            }
        }
    }

    public static HashMap<String, byte[]> encryptBytes(byte[] plainBytes) {
        setup();

        HashMap<String, byte[]> bytes = new HashMap<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                keyStore.load(null);
                // Encryption needs only the public half, which is read from the certificate of the
                // private-key entry.
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEYSTORE_KEY_ALIAS, null);
                RSAPublicKey pubKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

                // With PKCS#1 v1.5 padding, one RSA block can hold at most the key's byte length
                // minus 11 bytes of input.
                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                inputCipher.init(Cipher.ENCRYPT_MODE, pubKey);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
                cipherOutputStream.write(plainBytes);
                // close() runs the cipher's final step, so the ciphertext is complete in
                // outputStream only after this call.
                cipherOutputStream.close();

                bytes.put(ENCRYPTED_NAME, outputStream.toByteArray());
            } catch (Throwable e) {
                String message = "unknown";
                if (e.getMessage() != null) {
                    message = e.getMessage();
                }
                Log.e(TAG, message);
            }
        } else {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                keyStore.load(null);
                SecretKey secretKey =
                        ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEYSTORE_KEY_ALIAS, null)).getSecretKey();

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Initializing without an IV lets the keystore generate a fresh random one, which
                // is read back next. It must be kept, because decrypt cannot rebuild the cipher
                // without it.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);

                byte[] iv = cipher.getIV();
                // The output is the ciphertext followed by the GCM authentication tag, which
                // decrypt checks.
                byte[] encryptedBytes = cipher.doFinal(plainBytes);

                bytes.put(IV_NAME, iv);
                bytes.put(ENCRYPTED_NAME, encryptedBytes);
            } catch (Throwable e) {
                String message = "unknown";
                if (e.getMessage() != null) {
                    message = e.getMessage();
                }
                Log.e(TAG, message);
            }
        }

        // On any failure the map comes back without entries, because entries are put only after
        // encryption succeeds.
        return bytes;
    }

    /**
     * Takes the map from encryptBytes. It returns null on any failure, including a missing entry
     * or, on the AES path, a ciphertext or IV that was altered, which makes the GCM tag check
     * fail.
     */
    public static byte[] decrypt(HashMap<String, byte[]> bytes) {
        setup();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                byte[] encryptedBytes = bytes.get(ENCRYPTED_NAME);

                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                keyStore.load(null);
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEYSTORE_KEY_ALIAS, null);
                RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);

                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(encryptedBytes), cipher);
                // The plaintext length is known only once the stream ends. The stream is therefore
                // read one byte at a time into a list and then copied into an array of exactly
                // that length.
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                byte[] decryptedBytes = new byte[values.size()];
                for (int i = 0; i < decryptedBytes.length; i++) {
                    decryptedBytes[i] = values.get(i);
                }
                return decryptedBytes;
            } catch (Throwable e) {
                String message = "unknown";
                if (e.getMessage() != null) {
                    message = e.getMessage();
                }
                Log.e(TAG, message);
                return null;
            }
        } else {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                keyStore.load(null);
                SecretKey secretKey =
                        ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEYSTORE_KEY_ALIAS, null)).getSecretKey();
                byte[] encryptedBytes = bytes.get(ENCRYPTED_NAME);
                byte[] iv = bytes.get(IV_NAME);

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128 is the GCM tag length in bits and must match the tag length used when
                // encrypting. The IV must be the one that encryptBytes returned.
                final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

                return cipher.doFinal(encryptedBytes);
            } catch (Throwable e) {
                String message = "unknown";
                if (e.getMessage() != null) {
                    message = e.getMessage();
                }
                Log.e(TAG, message);
                return null;
            }
        }
    }
}

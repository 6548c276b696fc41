/*
 * Encrypts a passcode with AES-256-GCM under an Android Keystore key, hands out a matching
 * decryption cipher, and provides some encoding helpers. encryptMasterPasscode first calls
 * createKeys, which generates one random key and stores it twice: under vaultKey + "-encrypt_key"
 * with no user authentication, and under vaultKey + "-decrypt_key" with authentication required.
 * It then encrypts with the encrypt entry and returns JSON holding the ciphertext and IV.
 * getDecryptionCipher later loads the decrypt entry for the same vaultKey and initializes a cipher
 * with that IV. generateSecurePassword stands apart and returns the SHA-256 hex digest of a random
 * 15-character string.
 */
package com.lanvaria.IdentityVault;

import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class PairedAESKeysHelper {
    /**
     * Used in both directions; GCM needs no padding, and the decrypt side sets the tag length to
     * 128 bits.
     */
    private static final String CIPHER_INSTANCE = "AES/GCM/NoPadding";

    public static String encryptMasterPasscode(String vaultKey, String deviceSecurityType, String masterPasscode) throws VaultError {
        try {
            // A new key replaces both keystore entries on every call, so ciphertext from an
            // earlier call can no longer be opened through getDecryptionCipher.
            createKeys(vaultKey, deviceSecurityType);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The encrypt entry has no authentication requirement, so this step runs without
            // prompting the user.
            SecretKey encryptionKey = (SecretKey) keyStore.getKey(vaultKey + "-encrypt_key", null);

            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            // No IV is passed, so the cipher picks a fresh random one; it is read back below and
            // stored with the ciphertext because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);

            byte[] iv = cipher.getIV();
            // The passcode argument must itself be Base64 text, and the decoded bytes, not the
            // text, are what get encrypted.
            byte[] masterPasscodeBytes = decodeUtf8Base64StringToBytes(masterPasscode);
            // The GCM authentication tag is appended to this output.
            byte[] encryptedMasterPasscode = cipher.doFinal(masterPasscodeBytes);

            JSONObject encrypted = new JSONObject();
            encrypted.put("encryptedPassword", encodeBytesToBase64String(encryptedMasterPasscode));
            encrypted.put("iv", encodeBytesToBase64String(iv));

            return encrypted.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    protected static String generateSecurePassword() throws VaultError {
        try {
            SecureRandom random = new SecureRandom();

            ArrayList<Character> chars = new ArrayList<>();
            // The pool is printable ASCII 33 to 126 minus the three quote characters, 91
            // characters in all.
            for (int i = 33; i < 127; i++) {
                if((i != 34 && i != 39 && i != 96)){ // Skip backticks, single and double quotes
                    chars.add((char) i);
                }
            }

            Collections.rotate(chars, 5);

            StringBuilder builder = new StringBuilder();

            int length = 15;
            for(int i = 0; i < length; i++){
                // Each of the 15 characters is drawn independently and uniformly from the pool by
                // index.
                builder.append(chars.get(random.nextInt(chars.size())));
            }
            String password = builder.toString();

            // Create SHA256 hash of password
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(password.getBytes());
            byte[] passwordDigest = digest.digest();

            // The 32-byte digest becomes a 64-character lowercase hex string; the random
            // 15-character string itself is not returned.
            return bytesToHexString(passwordDigest);

        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    private static void createKeys(String vaultKey, String deviceSecurityType) throws VaultError {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            // The key is generated in software and then imported, so the same key material can be
            // placed into two keystore entries.
            SecretKey key = keyGenerator.generateKey();

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Create encrypt key entry
            // The same key is stored twice so that encryption and decryption
            // can have different auth requirements
            KeyProtection.Builder encryptKeyProtection = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT);
            encryptKeyProtection.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

            // The encrypt entry allows GCM without padding and has no user authentication
            // requirement.
            keyStore.setEntry(vaultKey + "-encrypt_key", new KeyStore.SecretKeyEntry(key), encryptKeyProtection.build());

            // Create decrypt key entry
            KeyProtection.Builder decryptKeyProtection = new KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT);
            decryptKeyProtection.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true); // enable auth for this key

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // For any deviceSecurityType other than these three strings, no authenticator
                // types are set, and only setUserAuthenticationRequired applies.
                switch (deviceSecurityType) {
                    case "Biometrics": {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Require Biometric authentication for each use of key
                            decryptKeyProtection.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                        }
                        break;
                    }
                    case "SystemPasscode": {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Require Device credential authentication for each use of key
                            decryptKeyProtection.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL);
                        }
                        break;
                    }
                    case "Both": {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Require Device or Biometric authentication for each use of key
                            decryptKeyProtection.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL | KeyProperties.AUTH_BIOMETRIC_STRONG);
                        }
                        break;
                    }
                }
            } else {
                // Before R, a validity of -1 means the user must authenticate for every use of the
                // key.
                decryptKeyProtection.setUserAuthenticationValidityDurationSeconds(-1);
            }

            // Invalidate the key if user enrolls new biometrics
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Enrolling new biometrics afterwards makes the decrypt entry unusable, which
                // getDecryptionCipher reports as InvalidatedCredentialsError.
                decryptKeyProtection.setInvalidatedByBiometricEnrollment(true);
            }

            // Holds the same key material as the encrypt entry, so data sealed through one entry
            // opens through the other.
            keyStore.setEntry(vaultKey + "-decrypt_key", new KeyStore.SecretKeyEntry(key), decryptKeyProtection.build());
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    public static Cipher getDecryptionCipher(String vaultKey, String iv) throws VaultError {
        try {
            // iv is the Base64 "iv" value from the JSON that encryptMasterPasscode returns.
            byte[] ivBytes = decodeBase64StringToBytes(iv);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey(vaultKey + "-decrypt_key", null);

            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            // A 128-bit tag length matches the tag the keystore produces on the encrypt side.
            GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
            // An invalidated key surfaces here at init; the returned cipher still has to be run
            // over the ciphertext, with the user authenticated, before it yields the passcode.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

            return cipher;
        } catch (KeyPermanentlyInvalidatedException e){
            throw new InvalidatedCredentialsError();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new UnexpectedKeystoreError(e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    // Helpers

    protected static byte[] decodeBase64StringToBytes(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    protected static byte[] decodeUtf8Base64StringToBytes(String string) {
        // Invalid Base64 makes it throw.
        return Base64.decode(string.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    protected static String encodeBytesToBase64String(byte[] bytes) {
        // DEFAULT wraps longer output with line breaks; decodeBase64StringToBytes accepts them.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for(byte b: bytes) {
            // Masking turns the signed byte into 0..255, so -5 becomes 251, written "fb".
            String hex = Integer.toHexString(0xff & b);
            // Single-digit values get a leading zero, so 10 becomes "0a" and every byte yields
            // exactly two characters.
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }

        return builder.toString();
    }
}

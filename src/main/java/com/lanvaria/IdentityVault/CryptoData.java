/*
 * encrypt builds the optional passcode layer first and then always the keystore layer, each
 * written by toJSON as Base64 JSON. decrypt removes the layers in the reverse order, parsing each
 * with create(String). The keystore layer's salt is always empty; the passcode layer's salt is 16
 * random bytes, fed with the passcode into PBKDF2 with HMAC-SHA256 to make a 256-bit AES key.
 * VaultErrors from the keystore pass through unchanged; other failures become a plain VaultError
 * with the cause's message.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An encrypted value as {data, iv, salt}, all Base64. Stored vault data has an outer layer under
 * the keystore key named by the alias and, when a passcode is given, an inner {data, iv, salt}
 * layer under a key derived from the passcode and the salt.
 */
public class CryptoData {
    private static final String CIPHER_INSTANCE = "AES/GCM/NoPadding";
    /**
     * Changing this count derives other keys, so existing passcode layers would then fail their
     * tag check and report AuthFailedError.
     */
    private static final int PBKDF2_ITERATIONS = 10000;

    public byte[] data;
    public byte[] iv;
    public byte[] salt;

    public static CryptoData create(byte[] data, byte[] iv, byte[] salt) {
        CryptoData cryptoData = new CryptoData();
        cryptoData.data = data;
        cryptoData.iv = iv;
        cryptoData.salt = salt;
        return cryptoData;
    }

    /**
     * A missing field throws JSONException; Base64.DEFAULT decoding reads the NO_WRAP text that
     * toJSON writes.
     */
    public static CryptoData create(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return create(Base64.decode(jsonObject.getString("data"), Base64.DEFAULT),
                Base64.decode(jsonObject.getString("iv"), Base64.DEFAULT),
                Base64.decode(jsonObject.getString("salt"), Base64.DEFAULT));
    }

    public String toJSON() {
        HashMap<String, String> json = new HashMap<>();
        // NO_WRAP keeps line breaks out of the Base64 text.
        json.put("data", Base64.encodeToString(this.data, Base64.NO_WRAP));
        json.put("iv", Base64.encodeToString(this.iv, Base64.NO_WRAP));
        json.put("salt", Base64.encodeToString(this.salt, Base64.NO_WRAP));
        return new JSONObject(json).toString();
    }

    public static String encrypt(String alias, String text, String passcode, Context context) throws VaultError {
        try {
            String plainText = text;
            if (passcode != null) {
                // A fresh salt is drawn on every call, so the same text and passcode give a
                // different key and ciphertext each time.
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
                // Initialized without an IV, so the provider chooses one; it is read back with
                // getIV and stored.
                cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passcode, salt));
                byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
                plainText = create(data, cipher.getIV(), salt).toJSON();
            }

            // The keystore key is created with user authentication not required, so this layer
            // works without a prompt.
            Cipher cipher = BiometricCipherHelper.getCipher(alias, null, false);
            byte[] data = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Empty salt, since this layer's key comes from the keystore rather than from a
            // passcode.
            return create(data, cipher.getIV(), new byte[0]).toJSON();
        } catch (VaultError e) {
            throw e;
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    /**
     * With a null passcode only the outer layer is removed. With a passcode, text without an
     * inner layer throws JSONException and a wrong passcode throws AuthFailedError.
     */
    public static String decrypt(String alias, String stored, String passcode, Context context) throws VaultError, JSONException {
        // A stored string that is not this JSON throws JSONException to the caller.
        CryptoData outer = create(stored);
        String plainText;
        try {
            Cipher cipher = BiometricCipherHelper.getCipher(alias, outer.iv, false);
            plainText = new String(cipher.doFinal(outer.data), StandardCharsets.UTF_8);
        } catch (VaultError e) {
            throw e;
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
        // For a value stored with a passcode, this plaintext is the inner layer's JSON itself.
        if (passcode == null) {
            return plainText;
        }

        CryptoData inner = create(plainText);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(passcode, inner.salt), new GCMParameterSpec(128, inner.iv));
            return new String(cipher.doFinal(inner.data), StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            throw new AuthFailedError();
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    /**
     * Example: passcode "1234" with a 16-byte salt runs 10000 PBKDF2 rounds and yields a 32-byte
     * AES key.
     */
    private static SecretKeySpec deriveKey(String passcode, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(passcode.toCharArray(), salt, PBKDF2_ITERATIONS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}

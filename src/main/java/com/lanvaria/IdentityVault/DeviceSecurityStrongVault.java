/*
 * Implements the device-security vault of strength "Strong" on top of VaultBase; its data is
 * locked behind a master passcode kept in memory only while unlocked. The encrypted passcode is
 * stored in SharedPreferences under "mk" in one of two formats. In the paired format both
 * "-encrypt_key" and "-decrypt_key" aliases exist in AndroidKeyStore, and the entry is JSON with
 * "encryptedPassword". In the older format a single key's cipher produced a CryptoData entry.
 * setMasterKeyCipher must receive an authenticated cipher before unlock can open an existing
 * vault. When it finds the older format, unlock moves the vault to paired keys. The invalidated
 * flag blocks both unlock and storeData.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSecurityStrongVault extends VaultBase {
    /**
     * When true, unlock and storeData throw MismatchedDeviceSecurityVault; only clear resets it.
     */
    protected boolean invalidated = false;
    /**
     * Authenticated cipher passed in through setMasterKeyCipher; lock and clear null it, and null
     * means unlock cannot open existing data.
     */
    protected Cipher masterKeyCipher;
    /**
     * Plain master passcode; non-null only between setup or setMasterKeyCipher and the next lock
     * or clear.
     */
    protected String masterPasscode;

    public DeviceSecurityStrongVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    public void setIsInvalidated(boolean invalidated) {
        this.invalidated = invalidated;
    }

    /**
     * Returns true only when both aliases exist; one alone counts as the older format. Keystore
     * failures are rethrown as VaultError.
     */
    protected boolean isAESPairedKeyEncrypted() throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // check if both the encrypt and decrypt keys exist
            boolean encryptKeyExists = keyStore.containsAlias(biometricCypherKey + "-encrypt_key");
            boolean decryptKeyExists = keyStore.containsAlias(biometricCypherKey + "-decrypt_key");

            return encryptKeyExists && decryptKeyExists;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    @Override
    public void requestBiometricPrompt() throws VaultError {
        // Only checks that the device can authenticate; it shows no prompt itself.
        if (!VaultManager.canDeviceAuthenticate(this.config, this.activity)) {
            throw new SecurityNotAvailableError();
        }
    }

    @Override
    protected String getVaultType() {
        return "DeviceSecurity";
    }

    @Override
    protected String getVaultStrength() {
        return "Strong";
    }

    /**
     * Removes the paired keys only when both exist, so an older-format vault keeps its single key
     * here.
     */
    @Override
    public void clear() throws VaultError {
        super.clear();
        this.masterKeyCipher = null;
        this.masterPasscode = null;

        this.invalidated = false;

        if (isAESPairedKeyEncrypted()) {
            BiometricCipherHelper.removeKey(biometricCypherKey + "-encrypt_key");
            BiometricCipherHelper.removeKey(biometricCypherKey + "-decrypt_key");
        }
    }

    @Override
    public void lock(boolean isTimeout) {
        this.masterKeyCipher = null;
        this.masterPasscode = null;

        super.lock(isTimeout);
    }

    @Override
    public void unlock(boolean vaultCreationAllowed) throws VaultError {
        // Already unlocked is a no-op; a missing vault is a no-op unless the caller allows creating
        // it.
        if (!isLocked()) return;

        if (!doesVaultExist() && !vaultCreationAllowed) return;

        if (this.invalidated) {
            throw new MismatchedDeviceSecurityVault(this.config);
        }

        // Without a cipher, only a brand-new vault or a pending vault can proceed: both get a
        // fresh passcode, and the pending one is not unlocked here. Existing data without a cipher
        // throws MissingBiometricsError.
        if (masterKeyCipher == null) {

            boolean hasData = !isEmpty();
            boolean hasPendingVault = StateStore.pendingVault != null;

            if ((!hasData && !doesVaultExist()) || hasPendingVault) {
                setupEncryption();

                if (!hasPendingVault) {
                    super.unlock(vaultCreationAllowed);
                }
            } else {
                throw new MissingBiometricsError();
            }
        } else {
            // With a cipher, VaultBase unlocks using the passcode recovered in setMasterKeyCipher;
            // the migration below runs only afterwards.
            super.unlock(vaultCreationAllowed);

            // Older format: the old key is removed, new paired keys and a new passcode are
            // created, and storeData writes the data again under the new passcode.
            if (!isAESPairedKeyEncrypted()) {
                BiometricCipherHelper.removeKey(biometricCypherKey);
                setupEncryption();

                // re-encrypt and store data with new keys
                storeData();
            }
        }
    }

    @Override
    protected void storeData() throws VaultError {
        if (this.invalidated) {
            throw new MismatchedDeviceSecurityVault(this.config);
        }

        super.storeData();
    }

    /**
     * Generates a new passcode, has PairedAESKeysHelper encrypt it under the paired keys, and
     * overwrites any previous "mk" entry.
     */
    private void setupEncryption() throws VaultError {
        long startTime = System.nanoTime();

        this.masterPasscode = PairedAESKeysHelper.generateSecurePassword();
        String encryptedMasterPassword = PairedAESKeysHelper.encryptMasterPasscode(biometricCypherKey, this.config.deviceSecurityType, this.masterPasscode);

        SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("mk", encryptedMasterPassword);
        prefsEdit.apply();

        long endTime = System.nanoTime();

        // Integer division truncates; for example 12,800,000 ns becomes 12 ms.
        long duration = (endTime - startTime) / 1000000;  //divide by 1000000 to get milliseconds
        Log.i("IV", "DeviceSecurityStrongVault setupEncryption() took: " + duration + "ms");
    }

    @Override
    protected void clearStoredData() throws VaultError {
        // Removes the encrypted passcode before VaultBase clears its own stored data.
        SharedPreferences prefs = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.remove("mk");
        prefsEdit.apply();

        super.clearStoredData();
    }

    /**
     * Recovers the passcode in one of two ways, depending on whether the paired keys exist; any
     * failure surfaces as VaultError.
     */
    public void setMasterKeyCipher(Cipher cipher) throws VaultError {
        this.masterKeyCipher = cipher;

        if (isAESPairedKeyEncrypted()) {
            try {
                SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
                String secureMasterKeyData = prefs.getString("mk", null);

                if (secureMasterKeyData == null) throw new Exception("No master passcode entry found");

                // pull encryptedPassword string from secureMasterKeyData, and decrypt it using the cipher
                JSONObject json = new JSONObject(secureMasterKeyData);
                String encryptedPassword = json.getString("encryptedPassword");
                byte[] secureMasterPassword = PairedAESKeysHelper.decodeBase64StringToBytes(encryptedPassword);

                byte[] decryptedMasterPassword = this.masterKeyCipher.doFinal(secureMasterPassword);
                // In the paired format the passcode is the Base64 text of the decrypted bytes, not
                // a UTF-8 decoding of them.
                this.masterPasscode = Base64.encodeToString(decryptedMasterPassword, Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
                throw new VaultError(e.getLocalizedMessage());
            }
        } else {
            // In the older format the bytes decode as UTF-8 text. If there is no "mk" entry, a new
            // random passcode is generated and encrypted with this same cipher.
            String retrievedMasterPasscode = this.loadMasterPasscode(this.masterKeyCipher);
            if (retrievedMasterPasscode != null) {
                this.masterPasscode = retrievedMasterPasscode;
            } else {
                String randomPasscode = this.getRandomPasscode();
                this.masterPasscode = randomPasscode;
                this.storeMasterPasscode(randomPasscode);
            }
        }
    }

    public boolean doesMasterPasscodeExist() {
        SharedPreferences prefs = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);

        String encryptedMasterPasscode = prefs.getString("mk", null);
        return encryptedMasterPasscode != null;
    }

    /**
     * Returns null when no "mk" entry exists; a missing "iv" field throws JSONException, which is
     * rethrown as VaultError.
     */
    public String getIVString() throws VaultError {
        try {
            SharedPreferences prefs = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            String json = prefs.getString("mk", null);

            if (json == null) return null;

            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString("iv");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    /**
     * Parses the stored "mk" JSON as CryptoData; returns null when there is no entry.
     */
    public CryptoData getMasterKeyCryptoData() throws VaultError {
        try {
            SharedPreferences prefs = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            String json = prefs.getString("mk", null);

            if (json == null) return null;

            return CryptoData.create(json);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    private String loadMasterPasscode(Cipher cipher) throws VaultError {
        try {
            CryptoData cryptoData = this.getMasterKeyCryptoData();
            // Returning before doFinal leaves the cipher unused, so storeMasterPasscode can still
            // use it for encryption.
            if (cryptoData == null) return null;

            byte[] clearBytes = cipher.doFinal(cryptoData.data);
            return new String(clearBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    /**
     * Each of the 64 characters is drawn uniformly from the 70 allowed ones by
     * SecureRandom.nextInt(70); index 0 gives 'a' and index 69 gives '*'.
     */
    private String getRandomPasscode() {
        final String charRange = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*";
        SecureRandom rng = new SecureRandom();

        int randomStringLength = 64;
        StringBuilder sb = new StringBuilder(randomStringLength);

        for (int i = 0; i < randomStringLength; i++) {
            int index = rng.nextInt(charRange.length());
            char nextChar = charRange.charAt(index);
            sb.append(nextChar);
        }

        return sb.toString();
    }

    private void storeMasterPasscode(String passcode) throws VaultError {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The IV is read from the cipher and saved with the ciphertext so decryption can
            // rebuild it; the third CryptoData field is left empty.
            byte[] iv = this.masterKeyCipher.getIV();
            byte[] data = passcode.getBytes(StandardCharsets.UTF_8);
            byte[] encData = this.masterKeyCipher.doFinal(data);

            CryptoData cryptoData = CryptoData.create(encData, iv, new byte[0]);
            editor.putString("mk", cryptoData.toJSON());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }
}

/*
 * Exercises VaultPlugin's actions end to end through VaultTestBase's call, ok and errorCode,
 * checking both the answers and what the plug-in writes. Values are stored under the "data" entry
 * of the SharedPreferences file "<package>.IdentityVault.<key>.data", and the flags "isEmpty" and
 * "vaultType" go in the file ending ".persisted". The keystore alias takes the same name as the
 * data file. Listener actions such as onLock, onUnlock, onError and onConfigChanged return lists
 * that keep filling as later calls fire their events.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class VaultPluginTest extends VaultTestBase {

    @Test
    public void valuesAreStoredEncryptedAndReadBack() throws Exception {
        JSONObject config = config("values", "SecureStorage", "None");
        ok("setup", config);
        ok("setValue", config, "a", "secret-1");
        ok("setValue", config, "b", "2");
        ok("removeValue", config, "b");

        // Reads the raw stored text straight from the data file; it must not contain the value in
        // readable form.
        String stored = this.activity.getSharedPreferences(this.activity.getPackageName() + ".IdentityVault.values.data", Context.MODE_PRIVATE).getString("data", "");
        assertFalse(stored.contains("secret-1"));
        // After onStop, a new setup with the same config reads the values back from storage, with
        // "b" gone and only "a" left.
        this.plugin.onStop();
        ok("setup", config);
        assertEquals("secret-1", ok("getValue", config, "a"));
        assertEquals("[\"a\"]", ok("getKeys", config));
    }

    @Test
    public void lockAndUnlockFireTheirEvents() throws Exception {
        JSONObject config = config("events", "CustomPasscode", "None");
        ok("setup", config);
        List<PluginResult> locks = call("onLock", config);
        List<PluginResult> unlocks = call("onUnlock", config);
        ok("setCustomPasscode", config, "1234");
        ok("setValue", config, "a", "1");
        // By the time the first value has been written, onUnlock has fired once.
        assertEquals(1, unlocks.size());

        ok("lock", config);
        assertEquals("true", ok("isLocked", config));
        // A lock the caller asks for sends {"timeout":false}, and keepCallback stays true so the
        // same listener also receives later events.
        assertEquals("{\"timeout\":false}", locks.get(0).getStrMessage());
        assertTrue(locks.get(0).getKeepCallback());

        ok("setCustomPasscode", config, "1234");
        ok("unlock", config);
        assertEquals("false", ok("isLocked", config));
        // The second unlock reaches the same onUnlock callback, which now holds two results.
        assertEquals(2, unlocks.size());
        assertEquals("1", ok("getValue", config, "a"));
    }

    @Test
    public void isEmptyAndDoesVaultExistFollowTheValues() throws Exception {
        JSONObject config = config("exists", "SecureStorage", "None");
        ok("setup", config);
        // setup alone does not count as an existing vault; doesVaultExist turns "true" only once a
        // value is stored.
        assertEquals("false", ok("doesVaultExist", config));
        assertEquals("true", ok("isEmpty", config));
        assertEquals("[]", ok("getKeys", config));
        ok("setValue", config, "a", "1");
        assertEquals("true", ok("doesVaultExist", config));
        assertEquals("false", ok("isEmpty", config));

        // data stored before the flag was: the flag is derived from the stored data
        this.activity.getSharedPreferences(this.activity.getPackageName() + ".IdentityVault.exists.persisted", Context.MODE_PRIVATE).edit().remove("isEmpty").commit();
        assertEquals("false", ok("isEmpty", config));
    }

    @Test
    public void storedDataThatCannotBeReadKeepsTheVaultLocked() throws Exception {
        JSONObject config = config("unreadable", "CustomPasscode", "None");
        ok("setup", config);
        ok("setCustomPasscode", config, "1234");
        ok("setValue", config, "a", "1");
        ok("lock", config);
        SharedPreferences dataPrefs = this.activity.getSharedPreferences(this.activity.getPackageName() + ".IdentityVault.unreadable.data", Context.MODE_PRIVATE);
        // Replaces the stored data with text that cannot be decrypted.
        dataPrefs.edit().putString("data", "unreadable").commit();

        ok("setCustomPasscode", config, "1234");
        // Unlocking unreadable data fails with code 0 and leaves the vault locked.
        assertEquals(0, errorCode("unlock", config));
        assertEquals("true", ok("isLocked", config));
        // A write is refused too, with code 0, and the unreadable data is left exactly as it was.
        assertEquals(0, errorCode("setValue", config, "b", "2"));
        assertEquals("unreadable", dataPrefs.getString("data", null));
    }

    @Test
    public void importReplacesWhatExportGave() throws Exception {
        JSONObject config = config("export", "SecureStorage", "None");
        ok("setup", config);
        ok("setValue", config, "a", "1");
        JSONObject exported = new JSONObject(ok("exportVault", config));
        assertEquals("1", exported.getString("a"));

        // importVault replaces rather than merges: after importing {"b":"2"}, only "b" remains.
        ok("importVault", config, "{\"b\":\"2\"}");
        assertEquals("[\"b\"]", ok("getKeys", config));
        // An import whose text is a JSON array instead of an object fails with code 1.
        assertEquals(1, errorCode("importVault", config, "[1]"));
    }

    @Test
    public void clearRemovesDataFlagsAndKeys() throws Exception {
        JSONObject config = config("cleared", "SecureStorage", "None");
        ok("setup", config);
        ok("setValue", config, "a", "1");
        // clear empties the data file, drops both flags and deletes the keystore alias named after
        // the data file.
        ok("clear", config);

        String prefix = this.activity.getPackageName() + ".IdentityVault.cleared";
        assertTrue(this.activity.getSharedPreferences(prefix + ".data", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(this.activity.getSharedPreferences(prefix + ".persisted", Context.MODE_PRIVATE).contains("isEmpty"));
        assertFalse(this.activity.getSharedPreferences(prefix + ".persisted", Context.MODE_PRIVATE).contains("vaultType"));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias(prefix + ".data"));
    }

    @Test
    public void updateConfigIsReadBackAndAnnounced() throws Exception {
        JSONObject config = config("updated", "SecureStorage", "None");
        ok("setup", config);
        ok("setValue", config, "a", "1");
        List<PluginResult> changes = call("onConfigChanged", config);

        // config.put changes the same object and returns it, so this and every later call carry
        // the new setting.
        ok("updateConfig", config.put("lockAfterBackgrounded", 5000));
        // onConfigChanged receives the whole new config and keeps its callback, and the stored
        // value survives the update.
        assertEquals(5000, new JSONObject(changes.get(0).getStrMessage()).getInt("lockAfterBackgrounded"));
        assertTrue(changes.get(0).getKeepCallback());
        assertEquals(5000, new JSONObject(ok("getVaultConfig", config)).getInt("lockAfterBackgrounded"));
        assertEquals("1", ok("getValue", config, "a"));

        // The vault type can also be changed through updateConfig and is read back by
        // getVaultConfig.
        ok("updateConfig", config.put("type", "CustomPasscode"));
        assertEquals("CustomPasscode", new JSONObject(ok("getVaultConfig", config)).getString("type"));
    }

    @Test
    public void backgroundPastTheTimeoutLocks() throws Exception {
        // A lockAfterBackgrounded of 0 means any time spent in the background passes the timeout.
        JSONObject config = config("background", "CustomPasscode", "None").put("lockAfterBackgrounded", 0);
        ok("setup", config);
        List<PluginResult> locks = call("onLock", config);
        ok("setCustomPasscode", config, "1234");
        ok("setValue", config, "a", "1");

        this.plugin.onStop();
        // appResumed sends nothing to its own callback; the lock shows up on the onLock listener
        // as {"timeout":true}.
        assertTrue(call("appResumed", config).isEmpty());
        assertEquals("{\"timeout\":true}", locks.get(0).getStrMessage());
        assertEquals("true", ok("isLocked", config));
    }

    @Test
    public void unlockVaultOnLoadOpensTheVaultAtSetup() throws Exception {
        JSONObject config = config("onload", "SecureStorage", "None");
        ok("setup", config);
        ok("setValue", config, "a", "1");
        // A second setup with unlockVaultOnLoad opens the existing vault at once, so isLocked is
        // "false" without any unlock.
        ok("setup", config.put("unlockVaultOnLoad", true));
        assertEquals("false", ok("isLocked", config));
    }

    @Test
    public void badCallsAnswerWithErrors() throws Exception {
        JSONObject config = config("errors", "SecureStorage", "None");
        List<PluginResult> unknown = call("noSuchAction", config);
        // An unknown action gets an answer naming the action in its message.
        assertTrue(unknown.get(0).getMessage().contains("Method not found: noSuchAction"));

        // Acting on a key that was never set up fails with code 0, while setup without a key, a
        // type that does not exist, getValue without a key argument and a non-string value each
        // fail with code 1.
        assertEquals(0, errorCode("getValue", config("never-set-up", "SecureStorage", "None"), "a"));
        assertEquals(1, errorCode("setup", new JSONObject().put("type", "SecureStorage")));
        assertEquals(1, errorCode("setup", config("typo", "Unknown", "None")));
        ok("setup", config);
        assertEquals(1, errorCode("getValue", config));
        assertEquals(1, errorCode("setValue", config, "a", 5));
    }

    @Test
    public void onErrorReceivesTheVaultsErrors() throws Exception {
        JSONObject config = config("listened", "CustomPasscode", "None");
        ok("setup", config);
        List<PluginResult> errors = call("onError", config);
        // Writing to a CustomPasscode vault before any passcode is given fails with code 5, and
        // the same error reaches onError once, with its callback kept.
        assertEquals(5, errorCode("setValue", config, "a", "1"));

        assertEquals(1, errors.size());
        assertEquals(5, new JSONObject(errors.get(0).getMessage()).getInt("code"));
        assertTrue(errors.get(0).getKeepCallback());
    }
}

/*
 * Tests vaults locked by a custom passcode. filledVault sets how many failed attempts are allowed
 * and whether the vault is cleared after that, then stores "a" with passcode 1234 and locks. A
 * locked vault reads or unlocks with the passcode last given by setCustomPasscode, so each test
 * supplies one before getValue or unlock.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class CustomPasscodeVaultTest extends VaultTestBase {

    private JSONObject filledVault(String key, int attempts, boolean clear) throws Exception {
        JSONObject config = config(key, "CustomPasscode", "None")
                .put("customPasscodeInvalidUnlockAttempts", attempts)
                .put("shouldClearVaultAfterTooManyFailedAttempts", clear);
        ok("setup", config);
        ok("setCustomPasscode", config, "1234");
        ok("setValue", config, "a", "1");
        ok("lock", config);
        return config;
    }

    @Test
    public void theRightPasscodeReadsBackAndAWrongOneFails() throws Exception {
        JSONObject config = filledVault("passcode", 3, true);
        // Right after lock, the passcode given during filledVault no longer applies: getValue
        // fails with code 5 until a passcode is supplied again.
        assertEquals(5, errorCode("getValue", config, "a"));
        ok("setCustomPasscode", config, "0000");
        assertEquals(5, errorCode("getValue", config, "a"));
        ok("setCustomPasscode", config, "1234");
        assertEquals("1", ok("getValue", config, "a"));
    }

    @Test
    public void tooManyWrongPasscodesClearTheVault() throws Exception {
        // With a limit of 2 and clearing on: the first wrong passcode fails with 5, the second
        // with 6, and by then the vault no longer exists.
        JSONObject config = filledVault("limit", 2, true);
        ok("setCustomPasscode", config, "0000");
        assertEquals(5, errorCode("unlock", config));
        ok("setCustomPasscode", config, "0000");
        assertEquals(6, errorCode("unlock", config));
        assertEquals("false", ok("doesVaultExist", config));
    }

    @Test
    public void withoutClearingWrongPasscodesNeverClear() throws Exception {
        // With clearing off, three wrong attempts against a limit of 1 each fail with 5, and the
        // right passcode still reads the value.
        JSONObject config = filledVault("keep", 1, false);
        for (int i = 0; i < 3; i++) {
            ok("setCustomPasscode", config, "0000");
            assertEquals(5, errorCode("unlock", config));
        }
        ok("setCustomPasscode", config, "1234");
        assertEquals("1", ok("getValue", config, "a"));
    }

    @Test
    public void changingThePasscodeKeepsTheValues() throws Exception {
        JSONObject config = filledVault("change", 5, true);
        ok("setCustomPasscode", config, "1234");
        ok("unlock", config);
        // Setting a passcode while unlocked changes the passcode the data is kept under; after
        // lock, 1234 fails with 5 and only 5678 reads "1" back.
        ok("setCustomPasscode", config, "5678");
        ok("lock", config);
        ok("setCustomPasscode", config, "1234");
        assertEquals(5, errorCode("unlock", config));
        ok("setCustomPasscode", config, "5678");
        assertEquals("1", ok("getValue", config, "a"));
    }
}

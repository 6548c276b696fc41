/*
 * Checks CryptoData's two layers. With a passcode, decrypting with null strips only the outer
 * layer and returns a three-field JSON inner layer; without one, decrypting with a passcode fails.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class CryptoDataTest extends VaultTestBase {

    @Test
    public void aPasscodeAddsAnInnerLayer() throws Exception {
        String stored = CryptoData.encrypt("crypto-layers", "{\"a\":\"1\"}", "1234", this.activity);
        // The stored text must not show the key "a" in readable form.
        assertFalse(stored.contains("\"a\""));
        assertEquals("{\"a\":\"1\"}", CryptoData.decrypt("crypto-layers", stored, "1234", this.activity));

        JSONObject inner = new JSONObject(CryptoData.decrypt("crypto-layers", stored, null, this.activity));
        assertEquals(3, inner.length());
        // CryptoData.create accepting the inner JSON is the check that it is CryptoData's own
        // stored form.
        CryptoData.create(inner.toString());

        // A wrong passcode on the inner layer throws AuthFailedError.
        assertThrows(AuthFailedError.class, () -> CryptoData.decrypt("crypto-layers", stored, "0000", this.activity));
    }

    @Test
    public void aPasscodeOnDataWithoutInnerLayerFails() throws Exception {
        String stored = CryptoData.encrypt("crypto-plain", "{\"a\":\"1\"}", null, this.activity);
        assertEquals("{\"a\":\"1\"}", CryptoData.decrypt("crypto-plain", stored, null, this.activity));
        // A passcode given for data stored without an inner layer fails with JSONException, not
        // AuthFailedError.
        assertThrows(JSONException.class, () -> CryptoData.decrypt("crypto-plain", stored, "1234", this.activity));
    }
}

/*
 * Shared base for the plug-in tests. Before each test it builds an AppCompat activity, makes the
 * shadowed device report a secure lock screen and a fingerprint sensor, registers
 * AndroidKeyStoreProvider, clears Device's biometrics lock and initialises a fresh VaultPlugin
 * over CordovaInterfaceImpl. call runs an action and idles the main looper so answers posted there
 * are already collected when it returns. ok and errorCode also require exactly one answer.
 * startRequestedActivity must come before deliverResult, since the second uses the request that
 * the first records.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvaria.IdentityVault.stubs.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs VaultPlugin as Cordova does: a CordovaInterfaceImpl on an AppCompat activity, on a device
 * with a secure lock screen and strong fingerprints, and the keystore stand-in registered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VaultTestBase {
    protected AppCompatActivity activity;
    protected CordovaInterfaceImpl cordova;
    protected VaultPlugin plugin;
    /**
     * Set by startRequestedActivity and read by deliverResult for the request code.
     */
    private ShadowActivity.IntentForResult startedPrompt;

    @Before
    public void setUpPlugin() {
        // Security.addProvider returns -1 without adding anything when a provider of the same name
        // is already installed, so running this before every test keeps a single registration.
        Security.addProvider(new AndroidKeyStoreProvider());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme has to be set before setup creates the activity, because
        // AppCompatActivity refuses to be created with a theme that is not AppCompat.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        this.activity = controller.setup().get();
        shadowOf(this.activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(this.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(this.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Device is a singleton, so a lockout set in one test would otherwise still be active in
        // the next.
        Device.getInstance().clearBiometricsLock();

        this.cordova = new CordovaInterfaceImpl(this.activity);
        this.plugin = new VaultPlugin();
        // The plug-in is initialised without a web view, under the service name "IdentityVault".
        this.plugin.privateInitialize("IdentityVault", this.cordova, null, new CordovaPreferences());
    }

    protected static JSONObject config(String key, String type, String deviceSecurityType) throws Exception {
        return new JSONObject().put("key", key).put("type", type).put("deviceSecurityType", deviceSecurityType);
    }

    /** Every result that one call sends to its callback, as Cordova would pass them on. */
    protected List<PluginResult> call(String action, Object... args) {
        List<PluginResult> results = new ArrayList<>();
        // Overriding sendPluginResult keeps every answer in the list instead of sending it to a
        // web view, including answers a listener sends after call has returned.
        CallbackContext callbackContext = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        };
        // List.of rejects null elements, so arguments passed to call cannot be null.
        this.plugin.execute(action, new JSONArray(List.of(args)), callbackContext);
        // Idling runs main-thread work the action queued, so its answers are already in the list
        // when call returns.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    /** The one OK result's text (null when it has none). */
    protected String ok(String action, Object... args) {
        List<PluginResult> results = call(action, args);
        assertEquals(1, results.size());
        // The result's message is used as the failure text, so an unexpected error shows its
        // content.
        assertEquals(results.get(0).getMessage(), PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        return results.get(0).getStrMessage();
    }

    /** The one error result's code. */
    protected int errorCode(String action, Object... args) throws Exception {
        List<PluginResult> results = call(action, args);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        // Error answers carry a JSON message whose "code" field is what the tests compare.
        return new JSONObject(results.get(0).getMessage()).getInt("code");
    }

    /** Creates the activity that the last call started for a result, as Android would. */
    protected Activity startRequestedActivity() {
        this.startedPrompt = shadowOf(this.activity).getNextStartedActivityForResult();
        // Whatever intent was started, it is opened as a BiometricPromptActivity with that
        // intent's extras.
        Activity prompt = Robolectric.buildActivity(BiometricPromptActivity.class, this.startedPrompt.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    /** Hands the prompt's result back through Cordova to VaultPlugin.onActivityResult. */
    protected void deliverResult(Activity prompt) {
        shadowOf(Looper.getMainLooper()).idle();
        // Passing the recorded request code lets Cordova route the result to the plug-in that
        // started the prompt.
        this.cordova.onActivityResult(this.startedPrompt.requestCode, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}

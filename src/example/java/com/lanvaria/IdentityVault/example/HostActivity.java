package com.lanvaria.IdentityVault.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;

/**
 * The start's Cordova app: loads its page as an app's main activity does, and prints each
 * PluginResult that reaches its web view as "callbackId OK|ERROR message".
 */
public class HostActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadUrl comes after super.onCreate, which loads the Cordova config that launchUrl and
        // preferences are read from.
        loadUrl(launchUrl);
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(new SystemWebViewEngine(this, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // Every status but OK, NO_RESULT included, prints as ERROR.
                String status = result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK" : "ERROR";
                System.out.println(callbackId + " " + status + " " + result.getMessage());
            }
        };
    }

    /** What cordova.exec in JavaScript reaches: the web view's PluginManager. */
    public void exec(String action, String callbackId, String rawArgs) throws JSONException {
        // The service is always "IdentityVault", so each line of the calls file names only an
        // action.
        this.appView.getPluginManager().exec("IdentityVault", action, callbackId, rawArgs);
    }
}

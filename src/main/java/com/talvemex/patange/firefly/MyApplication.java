/*
 * Keeps the state every screen reads and writes: the sign-in flag, token expiry, MQTT online flag
 * and device list live only in memory, while the user's name, email and Google token are read from
 * the "authTokens" preferences on each call. setCredentialsProvider has to run after the token is
 * stored and before getCredentialsProvider is used, since the getter returns null until then.
 * getMqttManager builds one MQTT manager on first use and returns that same instance afterwards,
 * so all screens share a single broker connection.
 */
package com.talvemex.patange.firefly;

import android.app.Application;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the state that the screens share: the sign-in status, the user's devices, the AWS
 * credentials and the one MQTT connection.
 */
public class MyApplication extends Application {
    private boolean signedIn = false;
    /**
     * Seconds since the epoch, as the tests set it from currentTimeMillis()/1000; zero until
     * something sets it.
     */
    private int authTokenExp = 0;
    private boolean mqttOnline = false;
    /**
     * setDeviceList replaces the list object, so a caller still holding the list from an earlier
     * getDeviceList keeps the old contents.
     */
    private List<String> deviceList = new ArrayList<>();
    private CognitoCachingCredentialsProvider credentialsProvider;
    private AWSIotMqttManager mqttManager;

    public String getUserName() {
        // Read from preferences on every call, so a name stored by sign-in shows up at once; an
        // empty string comes back if none was stored.
        return getSharedPreferences("authTokens", MODE_PRIVATE).getString("user_name", "");
    }

    public String getUserEmail() {
        return getSharedPreferences("authTokens", MODE_PRIVATE).getString("user_email", "");
    }

    public boolean getSignedIn() {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public int getAuthTokenExp() {
        return authTokenExp;
    }

    public void setAuthTokenExp(int authTokenExp) {
        this.authTokenExp = authTokenExp;
    }

    public boolean getMqttOnline() {
        return mqttOnline;
    }

    public void setMqttOnline(boolean mqttOnline) {
        this.mqttOnline = mqttOnline;
    }

    public List<String> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<String> deviceList) {
        this.deviceList = deviceList;
    }

    public Regions getAwsRegion() {
        return Regions.fromName(getString(R.string.aws_region));
    }

    public String getAwsCognitoPoolId() {
        return getString(R.string.aws_cognito_pool_id);
    }

    public String getAwsIotEndpoint() {
        return getString(R.string.aws_iot_endpoint);
    }

    /**
     * Makes the Cognito credentials for the Google ID token that LoginActivity stored.
     */
    public void setCredentialsProvider() {
        credentialsProvider = new CognitoCachingCredentialsProvider(this, getAwsCognitoPoolId(),
                getAwsRegion());
        Map<String, String> logins = new HashMap<String, String>();
        // The token is read when this method runs, so a token stored later takes effect only after
        // another call.
        logins.put("accounts.google.com",
                getSharedPreferences("authTokens", MODE_PRIVATE).getString("user_auth", ""));
        credentialsProvider.setLogins(logins);
    }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public AWSIotMqttManager getMqttManager() {
        if (mqttManager == null) {
            // A random client ID is drawn once per manager; keeping the manager means the ID stays
            // the same for the life of the process.
            mqttManager = new AWSIotMqttManager(UUID.randomUUID().toString(), getAwsIotEndpoint());
        }
        return mqttManager;
    }
}

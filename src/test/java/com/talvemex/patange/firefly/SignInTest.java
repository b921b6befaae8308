/*
 * Runs LoginActivity's full Google sign-in against the local AWS services and MQTT broker. The
 * tests check what lands in the preferences, the user table, the IoT policy attachment, the device
 * list and the stored home files. Before each test, setUp signs out of Google and connects a plain
 * MQTT client acting as a device that also records disconnect notices; tearDown disconnects it and
 * the app's shared MQTT manager. signIn opens the screen, waits for the button, taps it and feeds
 * back the answer; awaitSignedIn waits until the screen finishes signed in. The other helpers
 * build ID tokens, account intents and a table client.
 */
package com.talvemex.patange.firefly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.ListPrincipalPoliciesRequest;
import com.google.android.gms.auth.api.Auth;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.talvemex.patange.firefly.LoginActivityTest.await;
import static com.talvemex.patange.firefly.LoginActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in through the local AWS stand-in (stubs/aws), which the README's test command starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The table the app keeps user rows in; the tests seed and read it directly.
     */
    private static final String TABLE = "fireflyusers-mobilehub-2038108387-table";
    private static final String EMAIL = "ana@example.com";
    private static final String DEVICE = "firefly-0a1b2c";

    private MyApplication app;
    private SharedPreferences prefs;
    /**
     * A plain Paho client that publishes device state to the app through the broker.
     */
    private MqttClient device;
    /**
     * Synchronized because the MQTT callback thread adds to it while the test thread reads it.
     */
    private final List<String> disconnectedClients = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("authTokens", Context.MODE_PRIVATE);
        Auth.GoogleSignInApi.signOut(null);
        // A device on the broker, which also hears of the clients that leave it.
        device = new MqttClient("tcp://127.0.0.1:1883", "device-" + System.nanoTime(), new MemoryPersistence());
        device.connect();
        // Each message on the matching disconnect topics is recorded, which the sign-out test
        // waits on.
        device.subscribe("$SYS/+/disconnect/clients", (topic, message) -> disconnectedClients.add(message.toString()));
    }

    @After
    public void tearDown() throws Exception {
        device.disconnect();
        device.close();
        // MyApplication keeps one manager for the whole process, so disconnecting it stops a
        // connection carrying over into the next test.
        app.getMqttManager().disconnect();
    }

    private static String base64(String text) {
        // URL-safe Base64 without padding or line breaks, the encoding JWT parts use.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** An ID token as Google gives it: header.body.signature. */
    private static String idToken(String body) {
        // The third part is a fixed Base64 value; the tests vary only the body.
        return base64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + base64(body) + ".c2lnbmF0dXJl";
    }

    private static Intent account(String idToken) {
        // The extras are the account fields the sign-in result is built from, under the test's
        // fixed email.
        return new Intent().putExtra("idToken", idToken).putExtra("email", EMAIL)
                .putExtra("displayName", "Ana Lima").putExtra("givenName", "Ana")
                .putExtra("familyName", "Lima").putExtra("id", "1098");
    }

    private static Intent validAccount() {
        // exp is in seconds and an hour ahead, so the token is still valid for the whole test.
        long exp = System.currentTimeMillis() / 1000 + 3600;
        return account(idToken("{\"sub\":\"1098\",\"email\":\"" + EMAIL + "\",\"exp\":" + exp + "}"));
    }

    /** Credentials for the test's own calls to the stand-in. */
    private static StaticCredentialsProvider deviceMaker() {
        // A fixed key pair for the test's own table and IoT calls, kept apart from the app's
        // Cognito credentials.
        return new StaticCredentialsProvider(new BasicAWSCredentials("device-maker", "secret"));
    }

    private AmazonDynamoDBClient table() {
        // The client is built for the same region string the app reads from its resources.
        return Region.getRegion(app.getAwsRegion()).createClient(AmazonDynamoDBClient.class,
                deviceMaker(), new ClientConfiguration());
    }

    /** Opens the login screen, taps the Google button and answers the sign-in with the account. */
    private LoginActivity signIn(Intent answer) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(activity, () -> activity.findViewById(R.id.google_sign_in_button).isEnabled());
        activity.findViewById(R.id.google_sign_in_button).performClick();
        // The tap starts the Google sign-in for a result; the shadow captures that intent so an
        // answer can be fed back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent,
                answer.hasExtra("idToken") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        return activity;
    }

    private void awaitSignedIn(LoginActivity activity) throws Exception {
        // A finishing screen is the sign of a completed sign-in, confirmed by result code 9009 and
        // both flags set.
        await(activity, activity::isFinishing);
        assertEquals(9009, shadowOf(activity).getResultCode());
        assertTrue(app.getSignedIn());
        assertTrue(app.getMqttOnline());
    }

    /** Stocks the user's row with the devices, as the devices' setup does. */
    private void userOwns(String device) {
        // The devices attribute is a string set; putItem replaces any earlier row for the same
        // email.
        table().putItem(TABLE, Map.of("email", new AttributeValue(EMAIL),
                "devices", new AttributeValue().withSS(device)));
    }

    @Test
    public void googleSignInUpsertsTheUserAndAttachesTheirPolicy() throws Exception {
        userOwns(DEVICE);
        Intent answer = validAccount();
        awaitSignedIn(signIn(answer));

        assertEquals(EMAIL, prefs.getString("user_email", null));
        assertEquals("Ana Lima", prefs.getString("user_name", null));
        // The exact ID token the answer carried is kept under user_auth.
        assertEquals(answer.getStringExtra("idToken"), prefs.getString("user_auth", null));
        assertEquals(Collections.singletonList(DEVICE), app.getDeviceList());
        Map<String, AttributeValue> row = table().getItem(TABLE,
                Map.of("email", new AttributeValue(EMAIL))).getItem();
        assertEquals("1098", row.get("userID").getS());
        assertEquals("Ana Lima", row.get("name").getS());
        assertEquals("google", row.get("provider").getS());
        // The counter is 1 after this first sign-in into a seeded row.
        assertEquals("1", row.get("counter").getN());
        String identity = app.getCredentialsProvider().getIdentityId();
        assertEquals(identity, row.get("identityID").getS());
        // The Cognito identity ID starts with the region name and is also written to the user's
        // row.
        assertTrue(identity.startsWith("us-east-1:"));

        // policyAttached is set once the user's IoT policy is attached to that identity.
        assertTrue(prefs.getBoolean("policyAttached", false));
        AWSIotClient iot = new AWSIotClient(deviceMaker());
        iot.setRegion(Region.getRegion(app.getAwsRegion()));
        // The attached policy takes its name from the email plus "_policy".
        assertEquals(EMAIL + "_policy", iot.listPrincipalPolicies(new ListPrincipalPoliciesRequest()
                .withPrincipal(identity)).getPolicies().get(0).getPolicyName());
    }

    @Test
    public void aDevicesStateReachesTheAppAsABroadcast() throws Exception {
        userOwns(DEVICE);
        awaitSignedIn(signIn(validAccount()));

        // A message on the device's state topic should reach the app as a broadcast with topic and
        // message extras.
        device.publish(DEVICE + "/state", "s1:on".getBytes(StandardCharsets.UTF_8), 0, false);
        await(app, () -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent state = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.firefly.ACTION_MQTT", state.getAction());
        assertEquals(DEVICE + "/state", state.getStringExtra("topic"));
        assertEquals("s1:on", state.getStringExtra("message"));
    }

    @Test
    public void aUserWithoutDevicesGetsNoneOfTheLastUsers() throws Exception {
        // A list left by an earlier user must be replaced, not kept, when the new user's row lists
        // no devices.
        app.setDeviceList(new ArrayList<>(Collections.singletonList(DEVICE)));  // the last user's
        // A row with only the email and no devices attribute.
        table().putItem(TABLE, Map.of("email", new AttributeValue(EMAIL)));
        awaitSignedIn(signIn(validAccount()));
        assertTrue(app.getDeviceList().isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void signInMarksTheUsersDevicesInEveryHome() throws Exception {
        // The row names the device in upper case, yet the stored device is still marked, so the
        // match ignores case.
        userOwns(DEVICE.toUpperCase());
        DeviceDetails mine = new DeviceDetails(DEVICE, "Lounge", "v1_0_1", "1", "0a:1b", 1, "b1");
        DeviceDetails other = new DeviceDetails("firefly-ffffff", "Hall", "v2_0_1", "1", "ff:ff", 0, "b1");
        // A device owned by someone else but absent from the user's row comes back with an empty
        // owner.
        other.setOwner("old@example.com");
        // Two homes, but only Beach has a device file; sign-in must still leave Town with an empty
        // one.
        write("ListOfHomes", new ArrayList<>(Arrays.asList(new HomeDetails("Beach"), new HomeDetails("Town"))));
        write("Beachdevices", new ArrayList<>(Arrays.asList(mine, other)));

        awaitSignedIn(signIn(validAccount()));

        List<DeviceDetails> beach = (List<DeviceDetails>) read("Beachdevices");
        assertEquals(EMAIL, beach.get(0).getOwner());
        assertEquals("", beach.get(1).getOwner());
        // A device file exists afterwards for every listed home, even one that had none before.
        assertTrue(((List<DeviceDetails>) read("Towndevices")).isEmpty());
    }

    private void write(String file, Object records) throws Exception {
        // The files use the names the app reads: ListOfHomes, and each home's name plus "devices".
        try (FileOutputStream fos = app.openFileOutput(file, Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(records);
        }
    }

    private Object read(String file) throws Exception {
        try (FileInputStream fis = app.openFileInput(file); ObjectInputStream in = new ObjectInputStream(fis)) {
            return in.readObject();
        }
    }

    @Test
    public void aCachedSignInSignsInWithoutATap() throws Exception {
        // Passing the account to the sign-in API first caches it, so the screen signs in on start
        // without a tap.
        Auth.GoogleSignInApi.getSignInResultFromIntent(validAccount());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitSignedIn(activity);
    }

    @Test
    public void signOutForgetsTheTokenAndLeavesTheBroker() throws Exception {
        awaitSignedIn(signIn(validAccount()));
        // As Android does, the screen's network receiver gets the sticky connectivity broadcast.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A new screen after sign-in gets the sticky broadcast and then shows the sign-out control
        // and the user's name and email.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(activity, () -> shown(activity, R.id.sign_out));
        assertTrue(shown(activity, R.id.user_name_email));

        activity.findViewById(R.id.sign_out).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(app.getSignedIn());
        // Sign-out overwrites the token with "unknown" and clears policyAttached.
        assertEquals("unknown", prefs.getString("user_auth", null));
        assertFalse(prefs.getBoolean("policyAttached", true));
        assertTrue(shown(activity, R.id.google_sign_in_button));
        assertFalse(shown(activity, R.id.sign_out));
        // The broker's disconnect notice shows that the app's client left.
        await(app, () -> !disconnectedClients.isEmpty());
    }

    @Test
    public void aFailedSignInLeavesTheUserSignedOut() throws Exception {
        // An empty answer carries no idToken, so it is returned as cancelled.
        LoginActivity activity = signIn(new Intent());
        await(activity, () -> shown(activity, R.id.google_sign_in_button));
        assertFalse(app.getSignedIn());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTokenWhoseBodyIsNotJsonIsForgotten() throws Exception {
        // A three-part token whose body is not JSON is dropped: user_auth becomes "unknown" and
        // the user stays signed out.
        LoginActivity activity = signIn(account(idToken("not json")));
        await(activity, () -> shown(activity, R.id.google_sign_in_button));
        assertFalse(app.getSignedIn());
        assertEquals("unknown", prefs.getString("user_auth", null));
    }

    @Test
    public void unreachableServicesLeaveTheUserSignedOutAndSignInDisabled() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(activity, () -> activity.findViewById(R.id.google_sign_in_button).isEnabled());
        // The JVM resolves names through the file that jdk.net.hosts.file names; its contents are
        // saved so they can be put back.
        Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
        byte[] names = Files.readAllBytes(hosts);
        try {
            // With only localhost listed, the service names no longer resolve, so every remote
            // call during sign-in fails.
            Files.write(hosts, "127.0.0.1 localhost\n".getBytes(StandardCharsets.UTF_8));
            activity.findViewById(R.id.google_sign_in_button).performClick();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, validAccount());
            await(activity, () -> shown(activity, R.id.google_sign_in_button)
                    && !activity.findViewById(R.id.google_sign_in_button).isEnabled());
            assertFalse(app.getSignedIn());
            assertFalse(app.getMqttOnline());
        } finally {
            // Restored even when an assertion fails, so later tests resolve names again.
            Files.write(hosts, names);
        }
    }
}

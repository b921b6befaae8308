/*
 * Drives LoginActivity under Robolectric with the real MyApplication. The tests check which
 * controls show in each sign-in state, the guest entry, loss of network, token expiry and the
 * location-permission flow. await and shown are static so SignInTest can reuse them. storeToken
 * and goOffline prepare the preferences and connectivity the activity reads when it starts. setUp
 * signs out of Google so no account cached by an earlier test carries over.
 */
package com.talvemex.patange.firefly;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private MyApplication app;

    @Before
    public void setUp() {
        // The cast works because the app runs with MyApplication as its Application, and the tests
        // read its flags directly.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // No sign-in is cached from another test.
        Auth.GoogleSignInApi.signOut(null);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void await(Context context, BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about twenty seconds; the condition is checked before each
        // sleep, so one that already holds costs nothing.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(context.getMainLooper()).idle();
        }
        // A timeout fails the test with "timed out" rather than returning quietly, so callers need
        // no assertion of their own.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static boolean shown(LoginActivity activity, int id) {
        // A missing id gives null from findViewById and a NullPointerException here rather than
        // false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void storeToken(String token) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an activity built right after sees the token.
        app.getSharedPreferences("authTokens", Context.MODE_PRIVATE).edit().putString("user_auth", token).apply();
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the activity's connectivity check find no
        // network.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void opensWithTheSignInChoicesAndThePrivacyLink() throws Exception {
        // setup runs the activity through create, start and resume before the checks.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Online, with the IoT endpoint resolving, sign-in is enabled.
        await(activity, () -> activity.findViewById(R.id.google_sign_in_button).isEnabled());
        assertTrue(shown(activity, R.id.google_sign_in_button));
        assertTrue(shown(activity, R.id.guest_sign_in));
        assertTrue(shown(activity, R.id.user_agreement));
        assertFalse(shown(activity, R.id.sign_out));
        assertFalse(shown(activity, R.id.login_progress));

        TextView agreement = activity.findViewById(R.id.user_agreement);
        Spanned text = (Spanned) agreement.getText();
        // Takes the first clickable span; the assertion below pins that it covers exactly the
        // words "Privacy Policy and Terms".
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Privacy Policy and Terms",
                text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // The click should start a view intent, which the shadow records instead of opening a
        // browser.
        link.onClick(agreement);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.firefly-app.example/firefly/privacy-policy.html", browser.getDataString());
    }

    @Test
    public void aStoredSignInShowsOnlyTheProgressWhileItIsRestored() {
        // A stored three-part token makes the screen show only the progress indicator while the
        // sign-in is restored.
        storeToken("header.body.signature");
        // Offline, the network check answers at once instead of from a background task.
        goOffline();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shown(activity, R.id.login_progress));
        assertFalse(shown(activity, R.id.google_sign_in_button));
        assertFalse(shown(activity, R.id.guest_sign_in));
        assertFalse(shown(activity, R.id.user_agreement));
        assertFalse(shown(activity, R.id.sign_out));
        assertFalse(shown(activity, R.id.user_name_email));
    }

    @Test
    public void guestEntryStoresTheGuestTokenForAnHourAndReturns() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Taken in seconds before the click, to bound the guest expiry the click sets.
        long now = System.currentTimeMillis() / 1000;
        activity.findViewById(R.id.guest_sign_in).performClick();

        assertEquals("guest", app.getSharedPreferences("authTokens", Context.MODE_PRIVATE)
                .getString("user_auth", null));
        assertFalse(app.getSignedIn());
        // The guest expiry is now plus 3600 seconds; the two-second tolerance covers the clock
        // moving on, so with now at 1000 any value from 4598 to 4602 passes.
        assertTrue(Math.abs(app.getAuthTokenExp() - (now + 3600)) <= 2);
        // The guest click returns result code 9009 and finishes the screen without setting the
        // signed-in flag.
        assertEquals(9009, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guestEntryKeepsAStoredSignInToken() {
        // The token is stored before the screen starts, so the guest click meets an existing token
        // that must survive.
        storeToken("header.body.signature");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.guest_sign_in).performClick();
        assertEquals("header.body.signature", app.getSharedPreferences("authTokens", Context.MODE_PRIVATE)
                .getString("user_auth", null));
    }

    @Test
    public void lostNetworkSignsOutAndDisablesSignIn() throws Exception {
        app.setSignedIn(true);
        app.setMqttOnline(true);
        // Expiry an hour ahead, so the start-up expiry check leaves the user signed in and the
        // sign-out control shows.
        app.setAuthTokenExp((int) (System.currentTimeMillis() / 1000 + 3600));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shown(activity, R.id.sign_out));

        goOffline();
        // The broadcast plays Android's connectivity change; the idle below delivers it to the
        // screen's receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(activity.getMainLooper()).idle();

        assertFalse(app.getSignedIn());
        assertFalse(app.getMqttOnline());
        assertTrue(shown(activity, R.id.google_sign_in_button));
        // The Google button comes back but stays disabled while there is no network.
        assertFalse(activity.findViewById(R.id.google_sign_in_button).isEnabled());
    }

    @Test
    public void anExpiredTokenSignsOut() {
        app.setSignedIn(true);
        app.setMqttOnline(true);
        // Expired a minute ago, so starting the screen clears both the signed-in and MQTT flags.
        app.setAuthTokenExp((int) (System.currentTimeMillis() / 1000 - 60));
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertFalse(app.getSignedIn());
        assertFalse(app.getMqttOnline());
    }

    @Test
    public void locationPermissionIsRequestedThenSentToSettings() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // The first resume asks for fine location straight away, as the permission is not granted
        // in the test environment.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        // No dialog yet, because with no rationale wanted the request goes out directly.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second resume, with the permission still not granted, shows the explanation dialog
        // instead of asking again.
        controller.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Need Location Access", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the positive button's handler run before the toast is read.
        shadowOf(controller.get().getMainLooper()).idle();
        assertEquals("Go to 'Settings' to grant access", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRationaleExplainsBeforeRequestingLocation() {
        // Asking for a rationale makes the activity explain before it requests anything.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Need Location Access", shadowOf(dialog).getTitle().toString());
        // No request is made until the dialog's positive button is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}

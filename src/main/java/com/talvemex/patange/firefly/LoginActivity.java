/*
 * Runs the sign-in screen. On start it tries a silent Google sign-in; the user can also sign in
 * with Google, continue as a guest or sign out, and the screen switches which of these controls
 * are shown. A successful sign-in decodes the ID token's payload for the user id and expiry,
 * stores them in the shared MyApplication state and in preferences, and then starts a chain of
 * background tasks. That chain updates the user's DynamoDB row, attaches an IoT policy to the
 * Cognito identity when that has not been done yet, connects MQTT, subscribes to each device's
 * state topic and rewrites the local device files. While the screen is resumed, network broadcasts
 * start a reachability probe that enables the sign-in button and clears signed-in state when
 * offline, and the screen returns result code 9009 after guest sign-in or once topics are
 * subscribed.
 */
package com.talvemex.patange.firefly;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.models.nosql.TableDO;
import com.amazonaws.regions.Region;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentity;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentity.model.GetIdRequest;
import com.amazonaws.services.cognitoidentity.model.GetIdResult;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-failure listener so that the activity itself can be passed to
 * enableAutoManage in onCreate.
 */
public class LoginActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener{
    /**
     * Holds "unknown" when nothing is stored, "guest" after guest sign-in, or a Google ID token;
     * code below treats a value that splits into exactly three dot-separated parts as a signed-in
     * token.
     */
    String authToken;
    private TextView userAgreement;
    private TextView signOutButton;
    private TextView guestSignIn;
    private SharedPreferences authTokenPrefs;
    /**
     * Records, under the permission's name, whether location access has already been requested
     * once; checkPermissions uses it to tell a first request from a repeated denial.
     */
    private SharedPreferences permissionStatus;
    private LinearLayout userNameEmail;
    /**
     * Request code handed to startActivityForResult so that onActivityResult can pick out the
     * Google picker's result.
     */
    private static final int RC_SIGN_IN = 9001;
    private ProgressBar loginProgress;
    /**
     * Set only by the reachability probe and cleared on every failure path; resetView enables the
     * Google button only while it is true, so the button stays disabled until a probe succeeds.
     */
    boolean internetConnected = false;

    /**
     * Device ids owned by the user; replaced after the database update with the application's
     * list, then read by subscribeMqttTopics and saveDeviceDetails.
     */
    List<String> userDeviceList;

    /**
     * Built once in onCreate with enableAutoManage, which connects and disconnects the client
     * along with this activity's lifecycle.
     */
    GoogleApiClient mGoogleApiClient;
    SignInButton mGoogleSignInButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Lollipop and later the recents entry gets the app name, logo and a colour, and the
        // status bar becomes transparent; older versions hide the status bar with the fullscreen
        // flag instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            ActivityManager.TaskDescription taskDesc = new ActivityManager
                    .TaskDescription(getString(R.string.app_name),
                    BitmapFactory.decodeResource(getResources(),R.mipmap.firefly_logo),
                    Color.parseColor("#208bf8"));
            setTaskDescription(taskDesc);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }else {
            // Remove notification bar
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        //This is for Getting full screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Assumes the activity theme provides a support action bar; getSupportActionBar returns
        // null otherwise.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        // List of devices associated with the user
        userDeviceList = new ArrayList<>();

        // Check location access permissions
        permissionStatus = getSharedPreferences("permissionStatus",MODE_PRIVATE);

        // The stored token drives onResume's loading state and the guest path; the default
        // "unknown" has no dots, so it splits into one part.
        authTokenPrefs = getSharedPreferences("authTokens", MODE_PRIVATE);
        authToken = authTokenPrefs.getString("user_auth","unknown");
        loginProgress = findViewById(R.id.login_progress);
        guestSignIn = findViewById(R.id.guest_sign_in);
        signOutButton = findViewById(R.id.sign_out);
        TextView userNameView = findViewById(R.id.user_name);
        TextView userEmailView = findViewById(R.id.user_email);
        userNameEmail = findViewById(R.id.user_name_email);
        // Name and email are read from the application object, not from the preferences that
        // handleSignInResult writes, so they show whatever MyApplication holds at creation.
        userNameView.setText(((MyApplication)getApplicationContext()).getUserName());
        userEmailView.setText(((MyApplication)getApplicationContext()).getUserEmail());

        // Set up the Google Sign In App button.
        mGoogleSignInButton = findViewById(R.id.google_sign_in_button);
        mGoogleSignInButton.setSize(SignInButton.SIZE_WIDE);

        // Set up the User Agreement text
        userAgreement = findViewById(R.id.user_agreement);
        SpannableString ss = new SpannableString("By continuing, you are indicating that you agree to the Privacy Policy and Terms");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Hands the page to whichever app handles ACTION_VIEW for the link.
                String url = "http://www.firefly-app.example/firefly/privacy-policy.html";
                Uri uriUrl = Uri.parse(url);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
                startActivity(launchBrowser);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in white rather than the theme's link colour; the superclass call
                // keeps the underline.
                ds.setColor(Color.WHITE);
            }
        };

        // Indices 56 to 80 cover exactly "Privacy Policy and Terms": "Privacy" starts at character
        // 56, and 80 is the full text length, with the end index exclusive. Any change to the
        // sentence must move these numbers with it.
        ss.setSpan(clickableSpan,56,80, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        userAgreement.setText(ss);
        // LinkMovementMethod is what lets the span's onClick receive taps; the transparent
        // highlight hides the selection flash on press.
        userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        userAgreement.setHighlightColor(Color.TRANSPARENT);

        // Set up the Google Sign-In Options.
        if(mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
        }
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(getString(R.string.server_client_id))
                .build();

        // [START build_client]

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // [END build_client]

        mGoogleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides every button and shows progress before the picker opens, so a second tap
                // cannot start another sign-in.
                resetView(true);
                signInWithGoogle();
            }
        });

        // Guest sign in
        guestSignIn.setOnClickListener(new View.OnClickListener() {
            // Guest path: keeps any stored ID token, marks the user not signed in, sets the expiry
            // one hour ahead, disconnects MQTT and returns 9009. For example, a current time of
            // 1,000,000 s gives an expiry of 1,003,600, so onResume's expiry check leaves state
            // alone for an hour.
            @Override
            public void onClick(View view) {
                // Mark as guest unless a signed-in token is stored
                if(authToken.split("\\.").length != 3){
                    authToken = "guest";
                    authTokenPrefs.edit().putString("user_auth","guest").apply();
                }
                // Set the status as not signed in
                ((MyApplication)getApplicationContext()).setSignedIn(false);
                // Set the token expiration time to 1 hr from now
                int exp = (int) (System.currentTimeMillis()/1000 + 3600);
                ((MyApplication)getApplicationContext()).setAuthTokenExp(exp);
                // Disconnect MQTT if needed
                if (((MyApplication) getApplicationContext()).getMqttOnline()) {
                    // Disconnect errors are only logged, so the guest path always reaches finish.
                    try {
                        ((MyApplication) getApplicationContext()).getMqttManager().disconnect();
                    } catch (Exception e) {
                        Log.e("mqtt client", "Disconnect error.", e);
                    }
                }
                // Return to Main Activity
                Intent intent = new Intent();
                // 9009 is the result code the calling activity receives from this screen; the
                // intent carries no extras.
                setResult(9009,intent);
                finish();
            }
        });

        // Google Sign out
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

    }   // End of onCreate

    /**
     * Always posts to the UI thread because it is also called from UpdateItemAsyncTask's worker
     * thread and from network callbacks. With loading true only the progress bar shows. With
     * false, either the signed-in set (sign-out and user info) or the signed-out set is shown,
     * chosen from MyApplication.getSignedIn when the runnable runs.
     */
    void resetView(final boolean loading){
        if(!loading) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginProgress.setVisibility(View.INVISIBLE);
                    // Display the sign out button and
                    // User's info if signed in successfully
                    if (((MyApplication) getApplicationContext()).getSignedIn()) {
                        userAgreement.setVisibility(View.INVISIBLE);
                        guestSignIn.setVisibility(View.INVISIBLE);
                        mGoogleSignInButton.setVisibility(View.INVISIBLE);
                        signOutButton.setVisibility(View.VISIBLE);
                        userNameEmail.setVisibility(View.VISIBLE);
                    }else {
                        signOutButton.setVisibility(View.INVISIBLE);
                        userNameEmail.setVisibility(View.INVISIBLE);
                        userAgreement.setVisibility(View.VISIBLE);
                        guestSignIn.setVisibility(View.VISIBLE);
                        mGoogleSignInButton.setVisibility(View.VISIBLE);
                        // Enable Sign in button if there is internet connection
                        mGoogleSignInButton.setEnabled(internetConnected);
                    }
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginProgress.setVisibility(View.VISIBLE);
                    guestSignIn.setVisibility(View.INVISIBLE);
                    mGoogleSignInButton.setVisibility(View.INVISIBLE);
                    userAgreement.setVisibility(View.INVISIBLE);
                    signOutButton.setVisibility(View.INVISIBLE);
                    userNameEmail.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    // [START signIn]
    private void signInWithGoogle() {
        // Any exception while building or launching the sign-in intent is handled as being
        // offline: the controls are restored and a reachability probe is started.
        try {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }catch (Exception e){
            internetConnected = false;
            resetView(false);
            checkInternet();
        }
    }
    // [END signIn]

    // [START onActivityResult]
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // policyAttached is passed as false here, so after a sign-in through the picker the
            // IoT policy is attached again once the database update succeeds.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d("Google", "handleSignInResult:" + result.isSuccess());
            handleSignInResult(result, false);
        }
    }
    // [END onActivityResult]

    // [START handleSignInResult]
    private void handleSignInResult(GoogleSignInResult result, boolean policyAttached) {
        // Shared by the picker and the silent sign-in. On success it stores name and email,
        // decodes the token and, only if the token parses, marks the user signed in and starts the
        // database update. On failure, or when the payload lacks sub or exp, it clears signed-in
        // state and probes the network.
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            // getIdToken returns a value because the sign-in options request an ID token for the
            // server client id.
            authToken = acct.getIdToken();
            String personEmail  = acct.getEmail();
            String personName = acct.getDisplayName();
            String personGivenName = acct.getGivenName();
            String personFamilyName = acct.getFamilyName();
            String personId = acct.getId();
            Uri personPhoto = acct.getPhotoUrl();
            Log.d("Signed in?", "handleSignInResult:" + result.isSuccess() +
                    "Email:" + personEmail + "Name:" + personName
                    + "Given Name:" + personGivenName + "Family Name:" + personFamilyName
                    + "id:" + personId + "Photo URL:" + personPhoto);
            authTokenPrefs.edit().putString("user_email",personEmail).apply();
            authTokenPrefs.edit().putString("user_name",personName).apply();

            try {
                // An ID token is a JWT of three base64url parts (header, payload, signature), and
                // only the first two are decoded. The payload's sub becomes the user id, and exp,
                // in seconds since the epoch, becomes the expiry that onResume compares against.
                String [] split = authToken.split("\\.");
                Log.d("JWT_DECODED", "Header: " + getJson(split[0]));
                String userJSON = getJson(split[1]);
                Log.d("JWT_DECODED", "Body: " + userJSON);

                JSONObject authJSON = new JSONObject(userJSON);
                String googleUserID = authJSON.getString("sub");
                int exp = authJSON.getInt("exp");
                // Set the expiration time to local variable
                ((MyApplication)getApplicationContext()).setAuthTokenExp(exp);
                // Set the sign in status as signed in
                ((MyApplication)getApplicationContext()).setSignedIn(true);
                // Save the token to local storage
                authTokenPrefs.edit().putString("user_auth",authToken).apply();

                // Get credentials from Cognito
                ((MyApplication) getApplicationContext()).setCredentialsProvider();

                // Update the row
                TableDO userRow = new TableDO();
                userRow.setUserID(googleUserID);
                // Stored as whole seconds because the integer division drops milliseconds before
                // the cast; for example, 1,234,567 ms becomes 1234.0.
                userRow.setLastLogin((double) (System.currentTimeMillis()/1000));
                userRow.setName(personName);
                userRow.setEmail(personEmail);
                userRow.setProvider("google");

                Log.d("reset_view","Send Update to DB");
                // Keeps the progress view up while the row is written; the task calls resetView
                // again from its worker thread.
                resetView(true);
                // Asynchronous function, auto attach policy
                new UpdateItemAsyncTask(policyAttached)
                        .execute(userRow);

            } catch (JSONException e) {
                ((MyApplication)getApplicationContext()).setSignedIn(false);
                // A payload without sub or exp leaves the user signed out and forgets the token,
                // so the next guest sign-in stores "guest".
                authToken = "unknown";
                authTokenPrefs.edit().putString("user_auth","unknown").apply();
                // internetConnected is cleared first, so the sign-in button stays disabled until
                // the probe sets it again.
                internetConnected = false;
                Log.d("check_internet","handle Signin result - false");
                checkInternet();

            } catch (UnsupportedEncodingException e) {
                // Std says we'll never see this nonsense.
            }

        } else {
            // Signed out, show unauthenticated UI.
            Log.d("Signed in?","Failed");
            ((MyApplication)getApplicationContext()).setSignedIn(false);
            internetConnected = false;
            Log.d("check_internet","handle Signin result - false");
            // checkInternet always ends in resetView(false), directly or after the probe, and that
            // swaps the progress bar back for the sign-in controls.
            checkInternet();
        }
    }
    // [END handleSignInResult]
    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        // URL_SAFE matches the base64url alphabet that JWT segments use.
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        // UTF-8 is supported on every Java platform, so the declared checked exception is not
        // expected in practice.
        return new String(decodedBytes, "UTF-8");
    }

    // [START signOut]
    private void signOut() {
        // Google sign out
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        // Local cleanup waits for Google to confirm the sign-out. Clearing
                        // policyAttached makes the next silent sign-in attach the IoT policy
                        // again.
                        Log.d("Google", "signOut:onResult:" + status);
                        ((MyApplication)getApplicationContext()).setSignedIn(false);
                        // Runs before the token is cleared, but its runnable reads only the
                        // signed-in flag, which is already false.
                        resetView(false);
                        // Clear the stored auth token
                        authToken = "unknown";
                        authTokenPrefs.edit().putString("user_auth","unknown").apply();
                        authTokenPrefs.edit().putBoolean("policyAttached",false).apply();
                        // Disconnect MQTT client
                        if(((MyApplication)getApplicationContext()).getMqttOnline()) {
                            try {
                                // Disconnect
                                ((MyApplication)getApplicationContext()).getMqttManager().disconnect();
                            } catch (Exception e) {
                                Log.e("mqtt client", "Disconnect error.", e);
                            }
                        }
                    }
                });
    }
    // [END signOut]

    // [START revokeAccess]
    private void revokeAccess() {
        // Same local cleanup as signOut, done after Google revokes the app's access to the account
        // rather than only signing out.
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Log.d("Google", "revokeAccess:onResult:" + status);
                        ((MyApplication)getApplicationContext()).setSignedIn(false);
                        resetView(false);
                        // Clear the stored auth token
                        authToken = "unknown";
                        authTokenPrefs.edit().putString("user_auth","unknown").apply();
                        authTokenPrefs.edit().putBoolean("policyAttached",false).apply();
                        // Disconnect MQTT client
                        if(((MyApplication)getApplicationContext()).getMqttOnline()) {
                            try {
                                // Disconnect
                                ((MyApplication)getApplicationContext()).getMqttManager().disconnect();
                            } catch (Exception e) {
                                Log.e("mqtt client", "Disconnect error.", e);
                            }
                        }
                    }
                });
    }
    // [END revokeAccess]

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d("Google", "onConnectionFailed:" + connectionResult);
    }


    @Override
    public void onStart() {
        // A session already marked signed in shows the signed-in controls at once. Otherwise
        // progress is shown and a silent sign-in is tried, passing the stored policyAttached flag
        // so that an already attached policy is not attached again.
        super.onStart();

        // When the activity is resumed, check if the user is signed in
        // OR on the first time open in this session, do a silent sign in
        if(((MyApplication)getApplicationContext()).getSignedIn()){
            Log.d("reset_view","Silent Sign In - true");
            resetView(false);
        }else {
            Log.d("reset_view","Silent Sign In - false");
            resetView(true);
            // Sign in on the first time open
            // Trigger Silent Sign In
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            final boolean policyAttached = authTokenPrefs.getBoolean("policyAttached",false);
            // isDone means a cached result is ready and is handled right away; otherwise the
            // callback delivers the result later on the main thread.
            if (opr.isDone()) {
                // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                // and the GoogleSignInResult will be available instantly.
                Log.d("Google On Start", "Got cached sign-in");
                GoogleSignInResult result = opr.get();
                handleSignInResult(result, policyAttached);
            } else {
                // If the user has not previously signed in on this device or the sign-in has expired,
                // this asynchronous branch will attempt to sign in the user silently.  Cross-device
                // single sign-on will occur in this branch.
                Log.d("Google On Start", "No cached sign-in. Silent Sign In");
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                        handleSignInResult(googleSignInResult, policyAttached);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        // A stored three-part token means a silent sign-in is expected, so only the progress bar
        // shows until handleSignInResult redraws. At the end, a time in seconds past the stored
        // expiry clears the signed-in and MQTT-online flags; for example, expiry 1,003,600 at time
        // 1,003,601 clears them.
        super.onResume();
        if (authToken.split("\\.").length == 3){
            loginProgress.setVisibility(View.VISIBLE);
            guestSignIn.setVisibility(View.INVISIBLE);
            mGoogleSignInButton.setVisibility(View.INVISIBLE);
            userAgreement.setVisibility(View.INVISIBLE);
            signOutButton.setVisibility(View.INVISIBLE);
            userNameEmail.setVisibility(View.INVISIBLE);
        }
        // Runs on every resume, so the location dialogs can come back each time until access is
        // granted.
        checkPermissions();
        // Register Broadcast Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered here and unregistered in onPause to keep the pair balanced, because
        // unregistering a receiver that is not registered throws. Each delivered broadcast starts
        // checkInternet.
        registerReceiver(broadcastReceiver, intentFilter);

        // Check if auth token is expired
        if( System.currentTimeMillis()/1000 > ((MyApplication)getApplicationContext()).getAuthTokenExp()){
            ((MyApplication)getApplicationContext()).setSignedIn(false);
            ((MyApplication)getApplicationContext()).setMqttOnline(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, connectivity changes do not start probes.
        unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            //Here we will handle broadcasted events
            //Inside here i am simply checking what type of action triggered event
            String action = intent.getAction();
            // Only checks that an action is present; any wifi-state or connectivity broadcast from
            // the filter leads to a probe.
            if(action != null){
                Log.d("check_internet","Broadcast Receiver");
                checkInternet();
            }
        }
    };

    /**
     * Works in two stages. With no connected active network, the offline state is applied at once
     * on the caller's thread; otherwise a DNS lookup of the IoT endpoint decides. The lookup uses
     * THREAD_POOL_EXECUTOR so it is not queued behind tasks started with execute, which share one
     * serial executor.
     */
    private void checkInternet(){
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            new checkInternetStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            internetConnected = false;
            ((MyApplication)getApplicationContext()).setSignedIn(false);
            ((MyApplication)getApplicationContext()).setMqttOnline(false);
            resetView(false);
        }

    }


    // Request location permissions
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 101;
    /**
     * Only runs on Android 8.1 (O_MR1) and later. On a first request there is no rationale and the
     * stored flag is false, so the system prompt appears directly. After a denial the system asks
     * for a rationale, so a dialog explains and then prompts again. No rationale with the flag
     * true is handled as a lasting denial, and the dialog only points to Settings.
     */
    private void checkPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Need Location Access");
                    builder.setMessage("This app needs location access to identify your Local Network.");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Show a prompt to get user permissions
                            ActivityCompat.requestPermissions(LoginActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        }
                    });
                    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();

                } else if(permissionStatus.
                        getBoolean(Manifest.permission.ACCESS_FINE_LOCATION,false)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Need Location Access");
                    builder.setMessage("This app needs location access to identify your Local Network.");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getBaseContext(),"Go to 'Settings' to grant access",Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                    // MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION is an
                    // app-defined int constant. The callback method gets the
                    // result of the request.
                }
                // Written after any of the three branches, so from the second check on a missing
                // rationale leads to the Settings dialog.
                permissionStatus.edit().putBoolean(Manifest.permission.ACCESS_FINE_LOCATION,true).apply();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Neither the granted nor the denied outcome changes any state here.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Returning true makes the inflated menu displayable.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Upserts the signed-in user's DynamoDB row and carries policyAttached through to
     * onPostExecute, where it decides between attaching the policy first and connecting directly.
     * Only documents[0] is read.
     */
    private class UpdateItemAsyncTask extends AsyncTask<TableDO, Void, Void> {
        boolean dbUpdateSuccess = false;
        boolean policyAttached;
        private UpdateItemAsyncTask(boolean policy){
            policyAttached = policy;
        }

        @Override
        protected Void doInBackground(TableDO... documents) {
            String tableName = "fireflyusers-mobilehub-2038108387-table";

            // Create DynamoDB Client
            Log.d("reset_view","Updating DB");
            // resetView posts to the UI thread, so calling it from this worker thread is allowed.
            resetView(true);
            try {
                AmazonDynamoDBClient ddbClient = Region.getRegion(((MyApplication) getApplicationContext()).getAwsRegion())
                        .createClient(
                                AmazonDynamoDBClient.class,
                                ((MyApplication) getApplicationContext()).getCredentialsProvider(),
                                new ClientConfiguration());

                // Build the an UpdateItem Expression
                Map<String, AttributeValue> attributeValues = new HashMap<String, AttributeValue>();
                attributeValues.put(":userID", new AttributeValue().withS(documents[0].getUserID()));
                attributeValues.put(":last_login", new AttributeValue().
                        withN(String.valueOf(documents[0].getLastLogin())));
                attributeValues.put(":name",new AttributeValue().withS(documents[0].getName()));
                attributeValues.put(":provider",new AttributeValue().withS(documents[0].getProvider()));
                attributeValues.put(":identityID",new AttributeValue().withS(
                        ((MyApplication) getApplicationContext()).getCredentialsProvider().getIdentityId()));
                // The ADD clause adds this 1 to the counter attribute, so every login increments
                // it. DynamoDB treats a missing number as 0, so the first login stores 1.
                attributeValues.put(":val", new AttributeValue().withN("1"));

                Map<String, String> attributeNames = new HashMap<String, String>();
                // name is a DynamoDB reserved word, hence the #n alias; #c aliases counter the
                // same way.
                attributeNames.put("#n", "name");
                attributeNames.put("#c", "counter");

                // UpdateItem creates the item when no row has this email key, and ALL_NEW returns
                // every attribute as it is after the update, including devices.
                UpdateItemRequest updateItemRequest = new UpdateItemRequest()
                        .withTableName(tableName)
                        .withReturnValues(ReturnValue.ALL_NEW)
                        .addKeyEntry("email", new AttributeValue().withS(documents[0].getEmail()))
                        .withExpressionAttributeNames(attributeNames)
                        .withExpressionAttributeValues(attributeValues)
                        .withUpdateExpression("SET userID = :userID, last_login = :last_login," +
                                " #n = :name, provider = :provider, identityID = :identityID ADD #c :val");

                UpdateItemResult updateItemResult = ddbClient.updateItem(updateItemRequest);
                Log.d("updated", updateItemResult.toString());
                Map<String,AttributeValue> attributeReturnedValues = updateItemResult.getAttributes();

                // A row without devices makes get return null and getSS throw; the catch then
                // stores an empty list.
                try {
                    ((MyApplication) getApplicationContext())
                            .setDeviceList(attributeReturnedValues.get("devices").getSS());
                    Log.d("DB Device List", String.valueOf(((MyApplication) getApplicationContext()).getDeviceList()));
                }catch (Exception e){
                    ((MyApplication) getApplicationContext()).setDeviceList(new ArrayList<String>());
                    Log.d("deviceList", "empty");
                }
                // userDeviceList is taken from the application after the update, so it is empty
                // if "devices" was absent.
                userDeviceList = ((MyApplication) getApplicationContext()).getDeviceList();

                dbUpdateSuccess = true;
            } catch (Exception e) {
                // Any failure leaves the user signed out and starts a probe; onPostExecute then
                // does nothing because dbUpdateSuccess stays false.
                Log.d("update DB exception", String.valueOf(e));
                ((MyApplication) getApplicationContext()).setSignedIn(false);
                internetConnected = false;
                Log.d("check_internet","DB update error");
                checkInternet();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Only a successful update continues the chain. If the policy is not yet attached,
            // AttachPolicy runs and its onPostExecute connects; otherwise mqttConnect is called
            // here. saveDeviceDetails runs straight after on the UI thread while the connection is
            // still being made.
            if(dbUpdateSuccess){
                Log.d("reset_view","Update DB done");
                resetView(true);
                // Assuming successfully signed in, reset the MQTTConnection
                ((MyApplication) getApplicationContext()).getMqttManager().resetReconnect();
                // Connect to MQTT
                if(!policyAttached){
                    new AttachPolicy().execute();
                }else {
                    mqttConnect();
                }

                saveDeviceDetails();

            }
        }

    }

    /**
     * Looks up the Cognito identity id for the current logins, attaches the policy named after the
     * user's email to it, and records policyAttached in preferences so later silent sign-ins skip
     * this step.
     */
    private class AttachPolicy extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Get Identity ID
                AmazonCognitoIdentity cognitoIdentity = new AmazonCognitoIdentityClient(
                        ((MyApplication)getApplicationContext()).getCredentialsProvider());
                cognitoIdentity.setRegion(Region.getRegion(
                        ((MyApplication)getApplicationContext()).getAwsRegion()));

                GetIdRequest getIdReq = new GetIdRequest();
                getIdReq.setLogins(((MyApplication)getApplicationContext())
                        .getCredentialsProvider().getLogins());
                getIdReq.setIdentityPoolId(((MyApplication)getApplicationContext())
                        .getAwsCognitoPoolId());

                GetIdResult getIdRes = cognitoIdentity.getId(getIdReq);

                // Assign Cognito's User Pool Policy to the IoT Identity ID
                AttachPrincipalPolicyRequest attachPolicyReq =
                        new AttachPrincipalPolicyRequest();
                String policyName = ((MyApplication) getApplicationContext())
                        .getUserEmail() + "_policy";
                attachPolicyReq.setPolicyName(policyName);
                attachPolicyReq.setPrincipal(getIdRes.getIdentityId());
                AWSIotClient mIotAndroidClient = new AWSIotClient(((MyApplication) getApplicationContext())
                        .getCredentialsProvider());
                mIotAndroidClient.setRegion(Region.getRegion(((MyApplication) getApplicationContext())
                        .getAwsRegion()));
                mIotAndroidClient.attachPrincipalPolicy(attachPolicyReq);
                // Written only after attachPrincipalPolicy returns without throwing.
                authTokenPrefs.edit().putBoolean("policyAttached",true).apply();
            } catch (Exception e) {
                Log.e("mqtt client", "AWS error.", e);
                internetConnected = false;
                Log.d("check_internet","Policy attach error");
                checkInternet();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Connects whether or not the attach succeeded. On failure the flag stays false, so
            // the next silent sign-in tries again.
            mqttConnect();
        }

    }

    /**
     * Starts the shared MqttManager connection with the current credentials. The status callback
     * sets MyApplication's MQTT-online flag to true only while Connected. Each change to Connected
     * calls subscribeMqttTopics, which also finishes this activity.
     */
    void mqttConnect(){
        try {
            ((MyApplication) getApplicationContext()).getMqttManager().connect(((MyApplication) getApplicationContext()).getCredentialsProvider(),
                    new AWSIotMqttClientStatusCallback() {
                        @Override
                        public void onStatusChanged(final AWSIotMqttClientStatus status,
                                                    final Throwable throwable) {
                            Log.d("mqtt client", "Status = " + status);

                            if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting) {
                                ((MyApplication)getApplicationContext()).setMqttOnline(false);
                            } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                                ((MyApplication)getApplicationContext()).setMqttOnline(true);

                                subscribeMqttTopics();

                            } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Reconnecting) {
                                if (throwable != null) {
                                    Log.e("mqtt client", "Connection error.", throwable);
                                }
                                ((MyApplication)getApplicationContext()).setMqttOnline(false);
                            } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost) {
                                if (throwable != null) {
                                    Log.e("mqtt client", "Connection error.", throwable);
                                    throwable.printStackTrace();
                                }
                                ((MyApplication)getApplicationContext()).setMqttOnline(false);
                            } else {
                                ((MyApplication)getApplicationContext()).setMqttOnline(false);
                            }
                        }
                    });
        } catch (final Exception e) {
            Log.e("mqtt client", "Connection error.", e);
            // A failure to start connecting only clears internetConnected; no probe or redraw
            // follows.
            internetConnected = false;
        }
    }

    // Subscribe to the list of topics the user has
    void subscribeMqttTopics(){
        // Subscribe to the list of topics
        for (int i = 0; i < userDeviceList.size(); i++) {
            // Each device id maps to one state topic; for example, device abc subscribes to
            // abc/state.
            String topic = userDeviceList.get(i) + "/state";
            Log.d("mqtt client","topic = " + topic);
            try {
                ((MyApplication)getApplicationContext()).getMqttManager().subscribeToTopic(topic,
                        AWSIotMqttQos.QOS0,
                        new AWSIotMqttNewMessageCallback() {
                            @Override
                            public void onMessageArrived(final String topic, final byte[] data) {
                                try {
                                    String message = new String(data, "UTF-8");
                                    Log.d("mqtt client", "Message arrived:");
                                    Log.d("mqtt client", "   Topic: " + topic);
                                    Log.d("mqtt client", " Message: " + message);
                                    // Send message to Main Activity
                                    Intent intent = new Intent();
                                    // Each message is rebroadcast with the topic and its UTF-8
                                    // text as extras, so receivers of this action get device
                                    // updates without holding the MQTT callback.
                                    intent.setAction("com.firefly.ACTION_MQTT");
                                    intent.putExtra("topic",topic);
                                    intent.putExtra("message",message);
                                    sendBroadcast(intent);
                                } catch (UnsupportedEncodingException e) {
                                    Log.e("mqtt client", "Message encoding error.", e);
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e("mqtt client", "Subscription error.", e);
                // On failure the entry is removed and i steps back, so the element that moved into
                // slot i is not skipped. For example, a failure at i 1 of [a, b, c] removes b, and
                // c is handled next at index 1. A fresh connect then starts, which subscribes
                // again once Connected.
                userDeviceList.remove(i);
                i--;
                mqttConnect();
            }
        }
        // Return to previous activity
        Intent intent = new Intent();
        // Reached after the loop even when some subscriptions failed, so the caller gets 9009 once
        // MQTT is up.
        setResult(9009,intent);
        finish();
    }

    /**
     * Rewrites every home's device file, except one that can't be read, so that owner is the
     * user's email for devices in userDeviceList and empty for all others.
     */
    private void saveDeviceDetails(){

        // A missing, corrupt or unreadable home list leaves this list empty, so no device file is
        // touched.
        ArrayList<HomeDetails> homeDetails = new ArrayList<HomeDetails>();
        FileInputStream fis = null;
        ObjectInputStream din = null;
        try {
            fis = openFileInput("ListOfHomes");
            din = new ObjectInputStream(fis);
            homeDetails = (ArrayList<HomeDetails>) din.readObject();
        } catch (FileNotFoundException e) {
            // Do nothing
        } catch (StreamCorruptedException e) {
            // Do nothing
        } catch (IOException e) {
            // Do nothing
        } catch (ClassNotFoundException e) {
            // Do nothing
        } finally {
            try {
                if(din != null) din.close();
                if(fis != null) fis.close();
            } catch (Exception e) {
                //Do nothing
            }
        }
        for (int j = 0; j < homeDetails.size(); j++){

            // Device files are named by appending devices to the home name; for example, the home
            // Kitchen uses Kitchendevices.
            String FILENAME_DEVICES = homeDetails.get(j).getHomeName() + "devices";
            ArrayList<DeviceDetails> deviceDetails = new ArrayList<DeviceDetails>();
            fis = null; din = null;
            try {
                fis = openFileInput(FILENAME_DEVICES);
                din = new ObjectInputStream(fis);
                deviceDetails = (ArrayList<DeviceDetails>) din.readObject();
            } catch (FileNotFoundException e) {
                // Do Nothing
            } catch (StreamCorruptedException e) {
                // A file that exists but cannot be deserialized is skipped by continue; the
                // finally block still closes the streams first.
                continue;
            } catch (IOException e) {
                continue;
            } catch (ClassNotFoundException e) {
                continue;
            } finally {
                try {
                    if(din != null) din.close();
                    if(fis != null) fis.close();
                } catch (Exception e) {
                    //Do nothing
                }
            }

            // Update owner info
            for(int i = 0; i < deviceDetails.size(); i++ ){
                // Owner is cleared first and set to the user's email only on a case-insensitive id
                // match, so devices no longer in the user's list lose their owner.
                deviceDetails.get(i).setOwner("");
                for(int k = 0; k < userDeviceList.size(); k++) {
                    if (deviceDetails.get(i).getDeviceID().equalsIgnoreCase(userDeviceList.get(k))) {
                        deviceDetails.get(i).setOwner(((MyApplication) getApplicationContext()).getUserEmail());
                        break;
                    }
                }
            }

            // Write device list to local storage
            FileOutputStream fosD = null;
            ObjectOutputStream doutD = null;
            try {
                // A missing file ends up holding an empty list. One that could not be read was
                // skipped above and is left as it is.
                fosD = openFileOutput(FILENAME_DEVICES, MODE_PRIVATE);
                doutD = new ObjectOutputStream(fosD);
                doutD.writeObject(deviceDetails);
                doutD.flush();
                // sync forces the written bytes to storage before the streams are closed.
                fosD.getFD().sync();
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            } finally {
                try {
                    if(doutD != null) doutD.close();
                    if(fosD != null) fosD.close();
                } catch (Exception e) {
                    //Do nothing
                }
            }
        }

    }

    /**
     * Reachability probe: resolves the IoT endpoint's host name on a worker thread and applies the
     * outcome on the UI thread.
     */
    private class checkInternetStatus extends AsyncTask<Void, Void, Void> {

        public checkInternetStatus (){
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                InetAddress ipAddr = InetAddress.getByName(((MyApplication)getApplicationContext()).getAwsIotEndpoint());
                // A resolved address counts as online; any exception from the lookup, such as an
                // unknown host, counts as offline.
                if (ipAddr != null) {
                    internetConnected = true;
                } else {
                    internetConnected = false;
                }
            }
            catch(Exception e) {
                internetConnected = false;
            }
            return null;
        }
        @Override
        protected void onPostExecute(final Void result) {
            // If there is no internet connection, then sign out
            if(!internetConnected) {
                // Set the status as not signed in
                ((MyApplication) getApplicationContext()).setSignedIn(false);
                ((MyApplication)getApplicationContext()).setMqttOnline(false);
            }
            // Refreshes the sign-in view, which enables or disables the sign-in button from
            // internetConnected. Being offline has cleared the signed-in and MQTT-online flags.
            resetView(false);
        }
    }


}   // End of LoginActivity

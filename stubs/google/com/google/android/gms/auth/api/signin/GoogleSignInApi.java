// Stand-in for Google Play services' sign-in API, which can't run here: see the README.
// The sign-in intent is answered by the host (a test, the start) with the account in its
// extras; the last good sign-in is kept for silentSignIn until signOut or revokeAccess.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private GoogleSignInAccount lastSignIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** A success only where the answer holds an ID token. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN) == null) {
            return new GoogleSignInResult(null);
        }
        lastSignIn = new GoogleSignInAccount(data);
        return new GoogleSignInResult(lastSignIn);
    }

    /**
     * Without a cached sign-in this fails at once, unlike Play services, which then tries one
     * asynchronously.
     */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(lastSignIn),
                lastSignIn != null);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        lastSignIn = null;
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    /**
     * Only clears the cached sign-in, unlike Play services, which also revokes granted access.
     */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return signOut(client);
    }
}

// Stand-in for Google Play services' sign-in API, which can't run here: see the README.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

/** The account that the host's answer to the sign-in intent holds in its extras. */
public class GoogleSignInAccount {
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_GIVEN_NAME = "givenName";
    public static final String EXTRA_FAMILY_NAME = "familyName";
    public static final String EXTRA_ID = "id";

    private final Intent data;

    GoogleSignInAccount(Intent data) {
        this.data = data;
    }

    public String getIdToken() {
        return data.getStringExtra(EXTRA_ID_TOKEN);
    }

    public String getEmail() {
        return data.getStringExtra(EXTRA_EMAIL);
    }

    public String getDisplayName() {
        return data.getStringExtra(EXTRA_DISPLAY_NAME);
    }

    public String getGivenName() {
        return data.getStringExtra(EXTRA_GIVEN_NAME);
    }

    public String getFamilyName() {
        return data.getStringExtra(EXTRA_FAMILY_NAME);
    }

    public String getId() {
        return data.getStringExtra(EXTRA_ID);
    }

    /** The stand-in's accounts have no photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}

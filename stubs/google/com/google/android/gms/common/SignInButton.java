// Stand-in for Google Play services' sign-in button, which can't run here: see the README.
// A plain button; the login layout gives its text.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Extends Button, unlike Play services' FrameLayout.
 */
public class SignInButton extends Button {
    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in has one size. */
    public void setSize(int size) {
    }
}

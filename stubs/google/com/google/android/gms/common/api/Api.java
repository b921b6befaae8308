// Stand-in for Google Play services' sign-in API, which can't run here: see the README.
package com.google.android.gms.common.api;

public class Api<O> {
}

package com.google.android.gms.common;

/** Stand-in for the result of a failed connection to Play services. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}

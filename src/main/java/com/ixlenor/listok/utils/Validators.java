/*
 * Static yes-or-no checks on form input that keep no state, so they can be called in any order,
 * and each one treats null as failing.
 */
package com.ixlenor.listok.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks for the sign-in and sign-up fields.
 */
public final class Validators {

    public static boolean isValidEmail(String email) {
        // matches() must cover the whole string, so an address with a trailing space fails.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Text other than spaces; callers trim first. */
    public static boolean hasText(String text) {
        return text != null && !TextUtils.isEmpty(text.trim());
    }

    /** Any characters at all; a password of spaces counts. */
    public static boolean hasContent(String text) {
        // Only null or a zero-length string fails here.
        return !TextUtils.isEmpty(text);
    }
}

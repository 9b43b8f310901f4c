package com.veldarix.android.sdk.http.json;

/**
 * Builder of keyword-intercept lookups. The SDK keeps one but asks it for none.
 */
public final class KiRequestFactory {
}

/*
 * An immutable set of app id, session id and placement: ConfigClient sends all three with every
 * session request, and EventSinkClient uses the first two to name a failed session.
 */
package com.veldarix.android.sdk.core.source;

/**
 * The app and session that the SDK's requests and tracked events belong to.
 */
public final class Source {
    public final String appId;
    public final String sessionId;
    public final String placement;

    public Source(String appId, String sessionId, String placement) {
        this.appId = appId;
        this.sessionId = sessionId;
        this.placement = placement;
    }
}

package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Stand-in for server values: TIMESTAMP is replaced by the time of the write when stored. */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}

package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.List;

/** Stand-in for the database client of one FirebaseApp; its data lives in a shared Repo. */
public class FirebaseDatabase {

    private final Repo repo;

    private FirebaseDatabase(Repo repo) {
        this.repo = repo;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return getInstance(app.getOptions().getDatabaseUrl());
    }

    public static FirebaseDatabase getInstance(String url) {
        // Each call makes a new client object, unlike the real cached instance, but every client
        // of one URL shares one Repo.
        return new FirebaseDatabase(Repo.get(url.replaceAll("/+$", "")));
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, Repo.segments(""));
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(repo, Repo.segments(path));
    }

    /** Takes a location's toString(), with or without URL encoding. */
    public DatabaseReference getReferenceFromUrl(String url) {
        if (!url.startsWith(repo.url)) {
            throw new DatabaseException("Invalid URL (" + url + ") passed to getReference(). URL was expected to match " + repo.url);
        }
        List<String> path = Repo.segments(url.substring(repo.url.length()));
        for (int i = 0; i < path.size(); i++) {
            try {
                path.set(i, java.net.URLDecoder.decode(path.get(i), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return new DatabaseReference(repo, path);
    }

    /** Forgets all data; called by FirebaseApp.clearInstancesForTest(). */
    public static void clearForTest() {
        Repo.clearAll();
    }

    /** The data is in memory only, so there is nothing to persist. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}

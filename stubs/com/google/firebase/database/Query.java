package com.google.firebase.database;

import java.util.List;

/** Stand-in for the Realtime Database query: a location, an optional child order and a limit. */
public class Query {

    final Repo repo;
    final List<String> path;
    final List<String> orderBy;
    final int limit;

    Query(Repo repo, List<String> path, List<String> orderBy, int limit) {
        this.repo = repo;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        // This replaces any earlier ordering, where the real query throws when orderBy calls are
        // combined.
        return new Query(repo, this.path, Repo.segments(path), limit);
    }

    public Query orderByKey() {
        return new Query(repo, path, null, limit);
    }

    public Query limitToFirst(int limit) {
        // Any int is taken here, where the real call throws on a limit below one or on a second
        // limit.
        return new Query(repo, path, orderBy, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.add(new Repo.Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.add(new Repo.Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.add(new Repo.Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.remove(listener);
    }
}

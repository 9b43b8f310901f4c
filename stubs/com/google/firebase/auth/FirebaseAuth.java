package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth, a sign-in service: accounts live in memory per FirebaseApp. Email
 * accounts need their password; anonymous and Google sign-ins make an account on first use; a
 * password reset request is only recorded. Auth-state listeners are told on the main looper.
 */
public class FirebaseAuth {

    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();

    /** Told when the signed-in user changes, and once when added. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    public final List<String> passwordResets = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = INSTANCES.get(app.getName());
        if (auth == null) {
            auth = new FirebaseAuth();
            INSTANCES.put(app.getName(), auth);
        }
        return auth;
    }

    /** Forgets all accounts; called by FirebaseApp.clearInstancesForTest(). */
    public static synchronized void clearForTest() {
        INSTANCES.clear();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized void signOut() {
        setUser(null);
    }

    /**
     * Always makes a new anonymous account; the real call returns the current user when one is
     * already signed in anonymously.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null, true);
        accounts.put(user.getUid(), user);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = byEmail(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        if (!password.equals(passwords.get(user.getUid()))) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(user);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // No e-mail format check here; the real call fails with ERROR_INVALID_EMAIL for a
        // malformed address.
        if (byEmail(email) != null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, false);
        accounts.put(user.getUid(), user);
        passwords.put(user.getUid(), password);
        return signedIn(user);
    }

    /** A Google credential signs in the account of its e-mail, made on first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Only a GoogleAuthCredential is accepted here, and any other type fails the cast; the
        // real call also takes other providers' credentials.
        String email = ((GoogleAuthCredential) credential).email;
        FirebaseUser user = byEmail(email);
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, false);
            accounts.put(user.getUid(), user);
        }
        return signedIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (byEmail(email) == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        // Only recorded in passwordResets; the real call sends an e-mail.
        passwordResets.add(email);
        return Tasks.forResult(null);
    }

    private FirebaseUser byEmail(String email) {
        for (FirebaseUser user : accounts.values()) {
            if (email != null && email.equalsIgnoreCase(user.getEmail())) return user;
        }
        return null;
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        setUser(user);
        // The task is already complete when returned; the real one completes later, after a server
        // round trip.
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private void setUser(FirebaseUser user) {
        boolean changed = user == null ? currentUser != null : !user.equals(currentUser);
        currentUser = user;
        if (changed) {
            for (AuthStateListener listener : listeners) tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (FirebaseAuth.this) {
                    registered = listeners.contains(listener);
                }
                if (registered) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}

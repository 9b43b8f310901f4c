package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a running upload or download: copies one file on a worker thread in chunks and
 * tells its listeners, on the main looper, of each chunk and of the end.
 */
abstract class Transfer<S> {

    private final File from;
    private final File to;
    private final List<OnSuccessListener<? super S>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super S>> progressListeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    volatile long transferred;
    volatile long total = -1;
    private volatile boolean cancelled;
    private S result;
    private Exception error;

    Transfer(File from, File to) {
        this.from = from;
        this.to = to;
    }

    abstract S snapshot();

    void finished() {
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy();
            }
        }, "storage-transfer").start();
    }

    private void copy() {
        try {
            if (!from.isFile()) throw new IOException("Object does not exist at location: " + from);
            total = from.length();
            File parent = to.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) throw new IOException("The operation was cancelled.");
                    out.write(buffer, 0, n);
                    transferred += n;
                    final S progress = snapshot();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnProgressListener<? super S> l : progressListeners()) l.onProgress(progress);
                        }
                    });
                }
            }
            end(snapshot(), null);
        } catch (IOException e) {
            if (to.exists() && transferred < total) to.delete();
            // Listeners get the plain IOException; the library hands task failures over as a
            // StorageException carrying an error code.
            end(null, e);
        }
    }

    private void end(final S snapshot, final Exception e) {
        synchronized (this) {
            result = snapshot;
            error = e;
        }
        finished();
        main.post(new Runnable() {
            @Override
            public void run() {
                tellEnd(snapshot, e);
            }
        });
    }

    private void tellEnd(S snapshot, Exception e) {
        List<OnSuccessListener<? super S>> success;
        List<OnFailureListener> failure;
        synchronized (this) {
            success = new ArrayList<>(successListeners);
            failure = new ArrayList<>(failureListeners);
        }
        if (e == null) {
            for (OnSuccessListener<? super S> l : success) l.onSuccess(snapshot);
        } else {
            for (OnFailureListener l : failure) l.onFailure(e);
        }
    }

    private synchronized List<OnProgressListener<? super S>> progressListeners() {
        return new ArrayList<>(progressListeners);
    }

    synchronized void onSuccess(final OnSuccessListener<? super S> listener) {
        successListeners.add(listener);
        if (result != null) {
            final S done = result;
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(done);
                }
            });
        }
    }

    synchronized void onFailure(final OnFailureListener listener) {
        failureListeners.add(listener);
        if (error != null) {
            final Exception failed = error;
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(failed);
                }
            });
        }
    }

    synchronized void onProgress(OnProgressListener<? super S> listener) {
        progressListeners.add(listener);
    }

    /**
     * Always returns true, even after the copy has ended; the library's cancel returns false for a
     * task that is already complete. Cancelling here takes effect only when the next chunk is
     * read.
     */
    public boolean cancel() {
        cancelled = true;
        return true;
    }
}

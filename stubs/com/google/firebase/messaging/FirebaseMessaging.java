// Stand-in for Firebase Cloud Messaging's client. There is no instance until the host configures the
// default Firebase app (initialize), as the real one throws without it; the token store holds what the
// push service issued, and getToken (g) fails as the real client does when no token can be had.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.IOException;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    /** The host configures the default app, or leaves the process without one. */
    public static synchronized void initialize(boolean configured) {
        instance = configured ? new FirebaseMessaging() : null;
    }

    /** The host: the token the push service issued, or null when it cannot issue one. */
    public void setToken(String token) {
        this.token = token;
    }

    /** getToken */
    public Task<String> g() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        if (token != null) source.setResult(token);
        else source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        return source.getTask();
    }
}

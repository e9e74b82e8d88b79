// Stand-in for Firebase Cloud Messaging's client. There is no instance until the host configures the
// default Firebase app (initialize), as the real one throws without it; the token store holds what the
// push service issued, and getToken (g) fails as the real client does when no token can be had.
package com.google.firebase.messaging;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.IOException;
import unnamed.AppInstance;
import unnamed.GmsRpc;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;
    /** The app, its context and the RPC to the push server (fields of the real client). */
    public AppInstance a;
    public Context b;
    public GmsRpc d;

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

    /** The subtype tokens are stored under. */
    public String f() {
        return "[DEFAULT]";
    }

    /** The token was deleted or replaced: forget it when it is the one held. */
    public void j(String token, boolean deleted) {
        if (token.equals(this.token)) this.token = null;
    }

    /** The token store in the app's preferences. */
    public static Store e(Context context) {
        return new Store(context);
    }

    public static final class Store {
        private final android.content.SharedPreferences preferences;

        Store(Context context) {
            preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        }

        /** Deletes the token saved for the subtype and sender. */
        public void b(String subtype, String senderId) {
            preferences.edit().remove(subtype + "|T|" + senderId + "|*").apply();
        }
    }
}

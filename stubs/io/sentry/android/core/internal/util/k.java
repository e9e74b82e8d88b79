// Stand-in for sentry-android's first-draw listener (an AAR) under its shortened name: on the view's
// first draw it posts the callback once to the main thread and removes itself.
package io.sentry.android.core.internal.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

public final class k implements ViewTreeObserver.OnDrawListener {
    private final View view;
    private final Runnable callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean drawn;

    public k(View view, Runnable callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onDraw() {
        if (drawn) return;
        drawn = true;
        main.post(() -> view.getViewTreeObserver().removeOnDrawListener(this));
        main.post(callback);
    }
}

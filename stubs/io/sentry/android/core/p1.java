// Stand-in for sentry-android's continuous profiler (an AAR) under its shortened name: s is its closed flag.
package io.sentry.android.core;

import java.util.concurrent.atomic.AtomicBoolean;

public final class p1 {
    public final AtomicBoolean s = new AtomicBoolean();
}

// Stand-in for sentry-android's activity lifecycle tracker (an AAR) under its shortened name; only its type is used.
package io.sentry.android.core;

public final class r0 {
}

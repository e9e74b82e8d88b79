// Stand-in for sentry-android's envelope file observer (an AAR): g sends the envelopes found in the
// outbox directory through the real sentry core's OutboxSender; its caller skips g, under the lock d, once
// the integration is closed (c).
package io.sentry.android.core;

import io.sentry.IScopes;
import io.sentry.OutboxSender;
import io.sentry.SentryOptions;
import io.sentry.util.AutoClosableReentrantLock;
import java.io.File;

public final class EnvelopeFileObserverIntegration {
    public final AutoClosableReentrantLock d = new AutoClosableReentrantLock();
    public boolean c;

    public void g(IScopes scopes, SentryOptions options, String path) {
        new OutboxSender(scopes, options.getEnvelopeReader(), options.getSerializer(), options.getLogger(),
                options.getFlushTimeoutMillis(), options.getMaxQueueSize()).processDirectory(new File(path));
    }
}

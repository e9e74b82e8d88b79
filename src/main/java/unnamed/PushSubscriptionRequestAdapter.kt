/*
 * Declares a store for PostHogPushSubscriptionRequest values whose behaviour all comes from
 * AbstractStore.
 */
package unnamed

import com.posthog.internal.PostHogPushSubscriptionRequest

class PushSubscriptionRequestAdapter : AbstractStore<PostHogPushSubscriptionRequest>()

/*
 * Declares a store for PostHogPushSubscriptionRequest values whose behaviour all comes from
 * TypeToken.
 */
package unnamed

import com.google.gson.reflect.TypeToken
import com.posthog.internal.PostHogPushSubscriptionRequest

class PushSubscriptionRequestAdapter : TypeToken<PostHogPushSubscriptionRequest>()

// Stand-in for the analytics SDK's push-subscription request, used as a type argument only.
package com.posthog.internal

class PostHogPushSubscriptionRequest

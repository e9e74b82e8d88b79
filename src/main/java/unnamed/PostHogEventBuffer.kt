/*
 * Specializes AbstractStore for PostHog events and adds no members of its own.
 */
package unnamed

import com.posthog.PostHogEvent

class PostHogEventBuffer : AbstractStore<PostHogEvent>()

/*
 * Specializes TypeToken for PostHog events and adds no members of its own.
 */
package unnamed

import com.google.gson.reflect.TypeToken
import com.posthog.PostHogEvent

class PostHogEventBuffer : TypeToken<PostHogEvent>()

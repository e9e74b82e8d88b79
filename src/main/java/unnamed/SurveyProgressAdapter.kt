/*
 * Specializes TypeToken for SurveyProgress values without adding members.
 */
package unnamed

import com.google.gson.reflect.TypeToken
import com.posthog.android.surveys.SurveyProgress

public class SurveyProgressAdapter : TypeToken<SurveyProgress>()

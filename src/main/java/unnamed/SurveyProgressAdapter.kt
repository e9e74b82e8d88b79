/*
 * Specializes AbstractStore for SurveyProgress values without adding members.
 */
package unnamed

import com.posthog.android.surveys.SurveyProgress

public class SurveyProgressAdapter : AbstractStore<SurveyProgress>()

// Stand-in for the analytics Android SDK's survey progress, used as a type argument only.
package com.posthog.android.surveys

class SurveyProgress

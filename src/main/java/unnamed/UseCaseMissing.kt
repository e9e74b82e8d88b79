package unnamed

/** A required use case is missing. */
data class UseCaseMissing(
    val requiredUseCases: String,
    /** Feature that requires this use case. */
    val featureRequiring: CameraFeature
) : UseCaseIssue

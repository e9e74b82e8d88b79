package unnamed

/**
 * Signals that a required model file is missing. The message identifies the file
 * (`model_file_missing:<name>`).
 */
class ModelFileMissingException(
  val fileName: String,
) : IllegalStateException("model_file_missing:$fileName")

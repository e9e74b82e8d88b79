// Stand-in for pigeon's generated error class: a code, a message and details sent back to Dart.
package unnamed;

public class PigeonError extends RuntimeException {
    public final String code;
    public final String message;
    public final Object details;

    public PigeonError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.message = message;
        this.details = details;
    }
}

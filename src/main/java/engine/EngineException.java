/*
 * Unchecked exception that pairs a numeric error code with its message.
 */
package engine;

public class EngineException extends RuntimeException {
    public int code;

    public EngineException() {
    }

    public EngineException(int code, String message) {
        super(message);
        this.code = code;
    }
}

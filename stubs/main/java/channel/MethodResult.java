package channel;

/**
 * Stand-in for the Flutter method channel's answer to one call.
 */
public interface MethodResult {
    void success(Object result);

    void notImplemented();
}

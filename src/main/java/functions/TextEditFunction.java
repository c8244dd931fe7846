package functions;

/**
 * Gets a field's text and its ordered selection bounds; returns the edit to apply, or null.
 */
public interface TextEditFunction {
    Object invoke(Object text, Object start, Object end);
}

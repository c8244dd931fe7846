package app.capture;

/**
 * A field's new text and the caret position after an edit.
 */
public final class TextEditResult {
    public final String text;
    public final int cursor;

    public TextEditResult(String text, int cursor) {
        this.text = text;
        this.cursor = cursor;
    }
}

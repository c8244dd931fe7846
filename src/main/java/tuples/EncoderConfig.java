package tuples;

/**
 * Three values handed back together: an encoder with its width and height, or a field's text
 * with its selection bounds.
 */
public final class EncoderConfig {
    public final Object first;
    public final Object second;
    public final Object third;

    public EncoderConfig(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}

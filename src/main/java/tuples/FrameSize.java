package tuples;

import java.util.Objects;

/**
 * A width and height, equal to another with the same two values.
 */
public final class FrameSize {
    public final Object first;
    public final Object second;

    public FrameSize(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FrameSize && Objects.equals(first, ((FrameSize) other).first)
                && Objects.equals(second, ((FrameSize) other).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}

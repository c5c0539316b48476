/**
 * The value of one CSS declaration, as written (trimmed, without a trailing !important).
 */
public final class StyleValue {
    /**
     * May be null; toString returns it unchanged.
     */
    public String value;

    public StyleValue(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }
}

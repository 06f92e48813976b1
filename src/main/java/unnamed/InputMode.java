/*
 * Wraps an integer mode as a value object, so equality and hashCode depend only on that integer.
 * toString names 0 "Picker", 1 "Input", and any other value "Unknown", so unknown modes still
 * compare by number.
 */
package unnamed;

public final class InputMode {
    public final int mode;

    public InputMode(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof InputMode) {
            return this.mode == ((InputMode) other).mode;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.mode);
    }

    @Override
    public final String toString() {
        if (this.mode == 0) {
            return "Picker";
        }
        if (this.mode == 1) {
            return "Input";
        }
        return "Unknown";
    }
}

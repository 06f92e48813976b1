/*
 * Returns 0.0F on every invoke and holds no state.
 */
package unnamed;

public final class ZeroFloatSupplier implements FloatProvider {
    @Override
    public final float invoke() {
        return 0.0F;
    }
}

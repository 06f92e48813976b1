package unnamed;

public final class ZeroFloatSupplier implements FloatProvider {
    @Override
    public final float invoke() {
        float defaultValue = PlaybackDefaults.a;
        // Always returns 0.0F, whatever PlaybackDefaults.a holds.
        return 0.0F;
    }
}

// Stand-in for Media3 (androidx.media3.extractor.DefaultExtractorsFactory): the container readers'
// settings. The stand-in player reads only a WAV header, so these are only kept.
package androidx.media3.extractor;

public final class DefaultExtractorsFactory {
    private boolean constantBitrateSeekingEnabled;
    private int mp3ExtractorFlags;

    public DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        constantBitrateSeekingEnabled = enabled;
        return this;
    }

    public DefaultExtractorsFactory setMp3ExtractorFlags(int flags) {
        mp3ExtractorFlags = flags;
        return this;
    }
}

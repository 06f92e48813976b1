// Stand-in for Media3 (androidx.media3.extractor.mp3.Mp3Extractor): its flag constants.
package androidx.media3.extractor.mp3;

public final class Mp3Extractor {
    private Mp3Extractor() {}

    public static final int FLAG_ENABLE_INDEX_SEEKING = 1 << 3;
}

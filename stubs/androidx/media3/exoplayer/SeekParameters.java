// Stand-in for Media3 (androidx.media3.exoplayer.SeekParameters): how far a seek may land from its
// target. The stand-in player always lands exactly.
package androidx.media3.exoplayer;

public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters();

    private SeekParameters() {}
}

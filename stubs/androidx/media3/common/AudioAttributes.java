// Stand-in for Media3 (androidx.media3.common.AudioAttributes): what the audio is and is for.
package androidx.media3.common;

/**
 * Keeps only content type and usage; Media3 also carries flags and capture policy.
 */
public final class AudioAttributes {
    public final int contentType;
    public final int usage;

    private AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static final class Builder {
        private int contentType = C.AUDIO_CONTENT_TYPE_UNKNOWN;
        private int usage = C.USAGE_MEDIA;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, usage);
        }
    }
}

// Stand-in for Media3 (androidx.media3.common.MediaItem): an item to play, by URI.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    /**
     * Keeps only the URI, with no media id or MIME type.
     */
    private MediaItem(Uri uri) {
        localConfiguration = new LocalConfiguration(uri);
        mediaMetadata = MediaMetadata.EMPTY;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}

// Stand-in for Media3 (androidx.media3.exoplayer.source.DefaultMediaSourceFactory): holds the
// extractors' settings; the stand-in player opens its sources itself and has no use for them.
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory {
    public final Context context;
    public final DefaultExtractorsFactory extractorsFactory;

    public DefaultMediaSourceFactory(Context context, DefaultExtractorsFactory extractorsFactory) {
        this.context = context;
        this.extractorsFactory = extractorsFactory;
    }
}

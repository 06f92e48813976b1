/*
 * Supplies one font in three forms: a Typeface, a Font.Builder, or a byte buffer whose read may
 * fail with IOException.
 */
package unnamed;

import android.graphics.Typeface;
import android.graphics.fonts.Font;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FontLoader {
    Typeface getTypeface();

    Font.Builder getFontBuilder();

    ByteBuffer readFontBuffer() throws IOException;
}

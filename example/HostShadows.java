// The phone's part that Robolectric leaves out, for the start (example/): what a phone reports.
import android.os.Debug;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowInputMethodManager;

public class HostShadows {
    /** An enabled input method's enabled subtypes are the ones it declares. */
    @Implements(InputMethodManager.class)
    public static class Ime extends ShadowInputMethodManager {
        @Implementation
        protected List<InputMethodSubtype> getEnabledInputMethodSubtypeList(InputMethodInfo imi, boolean allowsImplicitlyEnabledSubtypes) {
            List<InputMethodSubtype> subtypes = new ArrayList<>();
            for (int i = 0; imi != null && i < imi.getSubtypeCount(); i++) {
                subtypes.add(imi.getSubtypeAt(i));
            }
            return subtypes;
        }
    }

    /** The process's memory, as Linux counts this process's PSS (0 where it can't be read). */
    @Implements(Debug.class)
    public static class Memory extends ShadowDebug {
        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo info) {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup"))) {
                    if (line.startsWith("Pss:")) {
                        info.otherPss = Integer.parseInt(line.replaceAll("[^0-9]", ""));
                    }
                }
            } catch (IOException | NumberFormatException e) {
                info.otherPss = 0;
            }
        }
    }
}

// Stand-in for the Java side of the FMOD audio engine: it logs init and close (tag "FMOD").
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {
    public static void init(Context context) {
        Log.i("FMOD", "init(" + context.getPackageName() + ")");
    }

    public static void close() {
        Log.i("FMOD", "close()");
    }
}

/*
 * STAND-IN for the FMOD audio engine's Java part (its native libraries are not here).
 */
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {
    public static void init(Context context) {
        Log.d("FMOD", "init");
    }
}

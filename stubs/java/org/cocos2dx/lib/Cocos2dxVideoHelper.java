/*
 * STAND-IN for the Cocos2d-x video player: no video plays here; it only logs the calls
 * (index -1 means every player).
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxVideoHelper {
    public static void stopVideo(int index) {
        Log.d("Cocos2dxVideoHelper", "stopVideo " + index);
    }

    public static void resumeVideo(int index) {
        Log.d("Cocos2dxVideoHelper", "resumeVideo " + index);
    }

    public static void pauseVideo(int index) {
        Log.d("Cocos2dxVideoHelper", "pauseVideo " + index);
    }
}

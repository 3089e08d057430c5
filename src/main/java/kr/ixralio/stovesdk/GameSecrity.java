/*
 * Static facade over one RHNativeWrapper bound to an Activity. init must run first: the other
 * methods check rhNativeWrapper and return null, false or nothing until it is set. setUserInfo
 * keeps the SUI string in the private "rhcore" preferences, mirrors it to a file, passes it to the
 * wrapper, and clears the result cached by GCS. GCS builds a JSONArray of package name, version
 * name, SUI and the wrapper's GCS string, and caches it under the class lock. queryCS delivers
 * that array on a background thread after a three-second wait.
 */
package kr.ixralio.stovesdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MotionEvent;

import com.security.rhcore.RHNativeWrapper;
import com.fenvozo.base.sharedPrefrences.StoveSharedPrefrencesKt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;

public class GameSecrity {
    /**
     * Non-null only after init; the other methods use it as the initialized flag.
     */
    private static RHNativeWrapper rhNativeWrapper = null;
    private static Activity mOwnerActivity;
    private static String mPackageName;
    private static String mVersionName;
    /**
     * Cached JSONArray from GCS. It is read and written under GameSecrity.class, and setUserInfo
     * resets it so the next GCS call rebuilds it with the new SUI.
     */
    private static Object mCS = null;

    /**
     * SUI 값을 rhtemp/BCJUI 파일에 기록한다.
     * @param sui 기록할 SUI 데이터
     */
    public static void verifyBypass (String sui) {
        // Both fields are needed, because the path is built from the activity's files directory.
        if (rhNativeWrapper == null || mOwnerActivity == null)
            return;

        try {
            // The path is <filesDir>/rhtemp/BCJUI. The mkdirs result is not checked, so a failed
            // create shows up as an IOException from FileWriter.
            String sRHPath = mOwnerActivity.getFilesDir().getAbsolutePath() + "/rhtemp";
            File dir = new File(sRHPath);
            if (!dir.exists())
                dir.mkdirs();

            sRHPath += "/BCJUI";
            File file = new File(sRHPath);
            // append=false truncates the file, so it holds only the latest value, prefixed with
            // "RH01:".
            FileWriter fileWriter = new FileWriter(file, false);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.append("RH01:" + sui);
            bufferedWriter.close();
        } catch (IOException e) {
            Log.e("Stove Security SDK", "fail verify bypass");
            e.printStackTrace();
        }
    }

    /**
     * 초기화
     * @param activity
     */
    public static void init(Activity activity) {
        mOwnerActivity = activity;
        rhNativeWrapper = new RHNativeWrapper();
    }

    /**
     * Set User Info (SUI)
     */
    public static void startSUI() {
        if(rhNativeWrapper == null)
            return;

        // Reads the SUI stored by setUserInfo, with null given as the default when nothing was
        // saved.
        String userInfo = getUserInfo();
        Log.d("StoveGCS", "GCS init SUI!");
        rhNativeWrapper.SUI(userInfo);
    }

    /**
     * 시큐리티 검사를 시작한다.
     * @return true(성공) false(실패)
     */
    public static boolean start() {
        if(rhNativeWrapper == null)
            return false;

        try{
            // Package and version name are captured here and later embedded by GCS; if GCS runs
            // before start, those entries stay null.
            PackageInfo pi = mOwnerActivity.getPackageManager()
                    .getPackageInfo(mOwnerActivity.getPackageName(),0);
            mPackageName = pi.packageName;
            mVersionName = pi.versionName;
            Log.d("StoveGCS", "GCS Start!");
            return rhNativeWrapper.Start(
                    mOwnerActivity,
                    mOwnerActivity.getApplicationContext().getAssets(),
                    mVersionName,
                    null
            );
        }catch(PackageManager.NameNotFoundException e){
            // A missing package reports false without calling the wrapper.
            return false;
        }
    }

    /**
     * 초기화가 되었는지 아닌지 확인한다.
     * @return true(성공) false(실패)
     */
    public static boolean isInited() {
        return rhNativeWrapper != null;
    }

    /**
     * 저장된 SUI 값을 가져온다.
     * @return String sui
     */
    public static String getUserInfo() {
        if(rhNativeWrapper == null)
            return null;

        SharedPreferences pref = mOwnerActivity.getSharedPreferences("rhcore", Activity.MODE_PRIVATE);
        return StoveSharedPrefrencesKt.get(pref, mOwnerActivity, "userInfo", null);
    }

    /**
     * SUI 를 기록한다.
     * @param _userInfo 변경할 SUI 데이터
     */
    public static void setUserInfo(String _userInfo) {
        if(rhNativeWrapper == null)
            return;

        // File copy, wrapper update and preferences save all happen before the cache is cleared,
        // so the next GCS call rebuilds with the new value.
        verifyBypass(_userInfo);
        Log.d("StoveGCS", "GCS set SUI!");
        rhNativeWrapper.SUI(_userInfo);
        SharedPreferences pref = mOwnerActivity.getSharedPreferences("rhcore", Activity.MODE_PRIVATE);
        StoveSharedPrefrencesKt.put(pref, mOwnerActivity, "userInfo", _userInfo);
        synchronized(GameSecrity.class) {
            mCS = null;
        }
    }

    /**
     * 무결성 데이터를 가져옵니다.
     * 동기로 작동
     * @return JSONArray gcs
     */
    public static Object GCS() {
        // The whole body holds the class lock, so concurrent callers, including queryCS threads,
        // build the array once and share it.
        synchronized(GameSecrity.class) {
            if(rhNativeWrapper == null)
                return null;
            // The cached array is returned even if init or start ran again since; only setUserInfo
            // clears it.
            if(mCS != null)
                return mCS;

            String sui = getUserInfo();

            String gcs = rhNativeWrapper.GCS();
            JSONArray result = new JSONArray();
            result.put(mPackageName);
            result.put(mVersionName);
            result.put(sui);
            result.put(gcs);

            mCS = result;
            return result;
        }
    }

    /**
     * 무결성 체크 콜백
     */
    public interface OnGameSecrityCheck {
        /**
         * 무결성 콜백
         *
         * @param cs 무결성 정보
         */
        void onCS(Object cs);
    }

    /**
     * 무결성 데이터를 가져오는 콜백 형식
     * 비동기로 작동
     * @param callback gcs 결과 리스너
     */
    public static void queryCS(OnGameSecrityCheck callback) {
        // Each call starts a new thread, and the callback runs on that thread; it receives null if
        // init has not run.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fixed 3000 ms delay before reading; an interrupt only ends the wait early.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("StoveGCS", "GCS get & post!!");
                callback.onCS(GCS());
            }
        });
        thread.start();
    }

    public static void resume() {
        if(rhNativeWrapper == null)
            return;
        rhNativeWrapper.Resume();
    }

    public static void pause() {
        if(rhNativeWrapper == null)
            return;
        rhNativeWrapper.Pause();
    }

    /**
     * 이동 이벤트를 제외한 터치 이벤트를 전달한다.
     */
    public static void dispatchTouchEvent(MotionEvent motionEvent) {
        if(rhNativeWrapper == null)
            return;
        // ACTION_MOVE events are dropped; every other masked action, such as down and up, is
        // forwarded.
        if(motionEvent.getActionMasked() != MotionEvent.ACTION_MOVE)
            rhNativeWrapper.STE(motionEvent);
    }
}

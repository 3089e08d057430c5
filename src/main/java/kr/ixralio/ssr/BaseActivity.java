/*
 * Runs the main Android activity on top of the Cocos2d-x engine activity. It loads the FMOD native
 * libraries and stores itself as the static main activity that the static helpers reach. When it
 * is created, it publishes device facts into the engine environment. Lifecycle callbacks keep the
 * isActive and multi-window flags current, pause and resume video, and pass state changes to the
 * patch download controller. Three handlers registered with ExternalInterface answer script calls
 * by qid with JSON strings. An image save can hold back its answer until a storage permission
 * result arrives, keeping the pending qid and path in two fields until then.
 */
package kr.ixralio.ssr;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import kr.ixralio.externalinterface.ExternalInterface;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxPatchDownloadController;
import org.cocos2dx.lib.Cocos2dxPrivacy;
import org.cocos2dx.lib.Cocos2dxVideoHelper;
import org.fmod.FMOD;

/**
 * The static helpers below cast getContext() or _mainContext to this class, so they assume a
 * single live instance of it.
 */
public class BaseActivity extends Cocos2dxActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final int RC_GOOGLE_PLAY_GAME_SERVICES_SIGN_IN = 9001;
    public static final int RC_UNUSED = 5001;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * onRequestPermissionsResult matches this request code to send the grant result to the pending
     * image save.
     */
    private static final int REQID_SAVE_IMAGE_WRITE_EXTERNAL_STORAGE = 9701;
    /**
     * True from onStart until onStop; isActivityForeground reads it.
     */
    public static boolean isActive;
    /**
     * Set as the first step of onCreate, before super.onCreate, so static helpers can reach this
     * activity while the base class sets up.
     */
    protected static Activity _mainContext;
    /**
     * Changed only by the two multi-window callbacks; onDestroy resets it to false.
     */
    protected static boolean _isMultiWindowMode;
    static {
        // Loading in a static initializer makes the libraries available before FMOD.init in
        // onCreate; an UnsatisfiedLinkError is swallowed, so a missing library does not stop the
        // class from loading.
        try {
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
        } catch (UnsatisfiedLinkError e) {
        }
    }
    /**
     * Static, so the lifecycle callback is registered once per process even when the activity is
     * recreated; the Application object it is registered on outlives each activity.
     */
    private static boolean sGpgDimFallbackInstalled = false;
    /**
     * One controller per activity instance; the three onPatchDownload hooks and the lifecycle
     * methods forward to it.
     */
    private final Cocos2dxPatchDownloadController patchDownloads =
        new Cocos2dxPatchDownloadController(this, DownloadService.PATCH_DOWNLOAD);
    /**
     * Holds one deferred save request while the permission dialog is open; both fields are set
     * together and cleared together, and a second request made before the result replaces the
     * first one's qid and path.
     */
    private Long pendingSaveImageQid = null;
    private String pendingSaveImagePath = null;
    private static boolean isPlayServiceAvailable = false;
    public static Activity getMainActivity() {
        return _mainContext;
    }
    @Override
    protected void onPatchDownloadStarted() {
        patchDownloads.onDownloadStarted();
    }
    @Override
    protected void onPatchDownloadAsk() {
        patchDownloads.onDownloadAsk();
    }
    @Override
    protected void onPatchDownloadError() {
        patchDownloads.onDownloadError();
    }
    public static boolean isActivityForeground() {
        return isActive;
    }
    public static boolean isMultiWindowMode() {
        return _isMultiWindowMode;
    }
    /**
     * Does nothing unless the main activity is a BaseActivity; instanceof is false for null, so it
     * also does nothing before any onCreate.
     */
    private static void startBackgroundDownload() {
        final Activity activity = getMainActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).patchDownloads.start();
        }
    }
    private static void stopBackgroundDownload() {
        final Activity activity = getMainActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).patchDownloads.stop();
        }
    }
    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists in this
     * package.
     */
    public static int getResourceIdentifier(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }
    /**
     * The args fill the format specifiers of the string; if the name is unknown, resId is 0 and
     * getString throws Resources.NotFoundException.
     */
    public static String getResourceString(Context context, String name, Object... args) {
        final int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getResources().getString(resId, args);
    }
    /**
     * For example, passing ApplicationInfo.FLAG_DEBUGGABLE tests whether the build is debuggable;
     * if the package info cannot be read, the answer is false.
     */
    public static boolean hasApplicationFlag(Context context, int flag) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return (ai.flags & flag) != 0;
        } catch (PackageManager.NameNotFoundException ignore) {
            return false;
        }
    }
    protected String getPackageEnvironment(String key, String defValue) {
        return Cocos2dxActivity.getenv(key, defValue);
    }
    /**
     * Android 10+ 에서 전체화면(MATCH_PARENT x MATCH_PARENT) dim 창의 dim 을
     * 원래 dimAmount 값의 반투명 검정 배경으로 대체하는 폴백.
     */
    private void installGpgDimFallback() {
        // Stops early if the callback is already installed in this process or the API level is
        // below 29.
        if (sGpgDimFallbackInstalled || Build.VERSION.SDK_INT < 29) return;
        sGpgDimFallbackInstalled = true;
        // The callback fires for every activity of the application created after this point, but
        // it changes only windows that request dimming and fill the screen in both width and
        // height.
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                Window window = activity.getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == 0 ||
                        attrs.width != ViewGroup.LayoutParams.MATCH_PARENT ||
                        attrs.height != ViewGroup.LayoutParams.MATCH_PARENT) return;
                // dim 색상을 배경 drawable 로 미리 설정.
                // dimBehind 플래그는 clearFlags(FLAG_DIM_BEHIND) 로 직접 제거한다.
                int dimColor = Color.argb(Math.round(attrs.dimAmount * 255), 0, 0, 0);
                Drawable dimDrawable = new ColorDrawable(dimColor);
                // 기존 배경이 있으면 dim 과 함께 레이어로 합친다
                android.graphics.drawable.Drawable gpgBg = window.getDecorView().getBackground();
                // Removing the system dim keeps it from stacking on top of the dim color painted
                // into the background.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setBackgroundDrawable(gpgBg != null
                        ? new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{dimDrawable, gpgBg})
                        : dimDrawable);
                Log.d("SuperActivity", "GPG dim fallback: " + activity.getClass().getName() + " dimAmount=" + attrs.dimAmount);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        _mainContext = this;
        Log.d("SuperActivity","onCreate()");
        Log.d("applicationId: ", getPackageName());
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The cutout mode is set by its raw value, and the changed attributes only take effect
            // once they are written back with setAttributes.
            lp.layoutInDisplayCutoutMode = 1;
            getWindow().setAttributes(lp);
        }
        // API 33+: 뒤로가기 콜백을 BACK 키 이벤트로 전달
        if (Build.VERSION.SDK_INT >= 33) {
            // Sends back gestures delivered through the dispatcher to onBackInvokedAsKey, which
            // replays them as BACK key events for key-based handling.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackInvokedAsKey);
        }
        FMOD.init(this);
        // A launch intent can carry local notification data, and the bridge keeps it; onStop
        // resets it to an empty string.
        String push_local_data = getIntent().getStringExtra("push_local_data");
        if(push_local_data != null) {
            LocalPushBridge.setPushLocalData(push_local_data);
        }
        // The privacy-bound keys are written before the other environment values and before the
        // script handlers are registered.
        publishPrivacyBoundDeviceInfoEnv();
        setenv("platform.version", String.valueOf(Build.VERSION.SDK_INT));
        // This one feature check sets both the "android.pc" environment value and whether the dim
        // fallback is installed.
        boolean isPc = getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
        setenv("android.pc", isPc ? "true" : "false");
        if (isPc) {
            installGpgDimFallback();
        }
        // Passes the application context, which outlives this activity.
        ShareHelper.init(getApplicationContext());
        setupInterface();
    }

    /**
     * Set to true when a BACK ACTION_DOWN passes through dispatchKeyEvent, and to false on any
     * other BACK action.
     */
    private boolean mBackKeyDown = false;

    /**
     * If the last BACK event seen was a DOWN, a real key is already being delivered, so the flag
     * is cleared and no synthetic events are sent. Otherwise a DOWN then an UP with the same
     * timestamp go through the decor view, which reaches this activity's dispatchKeyEvent: the
     * flag becomes true, then false, and ends cleared.
     */
    private void onBackInvokedAsKey() {
        if (mBackKeyDown) {
            mBackKeyDown = false;
            return;
        }
        long time = SystemClock.uptimeMillis();
        getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(time, time, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only BACK key events change the flag; every event still goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mBackKeyDown = (event.getAction() == KeyEvent.ACTION_DOWN);
        }
        return super.dispatchKeyEvent(event);
    }
    protected void publishPrivacyBoundDeviceInfoEnv() {
        // Without privacy agreement, the same four keys are still written, set to empty strings or
        // "0", so the engine always finds defined values.
        if (!Cocos2dxPrivacy.isPrivacyAgreed()) {
            setenv("mcc_name", "");
            setenv("mcc", "0");
            setenv("android.device_id", "");
            setenv("android.device_manufacturer", "");
            return;
        }
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // The operator string begins with the three-digit country code; for example, "12345" gives
        // mcc 123, while mcc_name keeps the whole string.
        String networkOperator = telephonyManager != null ? telephonyManager.getNetworkOperator() : "";
        int mcc = 0;
        String mccName = networkOperator != null ? networkOperator : "";
        if (networkOperator != null && !networkOperator.isEmpty()) {
            try {
                // A non-numeric prefix leaves mcc at 0, but mcc_name still gets the full operator
                // string.
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            mccName = networkOperator;
        }
        setenv("mcc_name", mccName);
        setenv("mcc", String.valueOf(mcc));
        setenv("android.device_id", Cocos2dxPrivacy.getDeviceModel());
        setenv("android.device_manufacturer", Cocos2dxPrivacy.getDeviceManufacturer());
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent below, and any later call, return this new
        // intent instead of the launch intent.
        setIntent(intent);
        String push_local_data = getIntent().getStringExtra("push_local_data");
        if(push_local_data != null) {
            LocalPushBridge.setPushLocalData(push_local_data);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The engine helper sees every permission result; only the image-save request code goes on
        // to the pending save.
        Cocos2dxHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQID_SAVE_IMAGE_WRITE_EXTERNAL_STORAGE) {
            handleSaveImagePermissionResult(grantResults);
        }
    }
    @Override
    protected void onDestroy() {
        Log.d("SuperActivity","onDestroy()");
        super.onDestroy();
        Cocos2dxVideoHelper.stopVideo(-1);
        // Reset so that a later instance does not start out believing it is in multi-window mode.
        _isMultiWindowMode = false;
        patchDownloads.onDestroy();
    }
    @Override
    protected void onStart() {
        Log.d("SuperActivity","onStart()");
        super.onStart();
        isActive = true;
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        Log.d("SuperActivity","onResume()");
        Cocos2dxVideoHelper.resumeVideo(-1);
        super.onResume();
        // Passing through SENSOR_LANDSCAPE changes the requested value before LOCKED is set again,
        // so the lock is requested anew after resume rather than repeated with the same value.
        if (isLockDeviceOrientation()) {   // 회전잠금 상태면 잠금을 다시 설정한다.
            lockDeviceOrientation(false);
            lockDeviceOrientation(true);
        }
        patchDownloads.onResume();
        // Removes the download-complete notification whenever the activity returns to the
        // foreground.
        LocalPushBridge.cancelPushByTag(Integer.toString(DownloadService.DOWNLOADDONE_PUSH_ID));
    }
    @Override
    protected void onPause() {
        Log.d("SuperActivity","onPause()");
        Cocos2dxVideoHelper.pauseVideo(-1);
        super.onPause();
    }
    @Override
    protected void onStop() {
        Log.d("SuperActivity","onStop()");
        super.onStop();
        isActive = false;
        // Notification data is cleared each time the activity stops, so it stays in the bridge
        // only while the activity that received it is visible.
        LocalPushBridge.setPushLocalData("");
        patchDownloads.onBackground();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        // Each overload acts only in its own API range, so a change is handled once: below 26 by
        // this one-argument form, from 26 by the two-argument form.
        if( Build.VERSION.SDK_INT < 26 ) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);
            Cocos2dxGLSurfaceView.getInstance().setMultiWindowMode(isInMultiWindowMode);
            _isMultiWindowMode = isInMultiWindowMode;
        }
    }
    @Override
    public void onMultiWindowModeChanged (boolean isInMultiWindowMode, Configuration newState) {
        if( Build.VERSION.SDK_INT >=26 ) {
            Log.d("BaseAppActivity","onMultiWindowModeChanged() "+isInMultiWindowMode+", newState : "+newState.screenLayout);
            super.onMultiWindowModeChanged(isInMultiWindowMode, newState);
            Cocos2dxGLSurfaceView.getInstance().setMultiWindowMode(isInMultiWindowMode);
            _isMultiWindowMode = isInMultiWindowMode;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("BaseAppActivity","onConfigurationChanged() "+newConfig.screenLayout);
    }
    /**
     * Schedules a relaunch of the launcher intent 100 ms ahead on an RTC alarm, then ends the
     * process with System.exit. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the
     * same request code, and FLAG_IMMUTABLE is required from API 31. If the context, package
     * manager or launch intent is missing, it only logs.
     */
    public void _restart_app(){// 앱 리스타트
        Context context = getContext();
        try {
            if(context != null ) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        final int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    } else {
                        Log.e("RestartAPP", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e("RestartAPP", "Was not able to restart application, PM null");
                }
            }else {
                Log.e("RestartAPP", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e("RestartAPP", "Was not able to restart application");
        }
    }
    /**
     * The cast requires getContext() to be a BaseActivity; the restart itself runs on the UI
     * thread.
     */
    public static void restartApp(){
        final BaseActivity activityContext = (BaseActivity) getContext();
        activityContext.runOnUiThread(new Runnable() {
            public void run() {
                activityContext._restart_app();
            }
        });
    }
    /**
     * Each handler receives the caller's qid and must pass it back with onInvocationResult so the
     * script side can match the answer.
     */
    private void setupInterface() {
        ExternalInterface.setHandler("getTempDir", (qid, funcName, param) -> {
            getTempDir(qid);
        });
        ExternalInterface.setHandler("checkCapturedFile", (qid, funcName, param) -> {
            checkCapturedFile(qid, param);
        });
        ExternalInterface.setHandler("saveImageToLocal", (qid, funcName, param) -> {
            saveImageToLocal(qid, param);
        });
    }

    /**
     * Only PLAY_SERVICES_RESOLUTION_REQUEST results are logged; every request code reaches super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            Log.e("GoogleApiAvailability", "resultCode : "+resultCode);
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    //device is locked?
    public static boolean isLockDeviceOrientation() {
    	final BaseActivity activityContext = (BaseActivity) getContext();
        if (activityContext == null) {
            return false;
        }

        // True only for SCREEN_ORIENTATION_LOCKED; any other requested orientation, including
        // sensor landscape, counts as unlocked.
        return (activityContext.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
    
    //device lock or unlock
    public static void lockDeviceOrientation(boolean lock) {
    	final BaseActivity activityContext = (BaseActivity) getContext();
        if (activityContext == null) {
            return;
        }

        // Unlocking always switches to SENSOR_LANDSCAPE, not to whatever orientation was requested
        // before the lock.
        activityContext.setRequestedOrientation(lock ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    
    public static String getOrientationName() {
    	final BaseActivity activityContext = (BaseActivity) getContext();
        if (activityContext == null) {
            return "";
        }

        // Only the 90 and 270 degree rotations have names; 0 and 180 return an empty string, as
        // does a missing activity.
        int rotation = activityContext.getCurrentDisplayRotation();
        switch(rotation) {
            case Surface.ROTATION_90:
                return "landscape_right";
            case Surface.ROTATION_270:
                return "landscape_left";
            default:
                return "";
        }
    }

    public static String getRandomUUID() {
    	return UUID.randomUUID().toString();
    }
    
    public static String getOSVersionString() {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public static int getOSSDKVersion() {
    	return android.os.Build.VERSION.SDK_INT;
    }
    
    public static boolean hasPhysicalKeyboard() {
    	int[] deviceIds = InputDevice.getDeviceIds();
    	for( int deviceId : deviceIds) {
    		InputDevice device = InputDevice.getDevice(deviceId);
    		if( device != null ) {
    			if( !device.isVirtual() ) {
                    // Keyboard type
                	if( (device.getSources() & 0x00000101) == 0x00000101 && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC ) {
                		return true;
                	}
                }
            }
            
        }
        return false;
    }
    
    public static String getOSCountry() {
        return Locale.getDefault().getCountry();
    }
    
    public static String getOSLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The main activity must exist, since its runOnUiThread posts the clipboard write to the UI
     * thread.
     */
    public static void copyToClipboard(String data) {
        final Activity activity = getMainActivity();
        activity.runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("clip_board",data);
            clipboard.setPrimaryClip(clip);
        });
    }
    //Sharing Text & Image
    public static void shareContent(String shareTitle, String contentTitle, String contentDesc, String linkParam) {
        // A null or empty description is passed to ShareHelper as null.
        if((contentDesc != null) && (!contentDesc.isEmpty())) {
            ShareHelper.shareContent(shareTitle, contentTitle, contentDesc, null, linkParam);
        } else {
            ShareHelper.shareContent(shareTitle, contentTitle, null, null, linkParam);
        }
    }
    // ExternalInterface : getTempDir
    public void getTempDir(long qid) {
        final Activity activity = getMainActivity();
        File file = activity.getCacheDir();
        String path = file.getAbsolutePath();
        // A trailing slash is added so callers can append file names directly; for example, a
        // cache dir of "/x/cache" gives {"path": "/x/cache/"}.
        if(!path.endsWith("/")) {
            path += "/";
        }
        ExternalInterface.onInvocationResult(qid, "getTempDir", String.format("{\"path\": \"%s\"}", path));
    }
    // ExternalInterface : checkCapturedFile
    public void checkCapturedFile(long qid, String path) {
        boolean isExist = false;
        if(path != null) {
            path = path.trim();

            // Removes matching outer quotes again and again, trimming after each pass; for
            // example, ` "\"a.png\"" ` becomes `"a.png"` and then `a.png`.
            while (path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
                path = path.substring(1, path.length() - 1);
                path = path.trim();
            }
        }
        // A null path becomes an empty path, which does not exist; a file of zero length also
        // counts as not existing.
        File file = new File(path == null ? "" : path);
        if (file != null && file.exists() && file.length() > 0)
            isExist = true;

        Log.d("ScreenCapture", "path: " + path + " isExist: " + isExist);
        ExternalInterface.onInvocationResult(qid, "checkCapturedFile", String.format("{\"isExist\":%s}", isExist));
    }

    // ExternalInterface : saveImageToLocal
    public void saveImageToLocal(long qid, final String param) {
        final String filePath = normalizeCapturedFilePath(param);
        // A path that is empty after normalizing fails at once, without asking for permission.
        if (filePath.length() == 0) {
            sendSaveImageResult(qid, false);
            return;
        }

        // API 29+: WRITE_EXTERNAL_STORAGE 없이 MediaStore 사용.
        if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            final boolean success = saveImageFile(filePath);
            sendSaveImageResult(qid, success);
            return;
        }

        // 퍼미션을 요청하고, 응답을 받으면 보류된 요청을 처리한다.
        pendingSaveImageQid = qid;
        pendingSaveImagePath = filePath;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(BaseActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQID_SAVE_IMAGE_WRITE_EXTERNAL_STORAGE);
            }
        });
    }

    private void handleSaveImagePermissionResult(int[] grantResults) {
        // The fields are read and cleared before anything else, so a repeated result for this
        // request code finds nothing pending and sends no answer.
        final Long qid = pendingSaveImageQid;
        final String pendingPath = pendingSaveImagePath;
        pendingSaveImageQid = null;
        pendingSaveImagePath = null;
        if (qid == null || pendingPath == null) {
            return;
        }

        // An empty grantResults array, which the platform delivers when the request is
        // interrupted, counts as denied.
        final boolean permissionGranted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The && short-circuits, so no save is tried when permission is denied.
        final boolean success = permissionGranted && saveImageFile(pendingPath);
        sendSaveImageResult(qid, success);
    }

    /**
     * Uses the same quote stripping as checkCapturedFile; a null input becomes an empty string.
     */
    private String normalizeCapturedFilePath(final String rawPath) {
        String filePath = rawPath == null ? "" : rawPath.trim();
        while (filePath.length() >= 2 && filePath.startsWith("\"") && filePath.endsWith("\"")) {
            filePath = filePath.substring(1, filePath.length() - 1).trim();
        }
        return filePath;
    }

    private boolean saveImageFile(final String filePath) {
        if (Build.VERSION.SDK_INT >= 29) {
            return saveImageFileToMediaStore(filePath);
        }

        return saveImageFileLegacy(filePath);
    }

    /**
     * Inserts the entry with IS_PENDING set to 1 so it stays hidden until the copy finishes, then
     * sets it to 0. On any exception, the row it inserted is deleted and the result is false.
     */
    private boolean saveImageFileToMediaStore(final String filePath) {
        final Activity activity = getMainActivity();
        Uri destUri = null;
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, createScreenshotDisplayName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CZN");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            // RELATIVE_PATH places the file in a fixed subfolder of Pictures; insert returns null
            // on failure, and that is reported as false.
            destUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (destUri == null) {
                return false;
            }

            // Try-with-resources closes both streams before IS_PENDING is cleared; a missing
            // source file throws FileNotFoundException, which leads to the cleanup path.
            try (InputStream input = new FileInputStream(new File(filePath));
                 OutputStream output = activity.getContentResolver().openOutputStream(destUri)) {
                if (output == null) {
                    throw new IOException("failed to open image output stream");
                }

                copyStream(input, output);
            }

            final ContentValues doneValues = new ContentValues();
            doneValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            activity.getContentResolver().update(destUri, doneValues, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (destUri != null) {
                    activity.getContentResolver().delete(destUri, null, null);
                }
            } catch (Exception ignore) {
            }
            return false;
        }
    }

    private boolean saveImageFileLegacy(final String filePath) {
        final Activity activity = getMainActivity();
        try {
            // The destination folder is created if it is missing; if mkdirs fails, the save fails.
            File pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CZN");
            if (!pictureFolder.exists()) {
                if (!pictureFolder.mkdirs()) {
                    return false;
                }
            }

            // Two saves in the same second get the same name, and FileOutputStream truncates and
            // overwrites the earlier file.
            final File destFile = new File(pictureFolder, createScreenshotDisplayName());
            try (InputStream input = new FileInputStream(new File(filePath));
                 OutputStream output = new FileOutputStream(destFile)) {
                copyStream(input, output);
            }

            // The scan registers the file with the media store so it shows up in the gallery; with
            // a null callback, true is returned without waiting for the scan.
            MediaScannerConnection.scanFile(activity,
                    new String[]{destFile.getAbsolutePath()},
                    new String[]{"image/png"},
                    null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void copyStream(final InputStream input, final OutputStream output) throws IOException {
        // Copies in 32 KiB chunks until read returns -1 at the end of the stream, then flushes.
        final byte[] buffer = new byte[32 * 1024];
        int size;
        while ((size = input.read(buffer)) > 0) {
            output.write(buffer, 0, size);
        }
        output.flush();
    }

    private String createScreenshotDisplayName() {
        // Locale.US keeps the digits ASCII whatever the default locale is; HH is the 24-hour
        // clock, so names sort by time to the second.
        final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "czn_" + timestamp + ".png";
    }

    private void sendSaveImageResult(final long qid, final boolean success) {
        // Answers with {"result":"success"} or {"result":"fail"} under the "saveImageToLocal"
        // function name.
        ExternalInterface.onInvocationResult(qid, "saveImageToLocal", success ? "{\"result\":\"success\"}" : "{\"result\":\"fail\"}");
    }

}

/*
 * Hosts the game's main activity and wires several SDKs into its lifecycle. onCreate reads package
 * settings, starts the Play Games, Firebase and Crashlytics helpers, initializes Singular from the
 * launch intent, then starts SuperStove. onNewIntent repeats the Singular and stove steps for each
 * new intent. Touches, activity results and resumes are forwarded to the stove helper. Static
 * gpgs* methods let other code reach the Play Games helper through the activity returned by
 * getContext(), each checking first that the activity and helper exist.
 */
package kr.ixralio.ssr;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;

import com.singular.sdk.SDIDAccessorHandler;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import kr.ixralio.stovesdk.SuperStove;

public class SuperActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String PLAY_GAMES_CLIENT_CLASS = "com.google.android.gms.games.PlayGames";
    private static boolean isPlayServiceAvailable;

    // 초기화 SuperStove
    SuperStove stove = new SuperStove();

    // 초기화 SuperFabric
    SuperFabric fabric = new SuperFabric();

    // 초기화 SuperFirebaseAnalytics
    SuperFirebaseAnalytics firebase = new SuperFirebaseAnalytics();

    // 초기화 GooglePlayGameServices
    private SuperGooglePlayGameServices gpgs = null;

    private boolean googleLevelUpEnabled = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if ( stove != null )
            stove.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // stove
        boolean stove_enable = getPackageEnvironment("stove.enable", "false").equals("true") ? true : false;
        // Each flag is true only when the setting is exactly "true"; a missing setting falls back
        // to "false", and the store name falls back to "google".
        boolean stove_chatenable = getPackageEnvironment("stove.rhcore.enable", "false").equals("true") ? true : false;
        String stove_iap = getPackageEnvironment("stove.iap", "google");
        
        googleLevelUpEnabled = true;
        
        // The Play Games helper is created here rather than at field declaration, so the static
        // gpgs* bridges report it as not initialized until onCreate has run.
        gpgs = new SuperGooglePlayGameServices();
        gpgs.onCreate(this);
        
        // These calls set the static flags that the SuperFirebaseAnalytics and SuperFabric logging
        // methods check, so logging calls made before this point are dropped.
        firebase.onCreate(this);
        fabric.onCreate(this);

        // With a null launch intent Singular is not set up here; it is next attempted from
        // onNewIntent.
        Intent intent = getIntent();
        if (intent != null) {
            initializeSingular(intent);
        }

        // initiate
        stove.onCreate(this, stove_enable, stove_iap, stove_chatenable);

        stove.initRHCore();
    }

    /**
     * Builds a Singular configuration bound to the given intent and starts the SDK. The SDID
     * callback passes the received identifier to the stove helper as its external ID, and the link
     * callback logs the link fields, then hands non-null deep links to handleDeepLink. A failing
     * init is logged, not rethrown, and data sharing is still set afterwards.
     */
    private void initializeSingular(Intent intent) {
        SingularConfig config = new SingularConfig("YOUR_SINGULAR_API_KEY", "YOUR_SINGULAR_SECRET")
                .withSdidAccessorHandler(new SDIDAccessorHandler() {
                    @Override
                    public void sdidReceived(String sdid) {
                        stove.setExternalId(sdid);
                    }

                    @Override
                    public void didSetSdid(String sdid) {
                    }
                })
                .withSingularLink(intent, new SingularLinkHandler() {
                    @Override
                    public void onResolved(SingularLinkParams params) {
                        String deeplink = params.getDeeplink();
                        String passthrough = params.getPassthrough();
                        boolean isDeferred = params.isDeferred();

                        Log.d("SingularLink", "Deeplink: " + (deeplink != null ? deeplink : "null"));
                        Log.d("SingularLink", "Passthrough: " + (passthrough == null ? "null" : passthrough));
                        Log.d("SingularLink", "Is Deferred: " + isDeferred);

                        if (deeplink != null) {
                            handleDeepLink(deeplink, isDeferred);
                        }
                    }
                });

        try {
            Singular.init(getContext(), config);
            Log.d("Singular", "SDK initialized successfully");
        } catch (Exception e) {
            Log.e("Singular", "SDK initialization failed: " + e.getMessage());
        }

        Singular.limitDataSharing(false);
    }

    /**
     * Receives each non-null resolved deep link and whether it was deferred; this class does
     * nothing with it, so a subclass overrides it to act on links.
     */
    protected void handleDeepLink(String deeplink, boolean isDeferred) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the launch intent.
        setIntent(intent);
        // Singular is initialized again with a config built from the new intent, so the new intent
        // goes through the same link handling as the launch intent.
        initializeSingular(intent);

        boolean stove_enable = getPackageEnvironment("stove.enable", "false").equals("true") ? true : false;

        stove.onNewIntent( this, intent, stove_enable );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The helper is released before the superclass teardown; it stays null if onCreate never
        // ran.
        if (gpgs != null) {
            gpgs.onDestroy();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Called when you start to interact with the user
    @Override
    protected void onResume() {
        super.onResume();
        // a stove link that started or reached the activity (setDeepLinkData) opens once it is in front
        stove.parseStoveLink(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( stove != null )
            stove.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared guard for the static bridges: returns the current activity only when getContext()
     * yields one and its Play Games helper exists, logging an error for a missing activity and a
     * warning for a missing helper. The action name only labels those log lines.
     */
    private static SuperActivity getGpgsActivity(String action) {
        SuperActivity activity = (SuperActivity) SuperActivity.getContext();
        if (activity == null) {
            Log.e("SuperGPGS", action + " failed: activity is null");
            return null;
        }
        if (activity.gpgs == null) {
            Log.w("SuperGPGS", action + " skipped: GPGS service is not initialized");
            return null;
        }
        return activity;
    }

    public static void gpgsAuthenticate() {
        Log.d("SuperGPGS", "gpgsAuthenticate called");
        SuperActivity activity = getGpgsActivity("gpgsAuthenticate");
        if (activity == null) {
            return;
        }

        // signIn is posted to the UI thread, so this returns before sign-in happens and reports
        // nothing to the caller.
        activity.runOnUiThread(() -> activity.gpgs.signIn());
    }

    public static boolean gpgsIsAuthenticated() {
        SuperActivity activity = getGpgsActivity("gpgsIsAuthenticated");
        // Runs on the caller's thread and answers false both when not signed in and when no
        // activity or helper exists.
        return activity != null && activity.gpgs.isAuthenticated();
    }

    public static void gpgsUnlockAchievement(String achievementId) {
        Log.d("SuperGPGS", "gpgsUnlockAchievement called with id: " + achievementId);
        SuperActivity activity = getGpgsActivity("gpgsUnlockAchievement");
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> activity.gpgs.unlockAchievement(achievementId));
    }

    public static void gpgsIncrementAchievement(String achievementId) {
        gpgsIncrementAchievement(achievementId, 1);
    }

    public static void gpgsIncrementAchievement(String achievementId, int steps) {
        Log.d("SuperGPGS", "gpgsIncrementAchievement called with id: " + achievementId + ", steps: " + steps);
        SuperActivity activity = getGpgsActivity("gpgsIncrementAchievement");
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> activity.gpgs.incrementAchievement(achievementId, steps));
    }

    public static void gpgsShowAchievements() {
        Log.d("SuperGPGS", "gpgsShowAchievements called");
        SuperActivity activity = getGpgsActivity("gpgsShowAchievements");
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> activity.gpgs.showAchievements());
    }

    /**
     * Returns the helper's JSON text on the caller's thread, or null when no activity or helper
     * exists, so a caller must treat null as no data.
     */
    public static String gpgsGetUnlockedAchievements() {
        SuperActivity activity = getGpgsActivity("gpgsGetUnlockedAchievements");
        if (activity == null) {
            return null;
        }

        return activity.gpgs.getUnlockedAchievementsJson();
    }

    /**
     * Records on the caller's thread and schedules a flush only when the helper accepted the
     * event; false means the activity or helper is missing or recording failed. A null payload is
     * logged with length 0 and still passed on.
     */
    public static boolean gpgsRecordGameStatsEvent(String payload) {
        Log.d("SuperGPGS", "gpgsRecordGameStatsEvent called: payloadLength=" + (payload != null ? payload.length() : 0));
        SuperActivity activity = getGpgsActivity("gpgsRecordGameStatsEvent");
        if (activity == null) {
            return false;
        }

        boolean recorded = activity.gpgs.recordGameStatsEvent(payload);
        if (recorded) {
            activity.gpgs.scheduleGameStatsFlush();
        }
        return recorded;
    }

    public static void gpgsRequestGameStatsUpload() {
        Log.d("SuperGPGS", "gpgsRequestGameStatsUpload called");
        SuperActivity activity = getGpgsActivity("gpgsRequestGameStatsUpload");
        if (activity == null) {
            return;
        }

        // Unlike recording, an upload request is posted to the UI thread and returns at once.
        activity.runOnUiThread(() -> activity.gpgs.requestGameStatsUpload());
    }

}

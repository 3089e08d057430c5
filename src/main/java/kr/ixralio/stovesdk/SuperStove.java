/*
 * Connects a Cocos2d-x game's script side to an account, push, web-view and in-app-purchase SDK on
 * Android. onCreate stores the Activity, the IAP backend choice and the feature flags in static
 * fields, and when enabled it registers named handlers with ExternalInterface. Each handler calls
 * a method here that calls the SDK and answers with one JSON string through
 * ExternalInterface.onInvocationResult under the caller's callbackId. Events the script did not
 * ask for, such as purchase-listener events, gcs data, coupon deep links and IAP traces, go out
 * through ExternalInterface.handlerCall instead. A guest's access token is also copied into the
 * "game" SharedPreferences so checkGuestLogin can restore it later. onCreate must run first
 * because nearly every method reads sContext, and the IAP methods need initializeIap to have
 * created the iap instance.
 */
package kr.ixralio.stovesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.fenvozo.auth.AccessToken;
import com.fenvozo.auth.Auth;
import com.fenvozo.auth.GameProfile;
import com.fenvozo.auth.GuestProvider;
import com.fenvozo.auth.Provider;
import com.fenvozo.auth.apple.AppleProvider;
import com.fenvozo.auth.facebook.FacebookProvider;
import com.fenvozo.auth.google.GoogleProvider;
import com.fenvozo.auth.line.LineProvider;
import com.fenvozo.auth.naver.NaverProvider;
import com.fenvozo.auth.steam.SteamProvider;
import com.fenvozo.auth.ui.AuthUI;
import com.fenvozo.auth.ui.email.EmailProvider;
import com.fenvozo.auth.ui.operation.OperationUI;
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI;
import com.fenvozo.base.constants.Constants;
import com.fenvozo.base.localization.Language;
import com.fenvozo.base.localization.Localization;
import com.fenvozo.base.result.Result;
import com.fenvozo.base.sharedPrefrences.StoveSharedPrefrencesKt;
import com.fenvozo.iap.Product;
import com.fenvozo.iap.ProductState;
import com.fenvozo.iap.internal.IAP;
import com.fenvozo.log.Log;
import com.fenvozo.push.Push;
import com.fenvozo.push.PushSettings;
import com.fenvozo.view.View;
import com.fenvozo.view.ViewConfiguration;
import com.fenvozo.view.ViewRequest;
import com.fenvozo.view.ViewUI;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kr.ixralio.externalinterface.ExternalInterface;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static, so every instance shares one Activity, one IAP instance, one coordinator
 * and one pending deep link. Only iap_products belongs to an instance. The handlers registered in
 * setupStoveInterface capture the instance that ran onCreate, so fetchProduct and startPurchase
 * both reach that instance's cache when called through the bridge.
 */
public class SuperStove {

    /**
     * Defaults to google until onCreate replaces it with the parsed caller string. createIAP and
     * successInitialize branch on this value.
     */
    private static IAPType iap_type = IAPType.google;
    /**
     * Read by onCreate and setupStoveInterface. When false, no bridge handlers are registered and
     * launch intents are neither stored nor passed to Push.
     */
    private static boolean stove_enable;
    /**
     * Assigned at the end of onCreate. initRHCore and onTouchEvent do nothing while it is false.
     */
    private static boolean s_rhcore_enable = false;
    /**
     * The Activity passed to onCreate. Some paths cast it to AppCompatActivity and others to
     * Cocos2dxActivity, so those paths throw ClassCastException unless the Activity is both.
     */
    private static Activity sContext;
    /**
     * Holds the products from the last successful fetchProducts. startPurchase searches only this
     * list, so a purchase requested before any successful fetch answers "not found product".
     */
    private List<Product> iap_products = new ArrayList<Product>();
    /**
     * Assigned by the coordinator's SdkInit.create through createIAP. It stays null until then, or
     * when reflection fails. The IAP methods other than flushIAP check for null and answer
     * errorCode -2.
     */
    private static IAP iap = null;
    /**
     * Created lazily by iapCoordinator() and reused for every later IAP initialize and initStatus
     * call.
     */
    private static IapInitCoordinator<IAP> iapInitCoordinator;
    /**
     * Data URI from the launch intent or a later launch-mode intent. parseStoveLink clears it
     * before acting, so each stored link is handled at most once.
     */
    private static Uri deepLinkUri;
    /**
     * Set from FLAG_DEBUGGABLE at the start of onCreate, before the first StoveLog call, so that
     * call and every later one see the right value.
     */
    private static boolean debuggable = false;

    /**
     * The order matters. sContext and stove_enable are assigned before setupStoveInterface runs,
     * because that method returns early when stove_enable is false and its handlers use sContext.
     * Passing a null iap_type string throws NullPointerException. A name that matches no IAPType
     * constant throws IllegalArgumentException from valueOf.
     */
    public void onCreate(Activity activity, boolean stove_enable, String iap_type, boolean rhcore_enable) {
        Objects.requireNonNull(activity, "Activity cannot be null. This is a programming error.");

        SuperStove.debuggable = hasApplicationFlag(activity, ApplicationInfo.FLAG_DEBUGGABLE);
        StoveLog("android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);

        SuperStove.sContext = activity;
        SuperStove.stove_enable = stove_enable;
        StoveLog("stove_enable = " + stove_enable);
        // Lower-cases the name before matching the lower-case enum constants. For example,
        // "Google" becomes "google" and then IAPType.google.
        SuperStove.iap_type = IAPType.valueOf(iap_type.toLowerCase());
        StoveLog("stove_iap = " + SuperStove.iap_type);
        if (SuperStove.stove_enable) {
            setupStoveInterface();
            // Stores the data URI of the launch intent for a later parseStoveLink call. The same
            // intent is then handed to Push.
            setDeepLinkData(activity.getIntent());
            Push.handleIntent(activity.getApplicationContext(), activity.getIntent());
        }
        // Assigned even when stove_enable is false, so the security calls can run without the rest
        // of the bridge.
        SuperStove.s_rhcore_enable = rhcore_enable;
    }

    public void pause() {}

    public void resume() {}

    /**
     * Requires the rhcore flag from onCreate and a prior onCreate, since it uses sContext. It runs
     * GameSecrity.init, startSUI and start in that order. SuperSingular custom events are sent
     * before startSUI and around start. Those events are only logged when the SuperSingular class
     * is absent.
     */
    public void initRHCore() {
        if (s_rhcore_enable) {
            GameSecrity.init(sContext);

            callSuperSingularCustomEvent("stove_security_sui_start");
            GameSecrity.startSUI();

            callSuperSingularCustomEvent("stove_security_start_start");
            GameSecrity.start();
            callSuperSingularCustomEvent("stove_security_start_end");
        }
    }

    /**
     * Acts only when isLaunchMode is true. It then replaces the pending deep link if the intent
     * carries a data URI, and forwards the intent to Push. When isLaunchMode is false the intent
     * is ignored here.
     */
    public void onNewIntent(Activity activity, Intent intent, boolean isLaunchMode) {
        if (isLaunchMode) {
            setDeepLinkData(intent);
            Push.handleIntent(activity.getApplicationContext(), intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 7585 go to ViewUI. Results with any other code are
        // dropped by this method.
        if (requestCode == 7585) {
            ViewUI.handleIntent(requestCode, resultCode, data);
        }
    }
    /**
     * Writes to the "SuperStove" tag only in debuggable builds, so release builds produce none of
     * these log lines.
     */
    private static void StoveLog(String message) {
        if (debuggable)
            android.util.Log.d("SuperStove", message);
    }

    /**
     * Maps a short language code to a Language value. Any unlisted string, including an empty one,
     * selects Language.System. A switch on a null String throws NullPointerException, so callers
     * must pass a non-null code. The stove/setLanguage handler passes the raw args string.
     */
    public static void setStoveLanguage(String lang) {
        StoveLog("setStoveLanguage -> " + lang);
        switch (lang) {
            case "zhs":
                Localization.setLanguage(sContext.getApplicationContext(), Language.SimplifiedChinese);
                break;
            case "zht":
                Localization.setLanguage(sContext.getApplicationContext(), Language.TraditionalChinese);
                break;
            case "en":
                Localization.setLanguage(sContext.getApplicationContext(), Language.English);
                break;
            case "de":
                Localization.setLanguage(sContext.getApplicationContext(), Language.German);
                break;
            case "fr":
                Localization.setLanguage(sContext.getApplicationContext(), Language.French);
                break;
            case "es":
                Localization.setLanguage(sContext.getApplicationContext(), Language.Spanish);
                break;
            case "ja":
                Localization.setLanguage(sContext.getApplicationContext(), Language.Japanese);
                break;
            case "ko":
                Localization.setLanguage(sContext.getApplicationContext(), Language.Korean);
                break;
            case "pt":
                Localization.setLanguage(sContext.getApplicationContext(), Language.Portuguese);
                break;
            case "th":
                Localization.setLanguage(sContext.getApplicationContext(), Language.Thai);
                break;
            default:
                StoveLog("setStoveDefaultLanguage");
                Localization.setLanguage(sContext.getApplicationContext(), Language.System);
                break;
        }
    }

    /**
     * A null key is replaced with "" before the lookup. A key that is not present returns the ""
     * default. The stove/getStoveConstant handler wraps any result that is not a JSON object.
     */
    public static String getStoveConstant(String key) {
        if (key == null) {
            key = "";
        }

        String constant = Constants.INSTANCE.get(key, "");
        StoveLog("getConstant, key: " + key + ", constant: " + constant);
        return constant;
    }

    /**
     * Returns the token string of the SDK's current access token. The
     * stove/getStoveGameAccessToken handler places it into {"token": "..."} with String.format.
     */
    public static String getStoveGameAccessToken() {
        return Auth.getAccessToken().getToken();
    }

    public void setExternalId(String externalId) {
        Log.setExternalId(externalId);
    }

    /**
     * The version string depends on the environment. In sandbox, which is the default when
     * "stove.environment" is unset, it is "1.0." plus "stove.partners_version". Any other
     * environment uses "1.0." plus "build.number". Both numbers default to "0". For example,
     * environment "live" with build.number "312" gives "1.0.312", and a sandbox with no partners
     * version gives "1.0.0".
     */
    public void initialize(long callbackId) {
        Activity activity = sContext;
        String env = Cocos2dxActivity.getenv("stove.environment", "sandbox");
        String ver = env.equals("sandbox") ? "1.0." + Cocos2dxActivity.getenv("stove.partners_version", "0") : "1.0." + Cocos2dxActivity.getenv("build.number", "0");
        StoveLog("stove initialize version: " + env + ", " + ver);

        // A success goes to successInitialize, which answers the callbackId. An auth-domain
        // failure is shown through OperationUI with no follow-up, except code 30001, which is only
        // logged. A failure from any other domain is shown, and initialize is then retried. No
        // failure path answers the callbackId itself, so the caller hears back only when an
        // attempt succeeds.
        Auth.initialize(activity, ver, result -> {
            StoveLog("initialize -> result : " + result);
            if (result.isSuccessful()) {
                //initialize success (include updated and validated auth)
                successInitialize(callbackId, result);
            } else {
                if (result.getDomain().equals("com.fenvozo.auth")) {
                    if (result.getErrorCode() != 30001) {
                        OperationUI.handleResult(activity, result, r -> null);
                    } else {
                        //30001 : client_id and service_id are null or empty - check constants server
                        StoveLog("initialize error(30001) : check constants server : client_id and service_id are null or empty");
                    }
                } else {
                    // Runs when OperationUI invokes its completion, so the retry starts after the
                    // error has been handled. It reuses the same callbackId, and each retry
                    // registers a fresh Auth.initialize callback.
                    OperationUI.handleResult(activity, result, r -> {
                        //if error is not auth error, initialize again
                        initialize(callbackId);
                        return null;
                    });
                }
            }
            return null;
        });
    }

    /**
     * Touch events reach GameSecrity only when rhcore was enabled in onCreate.
     */
    public void onTouchEvent(MotionEvent ev) {
        if (s_rhcore_enable) {
            GameSecrity.dispatchTouchEvent(ev);
        }
    }

    /**
     * Builds a new list of eight providers in a fixed order on every call. successInitialize
     * passes the list to AuthUI.setProviders.
     */
    private List<Provider> getProviders(AppCompatActivity context) {
        return CollectionsKt.listOf(
                new EmailProvider(),
                new GuestProvider(),
                new GoogleProvider(),
                new AppleProvider(),
                new NaverProvider(),
                new LineProvider(),
                new FacebookProvider(),
                new SteamProvider()
        );
    }

    /**
     * The cast to AppCompatActivity runs first, on every path, including fbc. For fbc the method
     * answers check_auto_login true at once and skips OperationUI and provider setup. For every
     * other IAP type it hands the result to OperationUI, registers the providers, and then reports
     * whether a current access token exists.
     */
    private void successInitialize(long callbackId, Result result) {
        AppCompatActivity activity = (AppCompatActivity) sContext;

        if (iap_type == IAPType.fbc) {
            ExternalInterface.onInvocationResult(callbackId, "stove/initialize", "{\"check_auto_login\":true}");
            return;
        }

        OperationUI.handleResult(sContext, result, r -> null);

        //auth success
        AuthUI.setProviders(sContext.getApplicationContext(), getProviders(activity));

        // check_auto_login reflects only whether Auth holds a token at this point. For example, a
        // first launch with no saved session answers {"check_auto_login":false}.
        ExternalInterface.onInvocationResult(callbackId, "stove/initialize", String.format("{\"check_auto_login\":%s}", Auth.getAccessToken() != null));
    }

    private boolean isFireOS(AppCompatActivity activity) {
        if (iap_type != IAPType.amazon) {
            return false;
        }

        boolean isKindleFire = false;

        try {
            Class<?> A3LMessaging = Class.forName("com.amazon.A3L.messaging.A3LMessaging");
            Method getCurrentPlatform = A3LMessaging.getDeclaredMethod("getCurrentPlatform", Context.class);

            Class<?> A3LMessagingConstants = Class.forName("com.amazon.A3L.messaging.util.A3LMessagingConstants");
            Field ADM_PLATFORM = A3LMessagingConstants.getDeclaredField("ADM_PLATFORM");

            Object platform = getCurrentPlatform.invoke(null, activity);
            Object targetPlatform = ADM_PLATFORM.get(null);

            isKindleFire = platform == targetPlatform;
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException |
                 NoSuchMethodException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        return isKindleFire;
    }

    private boolean isHarmonyOS(AppCompatActivity context) {
        if (iap_type != IAPType.huawei) {
            return false;
        }

        try {
            Class<?> clazz = Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
            Method getInstance = clazz.getDeclaredMethod("getInstance");
            Method isHuaweiMobileNoticeAvailable = clazz.getDeclaredMethod("isHuaweiMobileNoticeAvailable", Context.class);
            return (Integer) isHuaweiMobileNoticeAvailable.invoke(getInstance.invoke(null), sContext.getApplicationContext()) == 0;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 IllegalAccessException | ClassCastException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each login callback answers the callbackId exactly once. The sanction branch answers early
     * and returns. Every other branch falls through to the shared answer at the end. On success,
     * res receives game_id, taken from the service_id constant with "" as default, and the
     * accessToken JSON. Then any guest token is saved and queryGameSecrityData reads the member
     * number back out of res, so the accessToken entry must be added before that call.
     */
    public void login(long callbackId) {
        Activity activity = sContext;

        AuthUI.login(activity, (result, data) -> {
            StoveLog("login -> result : " + result);

            JSONObject res = result.toJSONObject();
            if (result.isSuccessful()) {
                //check Sanction
                Map<String, String> userInfo = result.getUserInfo();
                // A successful result whose userInfo has userAction "sanction" ends the session.
                // The method then answers with sanction true instead of the normal login data.
                if (userInfo != null && userInfo.containsKey("userAction")) {
                    String userAction = userInfo.get("userAction");
                    if (userAction != null && userAction.equals("sanction")) {
                        Auth.logout(activity);
                        try {
                            res.put("sanction", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ExternalInterface.onInvocationResult(callbackId, "stove/login", res.toString());
                        return null;
                    }
                }

                //login success (include updated and validated auth)
                try {
                    res.put("game_id", Constants.INSTANCE.get("service_id",""));
                    // Runs after a successful result. The following steps save the guest token and
                    // call queryGameSecrityData, which needs this accessToken entry in res.
                    res.put("accessToken", Auth.getAccessToken().toJSONObject());

                    //save access token when guest login
                    saveAccessTokenIfGuest(sContext.getApplicationContext());

                    //query device info
                    queryGameSecrityData(res);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (result.isCanceled()) {
                //login cancel: log out a non-guest user
                if (Auth.getAccessToken() != null && !Auth.getAccessToken().getUser().isGuest()) {
                    // A cancelled login ends a non-guest session but keeps a guest session, so a
                    // guest still counts as logged in after backing out of the login UI.
                    Auth.logout(sContext.getApplicationContext());
                }
            } else if (result.isServerError()) {
                //server error
                if (result.getErrorCode() == 11235 || result.getErrorCode() == 44010) {
                    // Only server error codes 11235 and 44010 end the session. Other server errors
                    // keep it.
                    StoveLog("login -> error " + result.getErrorCode() + " logout!! ");
                    Auth.logout(sContext.getApplicationContext());
                }

                // Code 40303 is not shown through OperationUI, but it still falls through to the
                // answer below. Every other server error is shown.
                if (result.getErrorCode() != 40303) {
                    OperationUI.handleResult(activity, result, r -> null);
                }
            } else {
                //Otherwise, it is handled with common error.
                OperationUI.handleResult(activity, result, r -> null);
            }

            // The shared answer for every path except the sanction branch. For a failure, res is
            // the plain result JSON with nothing added.
            ExternalInterface.onInvocationResult(callbackId, "stove/login", res.toString());

            return null;
        });
    }

    /**
     * Answers restored_guest_token true only when a saved guest entry was read, parsed and
     * installed as the current token. A missing entry reports false. So does an entry cleared by
     * resetGuestAccessToken, because the empty string stored there is not valid JSON.
     */
    public void checkGuestLogin(long callbackId) {
        boolean isRestore = setAccessTokenIfPossible(sContext.getApplicationContext());
        ExternalInterface.onInvocationResult(callbackId, "stove/checkGuestLogin", String.format("{\"restored_guest_token\":%s}", isRestore));
    }

    /**
     * Terms agreement comes first. If it succeeds, a new GuestProvider registers using the
     * agreement data. A successful registration gets the same additions as login: game_id,
     * accessToken, the saved guest token and the GameSecrity query. A failed agreement is shown
     * and answered with its own result, and registration never runs. Each path answers the
     * callbackId once.
     */
    public void guestLogin(long callbackId) {
        Activity activity = sContext;
        TermsOfServiceUI.agreeForRegister(activity, (result, data) -> {
            StoveLog("agreeForRegister -> result : " + result);

            if (result.isSuccessful()) {
                final GuestProvider provider = new GuestProvider();
                Auth.register(activity, provider, data,
                        (result1, data1) -> {
                            StoveLog("register -> result : " + result1);

                            JSONObject res = result1.toJSONObject();
                            if (result1.isSuccessful()) {
                                //login success (include updated and validated auth)
                                try {
                                    res.put("game_id", Constants.INSTANCE.get("service_id",""));
                                    res.put("accessToken", Auth.getAccessToken().toJSONObject());

                                    //save access token when guest login
                                    saveAccessTokenIfGuest(sContext.getApplicationContext());

                                    //query device info
                                    queryGameSecrityData(res);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                //Otherwise, it is handled with common error.
                                OperationUI.handleResult(activity, result1, r -> null);
                            }

                            ExternalInterface.onInvocationResult(callbackId, "stove/guestLogin", res.toString());

                            return null;
                        });
            } else {
                //Otherwise, it is handled with common error.
                OperationUI.handleResult(activity, result, r -> null);
                ExternalInterface.onInvocationResult(callbackId, "stove/guestLogin", result.toJSONObject().toString());
            }

            return null;
        });
    }

    /**
     * Without a current token it answers return_code -1 and does not contact the server. Otherwise
     * it refreshes the token. Only failures flagged as server errors are shown through
     * OperationUI. The refresh result is always forwarded to the caller.
     */
    private void refreshToken(long callbackId) {
        AccessToken token = Auth.getAccessToken();
        if (token != null) {
            token.refresh(sContext, result -> {
                StoveLog("refresh -> result : " + result.toString());

                if (!result.isSuccessful() && result.isServerError()) {
                    OperationUI.handleResult(sContext, result, r -> null);
                }

                ExternalInterface.onInvocationResult(callbackId, "stove/refreshToken", result.toJSONObject().toString());

                return null;
            });
        } else {
            ExternalInterface.onInvocationResult(callbackId, "stove/refreshToken", "{\"return_code\":-1,\"return_message\":\"token is null\"}");
        }
    }

    /**
     * Expects args like {"character_no":1001,"world_id":"w1"}, which sets GameProfile(1001, "w1")
     * and answers result true. A missing key falls back to the opt default, 0 or "". Invalid JSON
     * or the lack of a current token answers result false and changes no profile.
     */
    private void setGameProfile(long callbackId, String args) {
        JSONObject argsJson;
        boolean result = false;

        try {
            argsJson = new JSONObject(args);
        } catch (JSONException e) {
            e.printStackTrace();
            argsJson = null;
        }

        if (argsJson != null) {
            long characterNo = argsJson.optLong("character_no");
            String worldId = argsJson.optString("world_id");

            AccessToken token = Auth.getAccessToken();
            if (token != null) {
                token.getUser().setGameProfile(sContext, new GameProfile(characterNo, worldId));
                result = true;
            }
        }

        ExternalInterface.onInvocationResult(callbackId, "stove/setGameProfile", String.format("{\"result\":%s}", result));
    }

    /**
     * Clears the game profile by setting it to null. It answers result true only when a current
     * token existed. The answer is sent under the stove/setGameProfile op name.
     */
    private void resetGameProfile(long callbackId) {
        AccessToken tokenData = Auth.getAccessToken();
        if (tokenData != null) {
            tokenData.getUser().setGameProfile(sContext, null);
            StoveLog("resetGameProfile : success");
        } else {
            StoveLog("resetGameProfile : failed. accessToken is nil");
        }

        ExternalInterface.onInvocationResult(callbackId, "stove/setGameProfile", String.format("{\"result\":%s}", tokenData != null));
    }

    /**
     * Reads params.accessToken.user.memberNumber and returns silently if either nested object is
     * missing. memberNumber defaults to "". The order of steps is: SuperSingular initialize with
     * that number, the sui_end event, GameSecrity.setUserInfo, the gcs_start event, then queryCS.
     * Its callback is not tied to any callbackId.
     */
    private void queryGameSecrityData(JSONObject params) {
        Activity activity = sContext;
        JSONObject accessToken = params.optJSONObject("accessToken");
        if (accessToken == null) {
            return;
        }

        JSONObject user = accessToken.optJSONObject("user");
        if (user == null) {
            return;
        }

        String memberNumber = user.optString("memberNumber", "");

        //Super singular Initialize
        callSuperSingularInitialize(memberNumber);
        callSuperSingularCustomEvent("stove_security_sui_end");

        GameSecrity.setUserInfo(memberNumber);

        callSuperSingularCustomEvent("stove_security_gcs_start");
        GameSecrity.queryCS(new GameSecrity.OnGameSecrityCheck() {
            @Override
            public void onCS(Object o) {
                // putOpt skips a null value, so a null GCS() sends an empty object {} to
                // "stove/gcs".
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("gcs", GameSecrity.GCS());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AppCompatActivity context = (AppCompatActivity)activity;
                String jsonData = jsonObject.toString();
                StoveLog(jsonData);
                // Pushed as an event through handlerCall rather than answering a call. The gcs_end
                // event follows only after this push.
                ExternalInterface.handlerCall("stove/gcs", jsonData);
                callSuperSingularCustomEvent("stove_security_gcs_end");
            }
        });
    }

    /**
     * Expects args like {"is_unregister":true}. Invalid JSON or a missing key counts as a plain
     * logout. Unregistering a guest clears the saved guest token. A plain logout saves the guest
     * token first, so checkGuestLogin can restore it later. Both steps run before Auth.logout,
     * while the session's token is still current.
     */
    private void logout(long callbackId, String args) {
        JSONObject argsJson;
        try {
            argsJson = new JSONObject(args);
        } catch (JSONException e) {
            e.printStackTrace();
            argsJson = null;
        }

        boolean isUnregister = false;
        if (argsJson != null) {
            isUnregister = argsJson.optBoolean("is_unregister", false);
        }

        if (isUnregister) {
            AccessToken token = Auth.getAccessToken();
            if (token != null && token.getUser().isGuest()) {
                //clear guest access token when guest unregister
                resetGuestAccessToken(sContext.getApplicationContext());
            }
        } else {
            //save access token on clean data when guest logout
            saveAccessTokenIfGuest(sContext.getApplicationContext());
        }

        Auth.logout(sContext.getApplicationContext());

        // Always answers result true, whatever happened above.
        ExternalInterface.onInvocationResult(callbackId, "stove/logout", "{\"result\":true}");
    }

    //Guest Login
    private void saveAccessTokenIfGuest(Context context) {
        // Only guest tokens are stored. The token JSON is written under "guest" in the private
        // "game" preferences and replaces any earlier guest entry.
        AccessToken token = Auth.getAccessToken();
        if (token == null || !token.getUser().isGuest()) {
            return;
        }

        JSONObject json = token.toJSONObject();
        SharedPreferences sharedPreferences = context.getSharedPreferences("game", Context.MODE_PRIVATE);
        StoveSharedPrefrencesKt.put(sharedPreferences, context, "guest", json.toString());
    }

    //Guest Login
    private void resetGuestAccessToken(Context context) {
        // Overwrites the entry with an empty string rather than removing it.
        // setAccessTokenIfPossible then fails to parse it and returns false.
        SharedPreferences sharedPreferences = context.getSharedPreferences("game", Context.MODE_PRIVATE);
        StoveSharedPrefrencesKt.put(sharedPreferences, context, "guest", "");
    }

    //Guest Login
    private boolean setAccessTokenIfPossible(Context context) {
        // Reads the "guest" entry with a null default. A present entry is parsed into an
        // AccessToken and installed through Auth.setAccessToken. A JSONException is swallowed,
        // which leaves the result false and the current token untouched. It returns true only
        // after a successful install.
        boolean result = false;

        SharedPreferences sharedPreferences = context.getSharedPreferences("game", Context.MODE_PRIVATE);
        String guestToken = StoveSharedPrefrencesKt.get(sharedPreferences, context, "guest", null);
        try {
            if (guestToken != null) {
                Auth.setAccessToken(context, new AccessToken(new JSONObject(guestToken)));
                result = true;
            }
        } catch (JSONException e) {
            //token is invalid
        }

        return result;
    }

    /**
     * The answer is the result JSON. push_settings is added only when the fetch succeeded and
     * returned settings.
     */
    private void fetchPushSetting(long callbackId) {
        Push.fetchPushSettings(sContext.getApplicationContext(), (result, pushSettings) -> {
            StoveLog("fetchPushSettings -> result : " + result.toString());

            JSONObject resultJson = result.toJSONObject();
            if (result.isSuccessful() && pushSettings != null) {
                StoveLog("fetchPushSettings -> settings : " + pushSettings.toString());
                try {
                    resultJson.put("push_settings", pushSettings.toJSONObject());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            ExternalInterface.onInvocationResult(callbackId, "stove/fetchPushSetting", resultJson.toString());

            return null;
        });
    }

    /**
     * At least one of enabledDay or enabledNight must be present, and a missing one defaults to
     * false. For example, {"enabledDay":true} becomes PushSettings(true, false). Neither key, or
     * args that are not JSON, answers return_code -1 without calling Push.
     */
    private void updatePushSetting(long callbackId, String args) {
        JSONObject argsJson;
        try {
            argsJson = new JSONObject(args);
        } catch (JSONException e) {
            e.printStackTrace();
            argsJson = null;
        }

        PushSettings pushSettings = null;
        if (argsJson != null && (argsJson.has("enabledDay") || argsJson.has("enabledNight"))) {
            boolean enabledDay = argsJson.optBoolean("enabledDay", false);
            boolean enabledNight = argsJson.optBoolean("enabledNight", false);
            StoveLog("updatePushSettings -> params : enabledDay: " + enabledDay + " enabledNight: " + enabledNight);
            pushSettings = new PushSettings(enabledDay, enabledNight);
        }

        if (pushSettings == null) {
            ExternalInterface.onInvocationResult(callbackId, "stove/updatePushSetting", "{\"return_code\":-1,\"return_message\":\"pushSettings is null\"}");
            return;
        }

        Push.updatePushSettings(sContext.getApplicationContext(), pushSettings, (result, pushSettings1) -> {
            StoveLog("updatePushSettings -> result : " + result.toString());

            JSONObject resultJson = result.toJSONObject();
            // Echoes the settings returned by the server, which may differ from the requested
            // ones, only on success.
            if (result.isSuccessful() && pushSettings1 != null) {
                try {
                    StoveLog("push settings : " + pushSettings1.toString());
                    resultJson.put("push_settings", pushSettings1.toJSONObject());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
            ExternalInterface.onInvocationResult(callbackId, "stove/updatePushSetting", resultJson.toString());

            return null;
        });
    }

    /**
     * A two-stage in-app review. requestReviewFlow must succeed before launchReviewFlow can use
     * its ReviewInfo. return_code 0 is sent only when both tasks succeed. A failure at either
     * stage answers -1 with a message naming that stage.
     */
    private void showReview(long callbackId) {
        StoveLog("showReview");
        ReviewManager manager = ReviewManagerFactory.create(sContext);
        Task<ReviewInfo> task = manager.requestReviewFlow();
        task.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                ReviewInfo reviewInfo = task1.getResult();
                Task<Void> flow = manager.launchReviewFlow(sContext, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    if (task2.isSuccessful()) {
                        StoveLog("showReview -> launchReviewFlow success");
                        ExternalInterface.onInvocationResult(callbackId, "stove/showReview", "{\"return_code\":0,\"return_message\":\"success\"}");
                    } else {
                        StoveLog("showReview -> launchReviewFlow failed : " + task2.getException());
                        ExternalInterface.onInvocationResult(callbackId, "stove/showReview", "{\"return_code\":-1,\"return_message\":\"launchReviewFlow failed\"}");
                    }
                });
            } else {
                StoveLog("showReview -> requestReviewFlow failed : " + task1.getException());
                ExternalInterface.onInvocationResult(callbackId, "stove/showReview", "{\"return_code\":-1,\"return_message\":\"requestReviewFlow failed\"}");
            }
        });
    }

    private void manageAccount(long callbackId) {
        Activity activity = sContext;
        // Taken once, before the account UI opens, so the callback can compare the user before and
        // after. Here guest means no linked provider users, not the isGuest flag.
        boolean isGuestUser = Auth.getAccessToken().getUser().getProviderUsers().isEmpty();
        StoveLog("manageAccount -> isGuestUser : " + isGuestUser);

        // A successful withdraw clears the saved guest token if the user was a guest at the start,
        // and adds withdraw true. On cancel or error, a user who was a guest at the start but now
        // has a non-guest token had the account linked. The saved guest token is then cleared and
        // the new accessToken is returned with refresh true.
        AuthUI.manageAccount(activity, result -> {
            StoveLog("manageAccount -> result : " + result.toString());

            JSONObject res = result.toJSONObject();
            if (result.isSuccessful()) {
                //withdraw success
                Map<String, String> userInfo = result.getUserInfo();
                if (userInfo != null && userInfo.containsKey("userAction")) {
                    String userAction = userInfo.get("userAction");
                    if (userAction != null && userAction.equals("withdraw")) {
                        //clear guest access token when guest unregister
                        if (isGuestUser) {
                            resetGuestAccessToken(sContext.getApplicationContext());
                        }
                        try {
                            res.put("withdraw", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                //withdraw cancel or withdraw error
                AccessToken token = Auth.getAccessToken();
                if (token != null && !token.getUser().isGuest() && isGuestUser) {
                    resetGuestAccessToken(sContext.getApplicationContext());

                    try {
                        res.put("accessToken", token.toJSONObject());
                        res.put("refresh", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            ExternalInterface.onInvocationResult(callbackId, "stove/manageAccount", res.toString());

            return null;
        });
    }

    private void customerSupport(long callbackId) {
        // Opens the customer support view and forwards its result once it finishes. The data map
        // is ignored.
        ViewUI.customerSupport(sContext, (result, data) -> {
            StoveLog("customerSupport -> result : " + result.toString());
            ExternalInterface.onInvocationResult(callbackId, "stove/customerSupport", result.toJSONObject().toString());
            return null;
        });
    }

    private void viewAuto(long callbackId) {
        // Opens the automatic popup view and forwards its result. The data map is ignored.
        ViewUI.popup(sContext, (result, data) -> {
            StoveLog("popup -> result : " + result.toString());
            ExternalInterface.onInvocationResult(callbackId, "stove/viewAuto", result.toJSONObject().toString());
            return null;
        });
    }

    private void viewNews(long callbackId) {
        // Forwards the news view result. On success it also copies received_data from the view's
        // data map when that key exists.
        ViewUI.news(sContext, (result, data) -> {
            StoveLog("news -> result : " + result.toString());

            JSONObject res = result.toJSONObject();
            if (result.isSuccessful()) {
                try {
                    if (data.containsKey("received_data")) {
                        res.put("received_data", MapsKt.getValue(data, "received_data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ExternalInterface.onInvocationResult(callbackId, "stove/viewNews", res.toString());
            return null;
        });
    }

    private void viewManual(long callbackId, String args) {
        // args must be a decimal popup index, such as "3". It is parsed with Integer.parseInt
        // before the view opens.
        ViewUI.popup(sContext, Integer.parseInt(args), (result, data) -> {
            StoveLog("popup -> result : " + result.toString());
            ExternalInterface.onInvocationResult(callbackId, "stove/viewManual", result.toJSONObject().toString());
            return null;
        });
    }

    private void viewCommunity(long callbackId) {
        // Opens the default community view and forwards its result.
        ViewUI.community(sContext, (result, data) -> {
            StoveLog("community -> result : " + result.toString());
            ExternalInterface.onInvocationResult(callbackId, "stove/viewCommunity", result.toJSONObject().toString());
            return null;
        });
    }

    private void viewCommunityURL(long callbackId, String args) {
        // Passes args straight through as the community address and forwards the result.
        ViewUI.community(sContext, args, (result, data) -> {
            StoveLog("communityURL -> result : " + result.toString());
            ExternalInterface.onInvocationResult(callbackId, "stove/viewCommunityURL", result.toJSONObject().toString());
            return null;
        });
    }

    private void viewUrl(long callbackId, String args) {
        Activity activity = sContext;
        Map<String, String> parameters = new HashMap<>();
        Map<String, String> header = new HashMap<>();
        // Builds the request from the args address with no second argument, empty query parameters
        // and empty headers, using the partial view configuration.
        ViewRequest viewRequest = new ViewRequest(args, null, parameters, header, ViewConfiguration.Companion.partial());
        ViewUI.load(activity, viewRequest, (result, data) -> {
            StoveLog("load -> result : " + result.toString());
            ExternalInterface.onInvocationResult(callbackId, "stove/viewUrl", result.toJSONObject().toString());
            return null;
        });
    }

    private void viewCoupon(long callbackId) {
        // Opens the coupon view and forwards its result.
        ViewUI.coupon(sContext, (result, data) -> {
            StoveLog("load -> result : " + result.toString());
            ExternalInterface.onInvocationResult(callbackId, "stove/viewCoupon", result.toJSONObject().toString());
            return null;
        });
    }

    /**
     * Everything runs on the UI thread, where the coordinator is also read by initStatus.
     * deadline_ms is optional. For example, {"custom_billing_guid":"g","deadline_ms":5000} gives
     * 5000, and a request without the key gives null. Args that are not JSON answer errorCode
     * -2590 and never reach the coordinator. Otherwise the raw args are handed on unchanged.
     */
    private void initializeIap(long callbackId, String args) {
        sContext.runOnUiThread(() -> { // run on the UI thread
            Long deadlineMs;
            try {
                JSONObject argsJson = new JSONObject(args);
                deadlineMs = argsJson.has("deadline_ms") ? argsJson.getLong("deadline_ms") : null;
            } catch (JSONException e) {
                ExternalInterface.onInvocationResult(callbackId, "stove_iap/initialize", "{\"domain\":\"custom_billing.guid.failed\",\"errorCode\":-2590,\"errorMessage\":\"invalid initialize request\"}");
                return;
            }
            iapCoordinator().initialize(callbackId, args, deadlineMs);
        });
    }

    /**
     * Builds one shared coordinator on first use. Its clock is elapsedRealtime. Its scheduler
     * posts to and cancels from a main-looper Handler. Its SdkInit creates and prepares the IAP
     * instance, and its Responder answers calls or emits traces. The check-then-create is not
     * synchronized. Both callers reach it from the UI thread.
     */
    private IapInitCoordinator<IAP> iapCoordinator() {
        if (iapInitCoordinator == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            iapInitCoordinator = new IapInitCoordinator<>(
                    SystemClock::elapsedRealtime,
                    new IapInitCoordinator.Scheduler() {
                        @Override
                        public void schedule(Runnable r, long delayMs) { handler.postDelayed(r, delayMs); }
                        @Override
                        public void cancel(Runnable r) { handler.removeCallbacks(r); }
                    },
                    new IapInitCoordinator.SdkInit<IAP>() {
                        @Override
                        public IAP create() { iap = createIAP(sContext, iap_type); return iap; }
                        @Override
                        public void initialize(IAP instance, IapInitCoordinator.Callback callback) {
                            // Turns the SDK result into an Outcome. Every key of the result JSON
                            // is copied into a map, and userInfo's responseCode is added when
                            // present. callback.complete runs on the UI thread.
                            instance.initialize(result -> {
                                // deliver the outcome on the UI thread
                                sContext.runOnUiThread(() -> {
                                    JSONObject rJson = result.toJSONObject();
                                    Map<String, Object> data = new HashMap<>();
                                    Iterator<String> iter = rJson.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        data.put(key, rJson.opt(key));
                                    }
                                    // keep responseCode from userInfo in data
                                    Map<String, String> ui = result.getUserInfo();
                                    if (ui != null && ui.containsKey("responseCode")) {
                                        data.put("responseCode", ui.get("responseCode"));
                                    }
                                    callback.complete(new IapInitCoordinator.Outcome(
                                            result.isSuccessful(), result.getErrorCode(), data));
                                });
                                return null;
                            });
                        }
                        @Override
                        public void prepare(IAP instance, String args, boolean eligible) throws JSONException {
                            // args must contain a custom_billing_guid string. If it is missing,
                            // getString throws JSONException, which propagates to the coordinator.
                            // The purchase listener is attached only when eligible is true.
                            instance.setCustomBillingGUID(new JSONObject(args).getString("custom_billing_guid"));
                            if (eligible) setListener(instance);
                        }
                    },
                    new IapInitCoordinator.Responder() {
                        @Override
                        public void respond(long callbackId, Map<String, Object> data) {
                            // respond answers an initialize call. trace pushes an event to
                            // "stove_iap/trace" that is not tied to a callbackId.
                            ExternalInterface.onInvocationResult(callbackId, "stove_iap/initialize", new JSONObject(data).toString());
                        }
                        @Override
                        public void trace(Map<String, Object> data) {
                            ExternalInterface.handlerCall("stove_iap/trace", new JSONObject(data).toString());
                        }
                    });
        }
        return iapInitCoordinator;
    }

    /**
     * Chooses the backend class by name from iap_type, and loads it only at runtime.
     * IAPType.google and any unlisted value take the google case. The class needs a public
     * constructor taking an Activity. Any reflection failure is printed and yields null.
     */
    private IAP createIAP(Activity activity, IAPType iapType) {
        Class<?> clazz;

        try {
            switch (iapType) {
                case fbc:
                    clazz = Class.forName("com.fenvozo.iap.fbcloudgame.FBCloudGame");
                    break;
                case mycard:
                    clazz = Class.forName("com.fenvozo.iap.mycard.MyCard");
                    break;
                case amazon:
                    clazz = Class.forName("com.fenvozo.iap.amazon.Amazon");
                    break;
                case huawei:
                    clazz = Class.forName("com.fenvozo.iap.huawei.Huawei");
                    break;
                case google:
                default:
                    clazz = Class.forName("com.fenvozo.iap.google.Google");
                    break;
            }

            Constructor<?> constructor = clazz.getConstructor(Activity.class);
            return (IAP)constructor.newInstance(activity);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every purchase event becomes one "stove_iap/listener" event. A success adds product and
     * purchaseDetail when they are non-null. A failure sends the bare result JSON, except that
     * error code 40002 also carries responseCode from userInfo.
     */
    private void setListener(IAP iap) {
        iap.setListener((result, product, purchaseDetail) -> {
            StoveLog("setListener -> result : " + result.toString());
            if (product != null) {
                StoveLog("setListener -> product : " + product.toString());
            }

            if (purchaseDetail != null) {
                StoveLog("setListener -> purchaseDetail : " + purchaseDetail.toString());
            }

            JSONObject res = result.toJSONObject();
            if (result.isSuccessful()) {
                try{
                    if (product != null) {
                        res.put("product", product.toJSONObject());
                    }

                    if (purchaseDetail != null) {
                        res.put("purchaseDetail", purchaseDetail.toJSONObject());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (result.isCanceled()) {

                } else if (result.isServerError()) {

                } else {
                    switch (result.getErrorCode()) {
                        case 40000:
                        case 40006:
                        case 40001:
                            break;
                        case 40002: //pass the responseCode on
                            // If userInfo holds no responseCode, put receives null, and org.json
                            // then removes the key rather than storing null.
                            String responseCode = result.getUserInfo().get("responseCode");
                            try {
                                res.put("responseCode", responseCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            ExternalInterface.handlerCall("stove_iap/listener", res.toString());

            return null;
        });
    }

    /**
     * Needs an existing iap, otherwise it answers errorCode -2. getString throws when
     * custom_billing_guid is missing. That exception is printed and the method returns without
     * answering the callbackId.
     */
    private void setCustomBillingGuid(long callbackId, String args) {
        if (iap == null) {
            ExternalInterface.onInvocationResult(callbackId, "stove_iap/setCustomBillingGUID", "{\"errorCode\":-2,\"errorMessage\":\"setCustomBillingGUID: iap is null\"}");
            return;
        }

        String customBillingGuid = null;
        try {
            JSONObject argsJson = new JSONObject(args);
            customBillingGuid = argsJson.getString("custom_billing_guid");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (customBillingGuid != null) {
            StoveLog("setCustomBillingGUID : " + customBillingGuid);
            iap.setCustomBillingGUID(customBillingGuid);
            ExternalInterface.onInvocationResult(callbackId, "stove_iap/setCustomBillingGUID", "{\"result\":true}");
        } else {
            ExternalInterface.onInvocationResult(callbackId, "stove_iap/setCustomBillingGUID", "{\"result\":false}");
        }
    }

    /**
     * The cache is replaced only on success, so a failed fetch keeps the previous product list for
     * startPurchase. needFlush is always present in the answer and becomes true when any product
     * is Purchased. For example, three products with one Purchased give needFlush true, and a
     * failed fetch gives false.
     */
    private void fetchProduct(long callbackId) {
        if (iap == null) {
            ExternalInterface.onInvocationResult(callbackId, "stove_iap/fetchProducts", "{\"errorCode\":-2,\"errorMessage\":\"fetchProduct: iap is null\"}");
            return;
        }

        iap.fetchProducts((result, products1) -> {
            StoveLog("fetchProducts -> result : " + result.toString() + ", products : " + products1.toString());

            boolean needFlush = false;
            JSONObject res = result.toJSONObject();
            if (result.isSuccessful()) {
                iap_products.clear();
                iap_products.addAll(products1);

                try {
                    JSONArray array = new JSONArray();
                    for (Product product : products1) {
                        array.put(product.toJSONObject());

                        if (product.getState() == ProductState.Waiting) {

                        } else if (product.getState() == ProductState.Available) {

                        } else if (product.getState() == ProductState.Purchased) {
                            //Game should be flushed
                            needFlush = true;
                        }
                    }
                    res.put("products", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (result.isServerError()) {

                }
            }

            try {
                res.put("needFlush", needFlush);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ExternalInterface.onInvocationResult(callbackId, "stove_iap/fetchProducts", res.toString());

            return null;
        });
    }

    /**
     * Every answer is posted through runOnGLThread, so it reaches the script on the Cocos2d-x GL
     * thread. sContext must therefore be a Cocos2dxActivity. Each failure path adds restart true.
     * A cancel driven by customerSupport opens the support view and answers only after it closes.
     */
    private void handleVoidedPurchases(long callbackId) {
        if (iap == null) {
            ((Cocos2dxActivity)sContext).runOnGLThread(() -> ExternalInterface.onInvocationResult(callbackId, "stove_iap/handleVoidedPurchases", "{\"errorCode\":-2,\"errorMessage\":\"fetchProduct: iap is null\"}"));
            return;
        }

        iap.handleVoidedPurchases(sContext, result -> {
            StoveLog("handleVoidedPurchases -> result : " + result.toString());
            JSONObject res = result.toJSONObject();

            if (result.isSuccessful()) {
                ((Cocos2dxActivity)sContext).runOnGLThread(() -> ExternalInterface.onInvocationResult(callbackId, "stove_iap/handleVoidedPurchases", res.toString()));
            } else {
                // Cancels other than customerSupport answer canceled true, userAction "cancel" and
                // restart true.
                if (result.isCanceled()) {
                    Map<String, String> userInfo = result.getUserInfo();
                    if (userInfo != null && userInfo.containsKey("userAction")) {
                        String userAction = userInfo.get("userAction");
                        if (userAction != null && userAction.equals("customerSupport")) {
                            ViewUI.customerSupport(sContext, (result2, data) -> {
                                try {
                                    res.put("canceled", true);
                                    res.put("userAction", "customer_service");
                                    res.put("restart", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ((Cocos2dxActivity)sContext).runOnGLThread(() -> ExternalInterface.onInvocationResult(callbackId, "stove_iap/handleVoidedPurchases", res.toString()));
                                return null;
                            });
                            // Returns here so the generic cancel answer below is not sent as well
                            // for the same callbackId.
                            return null;
                        }
                    }

                    //otherwise, if user is canceled, restart sdk
                    try {
                        res.put("canceled", true);
                        res.put("userAction", "cancel");
                        res.put("restart", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ((Cocos2dxActivity)sContext).runOnGLThread(() -> ExternalInterface.onInvocationResult(callbackId, "stove_iap/handleVoidedPurchases", res.toString()));
                } else {
                    // Failures that are not cancels are shown first. The answer is sent only after
                    // OperationUI completes, and code 40303 also ends the session.
                    OperationUI.handleResult(sContext, result, result1 -> {
                        if (result1.getErrorCode() == 40303) {
                            Auth.logout(sContext);
                        }

                        try {
                            res.put("restart", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((Cocos2dxActivity)sContext).runOnGLThread(() -> ExternalInterface.onInvocationResult(callbackId, "stove_iap/handleVoidedPurchases", res.toString()));
                        return null;
                    });
                }

            }

            return null;
        });
    }

    /**
     * Looks up item_id among the cached products. Available starts a purchase and forwards its
     * result. Purchased flushes and answers return_code 100 without buying again. Any other state
     * answers -2 with the state name, and an unknown id answers -1. Args that are not JSON return
     * without any answer. service_order_id defaults to "".
     */
    private void startPurchase(long callbackId, String args) {
        if (iap == null) {
            StoveLog("startPurchase iap is null");
            ExternalInterface.onInvocationResult(callbackId, "stove_iap/startPurchase", "{\"errorCode\":-2,\"errorMessage\":\"startPurchase: iap is null\"}");
            return;
        }

        String itemId = null;
        String serviceOrderId = null;
        try {
            JSONObject argsJson = new JSONObject(args);
            itemId = argsJson.optString("item_id", "");
            serviceOrderId = argsJson.optString("service_order_id", "");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        Product product = null;
        for (Iterator<Product> it = iap_products.iterator(); it.hasNext(); ) {
            Product p = it.next();
            // Compares against the product id of the cached products. The first match wins.
            if (p.getStoveProductId().equals(itemId)) {
                product = p;
                break;
            }
        }

        if (product == null) {
            ExternalInterface.onInvocationResult(callbackId, "stove_iap/startPurchase", "{\"return_code\":-1,\"return_message\":\"not found product\"}");
            return;
        }
        StoveLog("startPurchase item_id : " + itemId + " service_order_id : " + serviceOrderId);

        if (product.getState() == ProductState.Available) {
            iap.startPurchase(sContext, product, serviceOrderId, null, result -> {
                StoveLog("startPurchase -> result : " + result.toString());
                ExternalInterface.onInvocationResult(callbackId, "stove_iap/startPurchase", result.toJSONObject().toString());
                return null;
            });
        } else if (product.getState() == ProductState.Purchased) {
            iap.flush();
            ExternalInterface.onInvocationResult(callbackId, "stove_iap/startPurchase", "{\"return_code\":100,\"return_message\":\"flush\"}");
        } else {
            ExternalInterface.onInvocationResult(callbackId, "stove_iap/startPurchase", "{\"return_code\":-2,\"return_message\":\"unable product state: " + product.getState().toString() + "\"}");
        }
    }

    private void flushIAP(long callbackId) {
        // Answers with the boolean returned by iap.flush.
        boolean result = iap.flush();
        ExternalInterface.onInvocationResult(callbackId, "stove_iap/flush", String.format("{\"result\":%s}", result));
    }

    // Check Stovelink example: stovelink://popup/load?url=your_uri
    public final void setDeepLinkData(Intent intent) {
        // Only intents with a data URI replace the pending link. An intent without data leaves any
        // earlier link pending.
        if (intent == null) {
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            deepLinkUri = uri;
            StoveLog("setDeepLinkData -> uri : " + deepLinkUri.toString());
        }
    }

    public final void parseStoveLink(Activity activity) {
        if (activity == null) {
            return;
        }

        if (deepLinkUri != null) {
            Uri uri = deepLinkUri;
            deepLinkUri = null;

            String host = uri.getAuthority();
            if (host == null || !host.equals("stovelink")) {
                return;
            }

            String path = uri.getPath();
            if (path == null) {
                return;
            }

            StoveLog("parseStoveLink : path(" + path + ")");
            switch (path) {
                // Opens the url query value with empty parameters and the default
                // ViewConfiguration. The view result is ignored.
                case "/popup/load":
                    String url = uri.getQueryParameter("url");
                    if (url != null) {
                        StoveLog("parseStoveLink -> popup/load : " + url);
                        ViewRequest request = new ViewRequest(url, null, Collections.emptyMap(), Collections.emptyMap(), new ViewConfiguration());
                        ViewUI.load(activity, request, (result, data) -> null);
                    }
                    break;
                // popupnotice_param must be a decimal index. A value that does not parse is
                // ignored without opening anything.
                case "/popup/manual":
                    String manualIndexString = uri.getQueryParameter("popupnotice_param");
                    if (manualIndexString != null) {
                        try {
                            StoveLog("parseStoveLink -> popup/manual : " + manualIndexString);
                            int manualIndex = Integer.parseInt(manualIndexString);
                            ViewUI.popup(activity, manualIndex, (result, data) -> null);
                        } catch (NumberFormatException e) {

                        }
                    }
                    break;
                // Redeems the pin. The result is shown through OperationUI, and after that
                // completes it is pushed as a "stove/deepLinkHandler" event.
                case "/coupon":
                    String pin = uri.getQueryParameter("pin");
                    if (pin != null) {
                        StoveLog("parseStoveLink -> coupon : " + pin);
                        View.useCoupon(activity.getApplicationContext(), pin, result -> {
                            StoveLog("parseStoveLink -> coupon -> result : " + result.toString());
                            OperationUI.handleResult(activity, result, r2 -> {
                                ExternalInterface.handlerCall("stove/deepLinkHandler", result.toJSONObject().toString());
                                return null;
                            });
                            return null;
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tests the bit in ApplicationInfo.flags. For example, onCreate passes FLAG_DEBUGGABLE, which
     * is true for debuggable builds. If the package cannot be found, the result is false.
     */
    private boolean hasApplicationFlag(Context context, int flag) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return (appInfo.flags & flag) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    private void setProperties(Activity activity, String args) {
        AccessToken tokenData = Auth.getAccessToken();
        if (tokenData == null) {
            StoveLog("set properties: accessToken is null");
            return;
        }

        GameProfile gameProfile = tokenData.getUser().getGameProfile();
        if (gameProfile == null) {
            StoveLog("set properties: gameProfile is null");
            return;
        }

        JSONObject argsJson;
        try {
            argsJson = new JSONObject(args);
        } catch (JSONException e) {
            e.printStackTrace();
            argsJson = null;
        }

        if (argsJson == null) {
            StoveLog("set properties: argsJson is null");
            return;
        }

        StoveLog("set properties: " + argsJson);
        gameProfile.setProperties(activity, argsJson);
    }

    /**
     * Each op name is bound to a lambda that captures this instance and answers under that op.
     * Nothing is registered while stove_enable is false.
     */
    private void setupStoveInterface() {
        if (!stove_enable) {
            return;
        }

        ExternalInterface.setHandler("stove/initialize", (callbackId, op, args) -> initialize(callbackId));
        ExternalInterface.setHandler("stove/setLanguage", (callbackId, op, args) -> {
            setStoveLanguage(args);
            // Always answers result true, including when the code fell back to the system
            // language.
            ExternalInterface.onInvocationResult(callbackId, op, String.format("{\"result\": true}"));
        });
        ExternalInterface.setHandler("stove/getStoveConstant", (callbackId, op, args) -> {
            String constants = getStoveConstant(args);
            String result;
            // A constant that already starts with "{" is passed through as JSON. Anything else is
            // wrapped as a string. For example, "abc" becomes {"value": "abc"}.
            if (!constants.startsWith("{")) {
                result = String.format("{\"value\": \"%s\"}", constants);
            } else {
                result = constants;
            }
            ExternalInterface.onInvocationResult(callbackId, op, result);
        });
        ExternalInterface.setHandler("stove/getStoveGameAccessToken", (callbackId, op, args) -> ExternalInterface.onInvocationResult(callbackId, op, String.format("{\"token\": \"%s\"}", getStoveGameAccessToken())));
        ExternalInterface.setHandler("stove/login", (callbackId, op, args) -> login(callbackId));
        ExternalInterface.setHandler("stove/checkGuestLogin", (callbackId, op, args) -> checkGuestLogin(callbackId));
        ExternalInterface.setHandler("stove/guestLogin", (callbackId, op, args) -> guestLogin(callbackId));
        ExternalInterface.setHandler("stove/setGameProfile", (callbackId, op, args) -> setGameProfile(callbackId, args));
        ExternalInterface.setHandler("stove/refreshToken", (callbackId, op, args) -> refreshToken(callbackId));
        ExternalInterface.setHandler("stove/resetGameProfile", (callbackId, op, args) -> resetGameProfile(callbackId));
        ExternalInterface.setHandler("stove/logout", (callbackId, op, args) -> logout(callbackId, args));
        ExternalInterface.setHandler("stove/manageAccount", (callbackId, op, args) -> manageAccount(callbackId));
        ExternalInterface.setHandler("stove/customerSupport", (callbackId, op, args) -> customerSupport(callbackId));
        ExternalInterface.setHandler("stove/viewAuto", (callbackId, op, args) -> viewAuto(callbackId));
        ExternalInterface.setHandler("stove/viewNews", (callbackId, op, args) -> viewNews(callbackId));
        ExternalInterface.setHandler("stove/viewManual", (callbackId, op, args) -> viewManual(callbackId, args));
        ExternalInterface.setHandler("stove/viewCommunity", (callbackId, op, args) -> viewCommunity(callbackId));
        ExternalInterface.setHandler("stove/viewCommunityURL", (callbackId, op, args) -> viewCommunityURL(callbackId, args));
        ExternalInterface.setHandler("stove/viewUrl", (callbackId, op, args) -> viewUrl(callbackId, args));
        ExternalInterface.setHandler("stove/viewCoupon", (callbackId, op, args) -> viewCoupon(callbackId));
        ExternalInterface.setHandler("stove/fetchPushSetting", (callbackId, op, args) -> fetchPushSetting(callbackId));
        ExternalInterface.setHandler("stove/updatePushSetting", (callbackId, op, args) -> updatePushSetting(callbackId, args));
        ExternalInterface.setHandler("stove/showReview", (callbackId, op, args) -> showReview(callbackId));

        // IAP initialization handlers (capabilities / initStatus / initialize)
        ExternalInterface.setHandler("stove_iap/capabilities", (callbackId, op, args) -> ExternalInterface.onInvocationResult(callbackId, op, "{\"version\":2,\"reinit\":true,\"deadline\":true,\"voidedTerminal\":true}"));
        // Reads the coordinator snapshot on the UI thread, the same thread initializeIap uses, and
        // converts it to JSON.
        ExternalInterface.setHandler("stove_iap/initStatus", (callbackId, op, args) -> sContext.runOnUiThread(() -> ExternalInterface.onInvocationResult(callbackId, op, new JSONObject(iapCoordinator().snapshot()).toString())));
        ExternalInterface.setHandler("stove_iap/initialize", (callbackId, op, args) -> initializeIap(callbackId, args));
        ExternalInterface.setHandler("stove_iap/fetchProducts", (callbackId, op, args) -> fetchProduct(callbackId));
        ExternalInterface.setHandler("stove_iap/handleVoidedPurchases", (callbackId, op, args) -> handleVoidedPurchases(callbackId));
        ExternalInterface.setHandler("stove_iap/startPurchase", (callbackId, op, args) -> startPurchase(callbackId, args));
        ExternalInterface.setHandler("stove_iap/setCustomBillingGuid", (callbackId, op, args) -> setCustomBillingGuid(callbackId, args));
        ExternalInterface.setHandler("stove_iap/flush", (callbackId, op, args) -> flushIAP(callbackId));
    }

    /**
     * The constant names are lower-case so onCreate can match a lower-cased string with valueOf.
     */
    enum IAPType {
        google,
        fbc,
        mycard,
        amazon,
        huawei
    }

    /**
     * Calls the static CustomEvent(String) method of kr.ixralio.ssr.SuperSingular by reflection. A
     * missing class or method, or any exception, is only logged, so these event calls never
     * interrupt the caller.
     */
    private static void callSuperSingularCustomEvent(String eventName) {
        try {
            Class<?> superClass = Class.forName("kr.ixralio.ssr.SuperSingular");
            Method customEventMethod = superClass.getDeclaredMethod("CustomEvent", String.class);
            customEventMethod.invoke(null, eventName);
            StoveLog("SuperSingular.CustomEvent called successfully: " + eventName);
        } catch (ClassNotFoundException e) {
            StoveLog("SuperSingular class not found: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            StoveLog("SuperSingular.CustomEvent method not found: " + e.getMessage());
        } catch (Exception e) {
            StoveLog("Error calling SuperSingular.CustomEvent: " + e.getMessage());
        }
    }

    /**
     * Calls the static Initialize(String, String) method by reflection with the given id and the
     * current language string. Failures are only logged, as in callSuperSingularCustomEvent.
     */
    private static void callSuperSingularInitialize(String customId) {
        try {
            Class<?> superClass = Class.forName("kr.ixralio.ssr.SuperSingular");
            Method initializeMethod = superClass.getDeclaredMethod("Initialize", String.class, String.class);
            initializeMethod.invoke(null, customId, Localization.getLanguageString(sContext.getApplicationContext()));
            StoveLog("SuperSingular.Initialize called successfully: " + customId);
        } catch (ClassNotFoundException e) {
            StoveLog("SuperSingular class not found: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            StoveLog("SuperSingular.Initialize method not found: " + e.getMessage());
        } catch (Exception e) {
            StoveLog("Error calling SuperSingular.Initialize: " + e.getMessage());
        }
    }

    private void fetchCharacter(Activity activity) {}

}

package kr.ixralio.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixralio.dev.server.PlatformServer;
import kr.ixralio.externalinterface.ExternalInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Android system and the native game around the app under Robolectric: it starts the
 * launcher activity from the manifest, starts the activities and services the app asks for,
 * delivers activity results, and sends the game's ExternalInterface calls. It adds no behaviour
 * of the app's own. Used by the start (AppLauncher) and by the tests.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Everything the native side received, one line each: "result id op json" or "event name json". */
    public final List<String> received = new ArrayList<>();
    private boolean echo;
    private long nextCallbackId = 1;
    private boolean background;

    public static AppHost launch() throws Exception {
        PlatformServer.startFromSettings("src/main/assets/sdk_settings.json");
        AppHost host = new AppHost();
        // The device's ANDROID_ID, which every Android device has and Robolectric leaves unset.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c3e9b2d4e67");
        ExternalInterface.setNativeSide(new ExternalInterface.NativeSide() {
            @Override public void onInvocationResult(long id, String op, String json) { host.receive("result " + id + " " + op + " " + json); }
            @Override public void handlerCall(String name, String json) { host.receive("event " + name + " " + json); }
        });
        host.installApp();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no LAUNCHER activity in the manifest");
        int o = found.get(0).activityInfo.screenOrientation;
        if (o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || o == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || o == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || o == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            // the person holds the device the way the launcher asks: turned to landscape
            RuntimeEnvironment.setQualifiers("+land");
            shadowOf(host.app.getSystemService(android.view.WindowManager.class).getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
        }
        host.start(main.setClassName(host.app, found.get(0).activityInfo.name));
        host.pump();
        return host;
    }

    /**
     * The system as it is for an installed app whose process starts: the manifest's permissions
     * granted (the person allowed the runtime ones), the process named, the manifest's content
     * providers installed, a bind to one of its services served by that service. Robolectric does
     * none of these by default.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void installApp() throws Exception {
        // Android's process always has a handler for uncaught exceptions; this JVM has none, and Crashlytics, which
        // hands such an exception on to it, ends the whole JVM (System.exit) when there is none: print them instead
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        System.setProperty("robolectric.bindRealServices", "true"); // bindService creates the app's service and hands over its onBind
        PackageManager pm = app.getPackageManager();
        String[] permissions = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) shadowOf(app).grantPermissions(permissions);
        app.getApplicationInfo().processName = pm.getApplicationInfo(app.getPackageName(), 0).processName;
        ProviderInfo[] providers = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class) classOf(p.name)).create(p);
        }
    }

    private synchronized void receive(String line) {
        received.add(line);
        if (echo) System.out.println(line);
    }

    public void nativeSideToStdout() {
        echo = true;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs one command line; see the README for the commands. */
    public void run(String line) throws Exception {
        String[] head = line.split("\\s+", 2);
        String rest = head.length > 1 ? head[1].trim() : "";
        switch (head[0]) {
            case "call": print("return " + call(rest)); break;
            case "screen": print(screen()); break;
            case "tap": tap(rest); break;
            case "type": { String[] a = rest.split("\\s+", 2); type(a[0], a.length > 1 ? a[1] : ""); break; }
            case "back": back(); break;
            case "home": home(); break;
            case "shot": shot(rest); break;
            case "wait": waitMs(Long.parseLong(rest)); break;
            case "js": print("return " + js(rest)); break;
            case "go": go(rest); break;
            case "query": print(query(rest)); break;
            case "open": open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)); break;
            default: op(head[0], rest); break;
        }
        pump();
    }

    private static void print(String s) {
        System.out.println(s);
    }

    /** The native game invokes an ExternalInterface op; returns its callback id. */
    public long op(String op, String json) {
        long id = nextCallbackId++;
        if (!ExternalInterface.invoke(id, op, json.isEmpty() ? "{}" : json)) print("no handler for " + op);
        pump();
        return id;
    }

    /** The native game invokes op and the app runs until its answer; returns the answer's JSON. */
    public org.json.JSONObject answer(String op, String json) throws Exception {
        String line = await("result " + op(op, json) + " ");
        return new org.json.JSONObject(line.substring(line.indexOf('{')));
    }

    /** Runs the app until the native side received a line that starts with prefix (15 s at most); takes and returns it. */
    public String await(String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (this) {
                for (String line : received) if (line.startsWith(prefix)) { received.remove(line); return line; }
            }
            waitMs(50);
        }
        throw new AssertionError("nothing like \"" + prefix + "\" in 15 s; received " + received);
    }

    /**
     * Runs the main looper for ms of real time, its clock kept in step with the wall clock (which
     * libraries such as WorkManager read), so posted, delayed and background work runs.
     */
    public void waitMs(long ms) throws InterruptedException {
        long start = System.nanoTime();
        for (long done = 0; done < ms; ) {
            Thread.sleep(Math.min(10, ms - done));
            long now = Math.min(ms, (System.nanoTime() - start) / 1_000_000);
            ShadowLooper.idleMainLooper(now - done, java.util.concurrent.TimeUnit.MILLISECONDS);
            done = now;
            pump();
        }
    }

    /** Idles the main looper and plays the system: starts what was started, finishes what finished. */
    public void pump() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) return;
        }
    }

    private boolean step() {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            open(started);
            return true;
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            // Robolectric lists a bind's intent among the started ones; one without a component is a bind's (a start names it)
            if (service.getComponent() != null) startService(service);
            return true;
        }
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped != null && stopped.getComponent() != null) {
            stopService(classOf(stopped.getComponent().getClassName()));
            return true;
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                stopService(e.getKey());
                return true;
            }
        }
        if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            finishTop();
            return true;
        }
        return false;
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void open(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Object stream = (inner != null ? inner : intent).getParcelableExtra(Intent.EXTRA_STREAM);
            print("intent " + intent.toUri(0) + (inner != null ? " inner " + inner.toUri(0) : "") + (stream != null ? " stream " + stream : ""));
            return;
        }
        Class<?> cls = classOf(info.activityInfo.name);
        for (ActivityController<? extends Activity> c : stack) {
            boolean reuse = c.get().getClass() == cls && (info.activityInfo.launchMode != 0
                    || (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0);
            if (reuse) {
                while (stack.peek() != c) stack.pop().pause().stop().destroy();
                if (background || !isResumed(c)) c.newIntent(intent).restart().resume();
                else c.pause().newIntent(intent).resume();
                foreground();
                return;
            }
        }
        if (!stack.isEmpty() && !background) stack.peek().pause();
        start(intent.setClassName(app, cls.getName()));
        foreground();
    }

    private static boolean isResumed(ActivityController<? extends Activity> c) {
        return c.get() instanceof androidx.lifecycle.LifecycleOwner
                && ((androidx.lifecycle.LifecycleOwner) c.get()).getLifecycle().getCurrentState()
                        .isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        // started for a result: the system tells the new activity who called it
        ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null : shadowOf(stack.peek().get()).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent)) shadowOf(c.get()).setCallingActivity(stack.peek().get().getComponentName());
        stack.push(c);
        c.setup();
    }

    private void finishTop() {
        ActivityController<? extends Activity> child = stack.pop();
        ShadowActivity shadow = shadowOf(child.get());
        child.pause();
        ActivityController<? extends Activity> parent = stack.peek();
        if (parent != null) {
            shadowOf(parent.get()).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            if (!background) parent.resume();
        }
        child.stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> cls = (Class<? extends Service>) classOf(intent.getComponent().getClassName());
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
        }
        c.withIntent(intent).startCommand(0, 1);
        print("service started " + cls.getSimpleName());
    }

    private void stopService(Class<?> cls) {
        ServiceController<? extends Service> c = services.remove(cls);
        if (c != null) {
            c.destroy();
            print("service stopped " + cls.getSimpleName());
        }
    }

    /** The person presses home: the app goes to the background. */
    public void home() {
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        if (!stack.isEmpty() && !background) stack.peek().pause().stop();
        background = true;
    }

    /** The app comes back to the foreground (an activity of it opens). */
    private void foreground() {
        if (background) importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        background = false;
    }

    /** The app's process as the system ranks it (what ActivityManager.getRunningAppProcesses tells). */
    private void importance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getApplicationInfo().processName, android.os.Process.myPid(), null);
        info.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    /** A configuration change that the top activity does not handle itself: the system recreates it. */
    public void recreate() {
        stack.peek().recreate();
        pump();
    }

    /** The back key, as the system delivers it: to onBackPressed, which an activity may override (else its dispatcher takes it). */
    public void back() {
        android.app.Dialog dialog = dialog();
        if (dialog != null) { dialog.onBackPressed(); return; }
        Activity top = top();
        if (top != null) top.onBackPressed();
    }

    /** A JNI-style static call (private ones too): "Class.method arg1 arg2 ..."; Context/Activity parameters get the top activity. */
    public Object call(String spec) throws Exception {
        List<String> words = words(spec);
        String target = words.remove(0);
        int dot = target.lastIndexOf('.');
        // "last.method": a method of what the last call returned
        Object receiver = target.startsWith("last.") ? last : null;
        Class<?> cls = receiver != null ? receiver.getClass() : classOf(target.substring(0, dot));
        String name = target.substring(dot + 1);
        List<Method> methods = new ArrayList<>(Arrays.asList(cls.getMethods()));
        methods.addAll(Arrays.asList(cls.getDeclaredMethods())); // JNI reaches private statics too
        for (Method m : methods) {
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) == (receiver != null)) continue;
            m.setAccessible(true);
            Class<?>[] types = m.getParameterTypes();
            long given = Arrays.stream(types).filter(t -> !Context.class.isAssignableFrom(t)).count();
            boolean varArgs = m.isVarArgs() && words.size() >= given - 1;
            if (given != words.size() && !varArgs) continue;
            Object[] args = new Object[types.length];
            int w = 0;
            for (int i = 0; i < types.length; i++) {
                if (varArgs && i == types.length - 1) {
                    args[i] = java.lang.reflect.Array.newInstance(types[i].getComponentType(), words.size() - w);
                    for (int k = 0; w < words.size(); k++) java.lang.reflect.Array.set(args[i], k, convert(types[i].getComponentType(), words.get(w++)));
                }
                else if (Context.class.isAssignableFrom(types[i])) args[i] = types[i].isInstance(top()) ? top() : app;
                else if (types[i].isInterface() && (w >= words.size() || words.get(w).equals("cb"))) { args[i] = printer(types[i]); w++; }
                else args[i] = convert(types[i], words.get(w++));
            }
            Object result = m.invoke(receiver, args);
            last = result;
            pump();
            return result;
        }
        throw new NoSuchMethodException(target + " with " + words.size() + " arguments");
    }

    /** What the last printed listener call was given first (the word "last" passes it on). */
    private static Object lastCallback;

    /** A listener that prints each call it gets. */
    private static Object printer(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : "printer";
            if (a != null && a.length > 0) lastCallback = a[0];
            print("callback " + m.getName() + " " + (a == null ? "[]" : Arrays.deepToString(a)));
            return m.getReturnType() == boolean.class ? false : null;
        });
    }

    private static Object last;
    /** A word as the parameter's type; "new:Class" is a new object of that class ("new:A,new:B" for a list of them), "[]" an empty list. */
    private static Object convert(Class<?> type, String word) throws Exception {
        if (word.equals("null") && !type.isPrimitive()) return null;
        if (word.equals("last") && type.isInstance(lastCallback)) return lastCallback;
        if (word.equals("last") && type.isInstance(last)) return last;
        if (type.isInterface() && type.isAssignableFrom(ArrayList.class) && word.startsWith("new:")) {
            List<Object> list = new ArrayList<>();
            for (String item : word.split(",")) list.add(convert(Object.class, item));
            return list;
        }
        if (word.startsWith("new:")) return classOf(word.substring(4)).getConstructor().newInstance();
        if (type.isAssignableFrom(ArrayList.class) && word.equals("[]")) return new ArrayList<>();
        if (type == int.class || type == Integer.class) return Integer.parseInt(word);
        if (type == long.class || type == Long.class) return Long.parseLong(word);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(word);
        if (type == double.class || type == Double.class) return Double.parseDouble(word);
        if (type == float.class || type == Float.class) return Float.parseFloat(word);
        return word;
    }

    /** Splits on spaces; "double quoted" words keep their spaces (\" inside stays a quote). */
    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").matcher(s);
        while (m.find()) out.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2));
        return out;
    }

    /** Reads a content provider as another app (e.g. the gallery) would: one line a row. */
    public String query(String uri) {
        StringBuilder out = new StringBuilder();
        try (android.database.Cursor c = app.getContentResolver().query(android.net.Uri.parse(uri), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                out.append("row");
                for (int i = 0; i < c.getColumnCount(); i++) if (!c.isNull(i)) out.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                out.append('\n');
            }
        }
        return out.length() == 0 ? "no rows" : out.toString().trim();
    }

    /** The top activity's visible views (id, text, state) and the posted notifications. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("activity ").append(top == null ? "none" : top.getClass().getName()).append(background ? " (background)" : "").append('\n');
        if (top != null) dump(top.getWindow().getDecorView(), "  ", out);
        android.app.Dialog dialog = dialog();
        if (dialog != null) dump(dialog.getWindow().getDecorView(), "  ", out.append("dialog\n"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.append("notification ").append(n.getChannelId()).append(" \"")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
        }
        return out.toString().trim();
    }

    private static void dump(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) out.append(" #").append(idName(v));
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" \"").append(((TextView) v).getText()).append('"');
        if (!v.isEnabled()) out.append(" [disabled]");
        if (v instanceof Checkable && ((Checkable) v).isChecked()) out.append(" [checked]");
        if (v.isSelected()) out.append(" [selected]");
        if (v instanceof WebView) out.append(" url=").append(((WebView) v).getUrl());
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", out);
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }

    /** Finds a shown view by id name or by its text. */
    public View find(String target) {
        android.app.Dialog dialog = dialog();
        View inDialog = dialog == null ? null : find(dialog.getWindow().getDecorView(), target);
        if (inDialog != null) return inDialog;
        Activity top = top();
        return top == null ? null : find(top.getWindow().getDecorView(), target);
    }

    /** The dialog shown over the activity (an alert), if one shows: screen, tap and back reach it first. */
    private static android.app.Dialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View find(View v, String target) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() != View.NO_ID && idName(v).equals(target)) return v;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(target)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a view (or its nearest clickable parent), else a notification with that title or text. */
    public void tap(String target) throws Exception {
        View v = background ? null : find(target);
        if (v != null) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            if (!v.isEnabled()) throw new IllegalStateException(target + " is disabled: a tap does nothing");
            v.performClick();
            return;
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            if (target.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || target.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
                n.contentIntent.send();
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + target);
    }

    public void type(String id, String text) {
        View v = find(id);
        if (!(v instanceof TextView)) throw new IllegalArgumentException("no text field " + id);
        ((TextView) v).setText(text);
    }

    /** Draws the top activity's window into a PNG file. */
    public void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("saved " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Calls a JavaScript interface that a WebView on screen registered: "bridge method args...". */
    public Object js(String spec) throws Exception {
        List<String> words = words(spec);
        WebView web = findWebView(top().getWindow().getDecorView());
        if (web == null) throw new IllegalStateException("no WebView on screen");
        Object bridge = shadowOf(web).getJavascriptInterface(words.get(0));
        if (bridge == null) throw new IllegalStateException("no bridge " + words.get(0));
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(words.get(1)) && m.getParameterCount() == words.size() - 2) {
                Object[] args = new Object[m.getParameterCount()];
                for (int i = 0; i < args.length; i++) args[i] = convert(m.getParameterTypes()[i], words.get(i + 2));
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(words.get(1));
    }

    /**
     * The WebView on screen goes to url (its page redirects there, or the person follows a link):
     * it loads it and tells its client as a WebView does (unless the client takes the URL over).
     */
    public void go(String url) {
        WebView web = findWebView(top().getWindow().getDecorView());
        if (web == null) throw new IllegalStateException("no WebView on screen");
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(web, url)) return;
        web.loadUrl(url);
        if (client != null) {
            client.onPageStarted(web, url, null);
            client.onPageFinished(web, url);
        }
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView && v.getVisibility() == View.VISIBLE) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView found = findWebView(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public void shutdown() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            if (!background) c.pause();
            c.stop().destroy();
            background = false;
        }
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}

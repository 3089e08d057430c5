/*
 * Shared setup for the push tests: start brings the app up the way the game does and initializes
 * Auth, guest logs in a guest, keepFcmToken plants a token in firebase-messaging's own store by
 * reflection, and until polls a condition while the looper keeps running. Tests call start first,
 * then keepFcmToken before the login or message that relies on it.
 */
package com.fenvozo.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.GuestProvider
import com.fenvozo.auth.await
import com.fenvozo.auth.server
import com.fenvozo.base.result.Result
import com.fenvozo.push.firebase.Firebase
import com.fenvozo.push.firebase.PushMessagingService
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The app started as the game starts it: Push's first call (SuperStove.onCreate's handleIntent) creates Firebase, then Auth initializes. */
fun start(): AppHost {
    val host = AppHost.launch()
    // A null intent makes this Push's first call with nothing to handle; it has to come before
    // Auth.initialize to match the order the doc comment describes.
    Push.handleIntent(host.app, null)
    // host.top() is the launcher activity that launch() started; initialization must succeed or
    // every later call fails.
    val initialized: Result = host.await { done -> Auth.initialize(host.top()!!) { done(it) } }
    assertTrue("$initialized", initialized.isSuccessful)
    return host
}

/**
 * Registers a guest through GuestProvider with an empty list and returns its token; !! fails the
 * test if the callback gave none.
 */
fun AppHost.guest(): AccessToken =
    await<Pair<Result, AccessToken?>> { done -> Auth.register(top()!!, GuestProvider(), emptyList()) { r, t -> done(r to t) } }.second!!

/** A device that got its FCM token earlier (with Play services): the token firebase-messaging keeps. */
fun keepFcmToken(context: Context, token: String) {
    // Store's constructor is not public, so it is made accessible and called by reflection; this
    // throws if the class or constructor is not found under these names.
    val store = Class.forName("com.google.firebase.messaging.Store").getDeclaredConstructor(Context::class.java)
        .apply { isAccessible = true }.newInstance(context)
    // The app's current version code is saved together with the token.
    val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString()
    // saveToken takes four strings, and the token is the third.
    store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(store, "", "100000000000", token, versionCode)
}

fun AppHost.until(what: String, done: () -> Boolean) {
    // The 15 s deadline is wall-clock time, and waitMs runs the looper in 50 ms steps so
    // asynchronous work keeps going.
    val deadline = System.currentTimeMillis() + 15_000
    while (!done() && System.currentTimeMillis() < deadline) waitMs(50)
    // done() is checked again after the loop, so a condition met during the last wait still
    // passes; otherwise the message names what never happened.
    assertTrue("no $what in 15 s", done())
}

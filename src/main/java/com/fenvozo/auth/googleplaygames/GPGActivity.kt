package com.fenvozo.auth.googleplaygames

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fenvozo.auth.googleplaygames.alert.AlertFragment

/**
 * Hosts the Play Games account alert for GPGProvider.load(activity, ...) (extra type "loadAlert"):
 * the existing account (Positive) hands on a copy of the pending provider, another account a null
 * provider; closing without an answer is a cancel. The outcome runs once, as the activity is
 * destroyed.
 */
class GPGActivity : AppCompatActivity() {
    private var outcome: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listener = GPGProvider.pendingListener ?: return finish()
        outcome = CancelCallback(listener)
        if (intent.getStringExtra("type") != "loadAlert") return finish()
        GPGProvider.loadInternal(this, supportFragmentManager) { code ->
            outcome = if (code == AlertFragment.Positive) ProviderCopyCallback(listener) else ClearProviderCallback(listener)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        GPGProvider.pendingListener = null
        outcome?.let {
            outcome = null
            it()
        }
    }
}

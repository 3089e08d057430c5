package com.fenvozo.auth.ui.operation

/** An app update as the update screen shows it (from the config's update_config): forced or not, the versions and the store link. */
internal data class AppUpdate(
    val isForced: Boolean,
    val currentVersion: String,
    val updateVersion: String,
    val url: String,
    val appName: String,
)

package com.fenvozo.auth.ui.operation

/** A maintenance notice as the maintenance screen shows it (from the config's maintenance_config). */
internal data class Maintenance(
    val title: String,
    val duration: String,
    val message: String,
    val url: String,
    val enableAction: Boolean,
)

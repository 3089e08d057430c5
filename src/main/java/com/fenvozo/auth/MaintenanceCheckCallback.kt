package com.fenvozo.auth

import com.fenvozo.base.result.Result

/**
 * The white-list answer for this device during maintenance: a white-listed device is let through,
 * any other one is under maintenance (with the maintenance config).
 */
internal class MaintenanceCheckCallback(private val listener: (Boolean, String) -> Unit, private val maintenanceConfig: String) : (Boolean) -> Unit {
    override fun invoke(isWhiteUser: Boolean) = listener(!isWhiteUser, maintenanceConfig)
}

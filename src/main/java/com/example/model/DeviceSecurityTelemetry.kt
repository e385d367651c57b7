/*
 * Holds a device security and status snapshot in an immutable value; its defaults assume
 * protections are on, no pinning or multi-window, online, and a full battery that is not charging.
 */
package com.example.model

data class DeviceSecurityTelemetry(
    val isScreenPinned: Boolean = false,
    val isFlagSecureActive: Boolean = true,
    val isHideOverlayWindowsActive: Boolean = true,
    val isTouchFilterObscuredActive: Boolean = true,
    val isMultiWindowMode: Boolean = false,
    val isNetworkConnected: Boolean = true,
    val networkTypeLabel: String = "Online",
    val batteryPercentage: Int = 100,
    val isCharging: Boolean = false
)

package com.example.security

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.WindowManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.example.model.DeviceSecurityTelemetry

/**
 * Modul Utama Proteksi & Perlindungan Ujian di Android.
 * Mengatur keamanan jendela, deteksi emulator, cegah overlay, telemetri, dan sematan layar (Kiosk mode).
 */
object ExamSecurityController {

    private var lastPinRequestTimestamp = 0L

    /**
     * Deteksi apakah berjalan di emulator (untuk toleransi FLAG_SECURE pada emulator).
     */
    fun isRunningOnEmulator(): Boolean {
        // Any single match counts as an emulator, so a real device whose build strings match one
        // of these checks is treated the same way.
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.BOARD == "QC_Reference_Phone"
                || Build.HOST.startsWith("Build"))
    }

    /**
     * Terapkan FLAG_SECURE, FLAG_KEEP_SCREEN_ON, & FLAG_HIDE_OVERLAY_WINDOWS.
     */
    fun applyWindowSecurityFlags(activity: Activity, blockScreenshots: Boolean, blockFloatingApps: Boolean) {
        val window = activity.window ?: return

        // 1. Selalu nyalakan layar agar layar tidak mati saat peserta membaca soal panjang.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 2. Toleransi Emulator: Jangan pasang FLAG_SECURE jika berjalan di emulator.
        val isEmulator = isRunningOnEmulator()
        // On an emulator the screenshot request is ignored, so FLAG_SECURE is never set there even
        // when blocking is requested.
        val shouldSecureScreenshots = blockScreenshots && !isEmulator

        if (shouldSecureScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            // Clearing, not just skipping, lets a later call with blocking off undo an earlier
            // call that set the flag.
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // 3. Blokir Overlay/Jendela Mengambang (Floating apps) di atas ujian.
        val decorView = window.decorView
        // When true, the view drops touches that arrive while another visible window covers it.
        decorView.filterTouchesWhenObscured = blockFloatingApps

        // Untuk Android 12 (API 31)+, mengaktifkan pelindung FLAG_HIDE_OVERLAY_WINDOWS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Any failure here is swallowed, so overlays stay as they were and the rest of the
            // setup still applies.
            runCatching {
                window.setHideOverlayWindows(blockFloatingApps)
            }
        }
    }

    /**
     * Mode Kiosk Interaktif (Menyembunyikan System Bars).
     * Jika enabled = true, status bar disembunyikan.
     * Jika enableHardCage = true, navigation bar ikut disembunyikan, bukan hanya status bar.
     */
    fun setImmersiveKioskMode(activity: Activity, enabled: Boolean, enableHardCage: Boolean = true) {
        val window = activity.window ?: return
        // Content is drawn behind the bars while kiosk mode is on and fits inside them again when
        // it is turned off.
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)

        if (enabled) {
            // Mendukung Tampilan Melebar Hingga Ke Celah Kamera (Notch/Punch-hole).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching {
                    val layoutParams = window.attributes
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    window.attributes = layoutParams
                }
            }

            // Mode interaktif sembunyi navigasi: system bars sementara muncul jika pengguna swipe.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            if (enableHardCage) {
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                insetsController.hide(WindowInsetsCompat.Type.statusBars())
                // Tetap tampilkan tombol navigasi kembali
                insetsController.show(WindowInsetsCompat.Type.navigationBars())
            }
        } else {
            // Kembalikan cutout layout default
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching {
                    val layoutParams = window.attributes
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                    window.attributes = layoutParams
                }
            }
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Paksa munculkan Navigation Bar di dasar layar.
     */
    fun showSystemNavigationBars(activity: Activity) {
        val window = activity.window ?: return
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.show(WindowInsetsCompat.Type.navigationBars())
    }

    /**
     * Mencatat waktu permintaan untuk toleransi dialog sistem (kiosk screen lock prompt).
     */
    fun markPinningRequested() {
        lastPinRequestTimestamp = System.currentTimeMillis()
    }

    /**
     * Cek apakah permintaan sematan layar baru saja dibuat (dialog sistem mungkin masih tampil).
     */
    fun isPinningDialogActiveOrRecent(): Boolean {
        // Toleransi selama 6 detik sejak permintaan terakhir.
        return (System.currentTimeMillis() - lastPinRequestTimestamp) < 6000L
    }

    /**
     * Memulai sematan layar langsung dan tandai waktu request.
     */
    fun startScreenPinning(activity: Activity): Boolean {
        // The timestamp is set before the attempt, so the grace window also covers a failed or
        // already-active request.
        markPinningRequested()
        // The result is false only when an exception is thrown; a call made while already pinned
        // returns true without asking again.
        return runCatching {
            if (isDeviceInLockTaskMode(activity)) return@runCatching true
            activity.startLockTask()
            true
        }.getOrDefault(false)
    }

    /**
     * Melepas sematan layar (stopLockTask).
     */
    fun stopScreenPinning(activity: Activity) {
        runCatching {
            if (isDeviceInLockTaskMode(activity)) {
                activity.stopLockTask()
            }
        }
    }

    /**
     * Cek apakah sistem Android sedang menjalankan Lock Task Mode.
     */
    fun isDeviceInLockTaskMode(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // Both pinned and fully locked states count as active.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /**
     * Mengecek FLAG_WINDOW_IS_OBSCURED dari MotionEvent (Floating apps/Overlay Bubbles).
     */
    fun isMotionEventObscuredByFloatingApp(event: MotionEvent): Boolean {
        // Set when the window that received the event was wholly or partly covered by another
        // visible window.
        return (event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0
    }

    /**
     * Baca status telemetri kesiapan perangkat ujian.
     */
    fun readDeviceTelemetry(
        activity: Activity,
        blockScreenshots: Boolean,
        blockFloatingApps: Boolean
    ): DeviceSecurityTelemetry {
        // 1. Flag Secure (Screen Capture Block)
        val windowFlags = activity.window?.attributes?.flags ?: 0
        val isScreenCaptureBlocked = (windowFlags and WindowManager.LayoutParams.FLAG_SECURE) != 0

        // 2. Screen Pinning (Lock Task Mode)
        val isPinNowActive = isDeviceInLockTaskMode(activity)

        // 3. Multi-window / Picture-in-Picture
        val isMultiWindowActive = activity.isInMultiWindowMode || activity.isInPictureInPictureMode

        // 4. Network status (Wi-Fi / Seluler / Offline / LAN)
        val (isNetworkConnected, networkLabel) = readNetworkStatus(activity)

        // 5. Battery status level and charging state
        val (batteryPercent, isBatteryCharging) = readBatteryStatus(activity)

        // 6. Floating window obscure filter
        val isObscuredFiltering = activity.window?.decorView?.filterTouchesWhenObscured ?: blockFloatingApps

        // isHideOverlayWindowsActive reports the requested setting, while isTouchFilterObscuredActive reads
        // the value actually on the view.
        return DeviceSecurityTelemetry(
            isScreenPinned = isPinNowActive,
            isFlagSecureActive = isScreenCaptureBlocked,
            isHideOverlayWindowsActive = blockFloatingApps,
            isTouchFilterObscuredActive = isObscuredFiltering,
            isMultiWindowMode = isMultiWindowActive,
            isNetworkConnected = isNetworkConnected,
            networkTypeLabel = networkLabel,
            batteryPercentage = batteryPercent,
            isCharging = isBatteryCharging
        )
    }

    private fun readNetworkStatus(context: Context): Pair<Boolean, String> {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false to "Offline"
        // Having no active network, or no capabilities for it, is reported the same as being
        // offline.
        val network = connectivityManager.activeNetwork ?: return false to "Offline"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false to "Offline"
        return if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // If both Wi-Fi and cellular transports are present, Wi-Fi wins because it is checked
            // first.
            val type = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Seluler"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "LAN"
                else -> "Online"
            }
            true to type
        } else {
            // A network without the internet capability still counts as offline.
            false to "Offline"
        }
    }

    private fun readBatteryStatus(context: Context): Pair<Int, Boolean> {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        return if (batteryManager == null) {
            // Without the battery service, the level is reported as full and not charging.
            100 to false
        } else {
            val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val charging = batteryManager.isCharging
            // Readings below 1, including a failed read, are reported as 1, and anything above 100
            // is capped at 100.
            level.coerceIn(1, 100) to charging
        }
    }

    /**
     * Pemicu Alarm peringatan getar dan bunyi beep.
     */
    fun triggerSecurityAlert(context: Context, includeSound: Boolean) {
        // Getar ponsel
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            vibrator?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Waveform timings alternate between off and on: no delay, 180 ms on, 90 ms
                    // off, then 220 ms on. A repeat index of -1 plays it once.
                    val pattern = longArrayOf(0, 180, 90, 220)
                    it.vibrate(VibrationEffect.createWaveform(pattern, -1))
                } else {
                    @Suppress("DEPRECATION")
                    it.vibrate(300)
                }
            }
        }
        // Bunyi beep
        if (includeSound) {
            // A failure to create or start the tone is ignored, so the vibration still happens.
            runCatching {
                // Volume is on ToneGenerator's 0–100 scale.
                val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 85)
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 350)
                // Released once the 350 ms tone has played, so no alert keeps a native tone player.
                Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 400)
            }
        }
    }
}

/*
 * Bridges the Flutter side to Android features through several named method channels, all
 * registered when the engine is configured. The features are notification permission and channels,
 * opening checked links and update URLs, device identity, ringer mode, and delegated recovery and
 * launcher icon handlers. Each inline handler maps a method name to a private helper, replies
 * through its Result, and answers notImplemented for unknown names. Permission requests are
 * asynchronous: requestNotificationPermission parks the Result in
 * pendingNotificationsPermissionResult, and onRequestPermissionsResult later answers and clears
 * it, so only one request can be outstanding.
 */
package com.example.food_customer_app

import handlers.LauncherIconHandler
import handlers.RecoveryHandler
import io.flutter.plugin.common.MethodChannel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class AppActivity : FlutterActivity() {

    companion object {
        private const val NOTIFICATIONS_CHANNEL = "alshula/notifications"
        private const val EXTERNAL_LINKS_CHANNEL = "alshula/external_links"
        private const val APP_UPDATE_CHANNEL = "alshula/app_update"
        private const val DEVICE_CHANNEL = "alshula/device"
        private const val SOUND_CHANNEL = "alshula/sound"
        private const val RECOVERY_CHANNEL = "alshula/recovery"
        private const val POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS"
        /**
         * Ties the system permission callback to requests made here, because
         * onRequestPermissionsResult ignores every other code.
         */
        private const val POST_NOTIFICATIONS_REQUEST_CODE = 4106
    }

    /**
     * Holds the Result of the single outstanding notification permission request. Non-null means a
     * prompt is showing, and it is cleared before replying so each Result is answered once.
     */
    private var pendingNotificationsPermissionResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Creates the channels before Dart code can post notifications. Calling
        // createNotificationChannel again for an existing id keeps the user's settings for that
        // channel, so repeating this is allowed.
        ensureAndroidNotificationChannels()

        flutterEngine.dartExecutor.binaryMessenger.let { messenger ->
            MethodChannel(messenger, NOTIFICATIONS_CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "ensureChannels" -> {
                        // Re-runs channel creation on demand and always replies true, since the
                        // helper reports nothing back.
                        ensureAndroidNotificationChannels()
                        result.success(true)
                    }
                    "permissionStatus" -> result.success(
                        if (hasNotificationPermission()) "granted" else "denied",
                    )
                    "requestPermission" -> requestNotificationPermission(result)
                    "openSettings" -> result.success(openAppNotificationSettings())
                    "appVersion" -> result.success(appVersion())
                    else -> result.notImplemented()
                }
            }

            // A non-string argument becomes null and yields false, without starting an activity.
            MethodChannel(messenger, APP_UPDATE_CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "openUrl" -> result.success(openHttpsUrl(call.arguments as? String))
                    else -> result.notImplemented()
                }
            }

            // Only the schemes that openUri allows are opened; the reply is whether an activity
            // was started.
            MethodChannel(messenger, EXTERNAL_LINKS_CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "open" -> result.success(openUri(call.arguments as? String))
                    else -> result.notImplemented()
                }
            }

            MethodChannel(messenger, DEVICE_CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "androidId" -> result.success(androidId())
                    "model" -> result.success(deviceModel())
                    else -> result.notImplemented()
                }
            }

            MethodChannel(messenger, RECOVERY_CHANNEL).setMethodCallHandler(
                RecoveryHandler(applicationContext),
            )

            // This channel name is written inline rather than kept in the companion constants.
            MethodChannel(messenger, "alshula/launcher_icon").setMethodCallHandler(
                LauncherIconHandler(applicationContext),
            )

            MethodChannel(messenger, SOUND_CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "ringerMode" -> result.success(ringerMode())
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != POST_NOTIFICATIONS_REQUEST_CODE) return
        // With no parked Result there is nobody to answer, so the callback ends here.
        val result = pendingNotificationsPermissionResult ?: return
        pendingNotificationsPermissionResult = null

        // An empty grantResults, as when the prompt is interrupted, counts as not granted.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (granted) ensureAndroidNotificationChannels()
        result.success(
            when {
                // Resolves the status in order. Granted with the app switch on gives "granted". A
                // refusal where no rationale may be shown gives "blocked", because the prompt will
                // not appear again. Granted with the app switch off also gives "blocked". Anything
                // else, including empty results, gives "denied".
                granted && notificationsEnabled() -> "granted"
                !granted && grantResults.isNotEmpty() &&
                    !shouldShowRequestPermissionRationale(POST_NOTIFICATIONS_PERMISSION) -> "blocked"
                // Permission granted, but notifications are switched off for the app.
                granted -> "blocked"
                else -> "denied"
            },
        )
    }

    /**
     * Returns true only when an activity starts for an allowed scheme whose part passes its check.
     * For example, "tel:+96512345678" matches and opens the dialer, while "tel:12" has fewer than
     * 3 digits and returns false.
     */
    private fun openUri(raw: String?): Boolean {
        val uri = raw?.let { Uri.parse(it) } ?: return false
        val scheme = uri.scheme ?: return false
        val specific = uri.schemeSpecificPart.orEmpty()
        val intent = when (scheme) {
            "mailto" -> {
                // Requires a local part of 1 to 64 characters and a domain of 3 to 190 characters.
                // It rejects whitespace, a second '@', '?' and '&', so a mailto carrying a subject
                // query is refused.
                if (!Regex("^[^@\\s?&]{1,64}@[^@\\s?&]{3,190}$").matches(specific)) return false
                Intent(Intent.ACTION_SENDTO, uri)
            }
            "sms" -> {
                if (!Regex("^\\+?[0-9]{3,15}$").matches(specific)) return false
                Intent(Intent.ACTION_SENDTO, uri)
            }
            "tel" -> {
                if (!Regex("^\\+?[0-9]{3,15}$").matches(specific)) return false
                Intent(Intent.ACTION_DIAL, uri)
            }
            "https" -> {
                if (uri.host.isNullOrEmpty() || !uri.userInfo.isNullOrEmpty()) return false
                Intent(Intent.ACTION_VIEW, uri)
            }
            else -> return false
        }

        return try {
            // Starting from a non-activity-task context needs NEW_TASK. The catch turns a missing
            // handler app into false.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Builds "versionName+versionCode", for example "1.4.0" with code 27 gives "1.4.0+27". Any
     * lookup failure yields null.
     */
    private fun appVersion(): String? =
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            val code =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From Android 9 the long version code replaces the deprecated int field.
                    info.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toLong()
                }
            "${info.versionName}+$code"
        } catch (_: Exception) {
            null
        }

    /**
     * Joins manufacturer and model, for example "Samsung SM-A515F", then trims and caps the result
     * at 80 characters.
     */
    private fun deviceModel(): String =
        listOfNotNull(Build.MANUFACTURER, Build.MODEL)
            .joinToString(" ")
            .trim()
            .take(80)

    private fun ringerMode(): String =
        try {
            val audio = getSystemService(AUDIO_SERVICE) as AudioManager
            // Every mode other than normal or vibrate maps to "silent", and so does any failure
            // reading the service.
            when (audio.ringerMode) {
                AudioManager.RINGER_MODE_NORMAL -> "normal"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                else -> "silent"
            }
        } catch (_: Exception) {
            "silent"
        }

    private fun androidId(): String? =
        try {
            Settings.Secure
                .getString(contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    private fun openHttpsUrl(raw: String?): Boolean {
        val uri = raw?.let { Uri.parse(it) } ?: return false
        // Only https URIs with a non-empty host are accepted; anything else returns false without
        // starting an activity.
        if (uri.scheme != "https" || uri.host.isNullOrEmpty()) return false
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Already allowed gives "granted". Below Android 13, or when the permission is held but the
     * app switch is off, no prompt can help, so the reply is "blocked" and the user must go to
     * settings. A second concurrent request gets a BUSY error. Otherwise the Result is parked and
     * the prompt is shown.
     */
    private fun requestNotificationPermission(result: MethodChannel.Result) {
        if (hasNotificationPermission()) {
            result.success("granted")
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(POST_NOTIFICATIONS_PERMISSION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            result.success("blocked")
            return
        }
        if (pendingNotificationsPermissionResult != null) {
            result.error("BUSY", "A permission request is already running", null)
            return
        }
        pendingNotificationsPermissionResult = result
        requestPermissions(
            arrayOf(POST_NOTIFICATIONS_PERMISSION),
            POST_NOTIFICATIONS_REQUEST_CODE,
        )
    }

    /**
     * Below Android 13 there is no runtime permission, so only the app-level notification switch
     * decides.
     */
    private fun hasNotificationPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(POST_NOTIFICATIONS_PERMISSION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return notificationsEnabled()
    }

    private fun notificationsEnabled(): Boolean {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        return manager.areNotificationsEnabled()
    }

    /**
     * On Android 8 and later this tries the app's notification settings first, then falls back to
     * the app details screen. It returns true as soon as one screen starts.
     */
    private fun openAppNotificationSettings(): Boolean {
        val appDetails = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", packageName, null))
        val targets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listOf(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                appDetails,
            )
        } else {
            listOf(appDetails)
        }

        for (target in targets) {
            try {
                startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: Exception) {
                // Try the next settings screen.
            }
        }
        return false
    }

    private fun ensureAndroidNotificationChannels() {
        // Notification channels exist only from Android 8, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The "orders" channel uses high importance so its notifications can pop up. The "offers"
        // channel below uses default importance.
        NotificationChannel(
            "orders",
            "الطلبات والحساب",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "تحديثات حالة طلباتك ورسائل الحساب"
            manager.createNotificationChannel(this)
        }
        NotificationChannel(
            "offers",
            "العروض",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "العروض والخصومات التي وافقت على استلامها"
            manager.createNotificationChannel(this)
        }
    }
}

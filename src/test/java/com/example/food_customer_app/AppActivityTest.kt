/*
 * Robolectric tests that play the Dart side against AppActivity, sending calls through startApp
 * and call and reading each Reply's text. A call the handler answers at once has its text set as
 * soon as call returns. A permission request stays null until answerPermission feeds back the
 * prompt's result. Shadows set the system state: granted permissions, notifications switched on or
 * off, resolvable activities, Build fields and secure settings. They also hold the queue of
 * started intents that started pops.
 */
package com.example.food_customer_app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {

    private val notifications = "alshula/notifications"
    /**
     * Lazy, so each test builds its own activity on first use; JUnit creates a new test instance
     * for every test method.
     */
    private val activity by lazy { startApp() }
    private val notificationManager by lazy { activity.getSystemService(NotificationManager::class.java)!! }

    /**
     * Gives the reply text right after sending, or null when the handler has not answered yet.
     */
    private fun ask(channel: String, method: String, argument: Any? = null) =
        activity.call(channel, method, argument).text

    /**
     * Pops the next started intent from Robolectric's queue, or null once the queue is empty, so
     * each intent is seen once.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /** Each link is answered true and starts its action on itself, in order. */
    private fun assertOpened(channel: String, method: String, actions: Map<String, String>) {
        // Each link's intent is popped before the next call, so the actions are checked in the
        // map's order.
        for ((link, action) in actions) {
            assertEquals("true", ask(channel, method, link))
            val intent = started()
            assertEquals(action, intent.action)
            assertEquals(link, intent.dataString)
        }
    }

    @Test
    fun startMakesNotificationChannelsAndAnswersOnAllSevenChannels() {
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("orders").importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notificationManager.getNotificationChannel("offers").importance)
        val calls = mapOf(
            notifications to "ensureChannels", "alshula/app_update" to "openUrl", "alshula/external_links" to "open",
            "alshula/device" to "model", "alshula/sound" to "ringerMode", "alshula/recovery" to "load",
            "alshula/launcher_icon" to "current",
        )
        // With no argument, openUrl and open get null and answer false. model joins Robolectric's
        // default manufacturer and model with a space. load is null while nothing is saved.
        assertEquals(
            listOf("true", "false", "false", "robolectric robolectric", "normal", "null", "DefaultIcon"),
            calls.map { (channel, method) -> ask(channel, method) },
        )
        // alshula/unknown has no handler, so the messenger itself answers not implemented.
        for (channel in calls.keys + "alshula/unknown") assertEquals("not implemented", ask(channel, "nope"))
    }

    @Test
    fun notificationsAnswerStatusSettingsAndVersion() {
        // Robolectric reports the permission as not granted until grantPermissions is called.
        assertEquals("denied", ask(notifications, "permissionStatus"))
        shadowOf(activity.application).grantPermissions("android.permission.POST_NOTIFICATIONS")
        assertEquals("granted", ask(notifications, "permissionStatus"))
        assertEquals("true", ask(notifications, "openSettings"))
        // openSettings starts the app's notification settings screen and names the package in the
        // extra.
        val settings = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("1.0.0+1", ask(notifications, "appVersion"))
        // The permission alone is not enough while the app's notifications are switched off.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertEquals("denied", ask(notifications, "permissionStatus"))
    }

    @Test
    fun requestPermissionWaitsForTheUserAndIsBusyMeanwhile() {
        val first = activity.call(notifications, "requestPermission")
        assertNull(first.text)
        // A second request while the first is pending answers the BUSY error instead of waiting.
        assertEquals("error BUSY: A permission request is already running", ask(notifications, "requestPermission"))
        activity.answerPermission(true)
        assertEquals("granted", first.text)
        // Once allowed, the answer comes at once, with no prompt.
        assertEquals("granted", ask(notifications, "requestPermission"))
    }

    @Test
    fun requestPermissionReportsBlockedAndDenied() {
        val refused = activity.call(notifications, "requestPermission")
        activity.answerPermission(false)
        assertEquals("blocked", refused.text)
        // Every result denied answers blocked. An empty results array, as when the prompt is cut
        // short, answers denied.
        val interrupted = activity.call(notifications, "requestPermission")
        activity.answerPermission(false, IntArray(0))
        assertEquals("denied", interrupted.text)
        val switchedOff = activity.call(notifications, "requestPermission")
        // With notifications switched off, a granted answer becomes blocked.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        activity.answerPermission(true)
        assertEquals("blocked", switchedOff.text)
        // Granted but switched off: a prompt cannot help.
        assertEquals("blocked", ask(notifications, "requestPermission"))
    }

    @Test
    fun openUrlOpensOnlyHttpsLinksWithAHost() {
        val view = Intent.ACTION_VIEW
        // openUrl accepts a link with a user part, though open on external_links refuses one.
        assertOpened("alshula/app_update", "openUrl", mapOf("https://a.example/app" to view, "https://u@a.example" to view))
        // Plain http, no host, no scheme, null and a non-string all answer false.
        for (link in listOf("http://a.example", "https:///app", "a.example", null, 7)) {
            assertEquals("false", ask("alshula/app_update", "openUrl", link))
        }
        assertNull(started())
    }

    @Test
    fun openStartsTheMatchingIntentForCheckedLinksOnly() {
        val accepted = mapOf(
            "mailto:team@example.com" to Intent.ACTION_SENDTO,
            "sms:+966500000000" to Intent.ACTION_SENDTO,
            "tel:920000" to Intent.ACTION_DIAL,
            "https://example.com/menu" to Intent.ACTION_VIEW,
        )
        assertOpened("alshula/external_links", "open", accepted)
        // Each refused link breaks one accepted form: a query, no domain, dashes, a short number,
        // a user part, no host, another scheme, no scheme, or null.
        val refused = listOf(
            "mailto:team@example.com?subject=hi", "mailto:team", "sms:050-000-0000", "tel:12",
            "https://user@example.com", "https:///menu", "ftp://example.com", "example.com", null,
        )
        for (link in refused) assertEquals("false", ask("alshula/external_links", "open", link))
        assertNull(started())
    }

    @Test
    fun failingToStartAnActivityAnswersFalseAndSettingsFallBackToAppDetails() {
        // With activity checks on, Robolectric throws when no activity resolves an intent, so each
        // start below fails.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("false", ask("alshula/external_links", "open", "https://example.com"))
        assertEquals("false", ask("alshula/app_update", "openUrl", "https://example.com"))
        assertEquals("false", ask(notifications, "openSettings"))
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", activity.packageName, null))
        // Only the app-details screen is made resolvable, so openSettings succeeds through that
        // fallback.
        shadowOf(activity.packageManager).addResolveInfoForIntent(details, ResolveInfo())
        assertEquals("true", ask(notifications, "openSettings"))
        assertEquals(details.dataString, started().dataString)
    }

    @Test
    fun deviceAnswersAndroidIdAndCappedModel() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", ask("alshula/device", "androidId"))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, " ")
        // A blank id answers null, which Reply prints as the text null.
        assertEquals("null", ask("alshula/device", "androidId"))
        ShadowBuild.setManufacturer("M".repeat(50))
        ShadowBuild.setModel("X".repeat(50))
        // The 50-letter manufacturer stays whole and the model is cut to 29 letters: 50 + 1 space
        // + 29 = 80 characters.
        assertEquals("M".repeat(50) + " " + "X".repeat(29), ask("alshula/device", "model"))
    }

    @Test
    fun ringerModeAnswersEachMode() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        // RINGER_MODE_NORMAL is checked in the first test, where it answers normal.
        for ((mode, name) in listOf(AudioManager.RINGER_MODE_VIBRATE to "vibrate", AudioManager.RINGER_MODE_SILENT to "silent")) {
            audio.ringerMode = mode
            assertEquals(name, ask("alshula/sound", "ringerMode"))
        }
    }

    @Test
    fun recoveryKeepsTheSnapshotAcrossActivities() {
        assertEquals("true", ask("alshula/recovery", "save", """{"order":7}"""))
        // A second activity from startApp loads what the first one saved, so the snapshot outlives
        // the activity.
        assertEquals("""{"order":7}""", startApp().call("alshula/recovery", "load").text)
        // A non-string snapshot answers false and leaves the saved one untouched.
        assertEquals("false", ask("alshula/recovery", "save", 7))
        assertEquals("""{"order":7}""", ask("alshula/recovery", "load"))
        assertEquals("true", ask("alshula/recovery", "clear"))
        assertEquals("null", ask("alshula/recovery", "load"))
    }

    @Test
    fun launcherIconSwitchesTheEnabledAlias() {
        fun state(alias: String) = activity.packageManager
            .getComponentEnabledSetting(ComponentName(activity, "${activity.packageName}.$alias"))
        assertEquals("true", ask("alshula/launcher_icon", "set", "AltIcon"))
        // An unknown name answers false and leaves AltIcon enabled.
        assertEquals("false", ask("alshula/launcher_icon", "set", "Nope"))
        assertEquals("AltIcon", ask("alshula/launcher_icon", "current"))
        // After set, both aliases hold explicit states rather than
        // COMPONENT_ENABLED_STATE_DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("AltIcon"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("DefaultIcon"))
    }
}

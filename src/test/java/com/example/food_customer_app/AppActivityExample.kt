package com.example.food_customer_app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the Dart side against AppActivity. Each `;`-separated step of -Dcalls is
 * `channel method [argument]`, or `answer granted|denied` for the pending permission prompt.
 */
@RunWith(RobolectricTestRunner::class)
class AppActivityExample {

    @Test
    fun run() {
        val activity = startApp()
        // A missing property gives no steps, so only start-up runs. Blank steps from stray
        // separators are skipped.
        for (step in System.getProperty("calls").orEmpty().split(';').map { it.trim() }) {
            if (step.isEmpty()) continue
            // The limit of 3 keeps any spaces inside the argument, which is always passed on as a
            // string.
            val words = step.split(Regex("\\s+"), 3)
            when (words[0]) {
                "answer" -> activity.answerPermission(words.getOrNull(1) == "granted")
                else -> activity.call(words[0], words.getOrNull(1).orEmpty(), words.getOrNull(2)) {
                    // Runs whenever the answer comes, which for a permission request may be during
                    // a later answer step.
                    println("$step -> $it")
                }.text ?: println("$step -> pending")
            }
            // Drains every activity this step started, so each is printed once, under the step
            // that started it.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  started ${it.toUri(0)}") }
        }
    }
}

/** The Dart side's end of one call: `text` is null until the answer comes. */
class Reply(private val then: (String) -> Unit) : MethodChannel.Result {
    var text: String? = null

    private fun answer(text: String) {
        this.text = text
        then(text)
    }

    /**
     * The value goes through a string template, so null reads "null" and the tests compare against
     * that text.
     */
    override fun success(value: Any?) = answer("$value")

    override fun error(code: String, message: String?, details: Any?) = answer("error $code: $message")

    override fun notImplemented() = answer("not implemented")
}

/** AppActivity created as the Flutter host creates it; its configureFlutterEngine registers the channels. */
fun startApp(): AppActivity = Robolectric.buildActivity(AppActivity::class.java).setup().get()

fun AppActivity.call(channel: String, method: String, argument: Any? = null, then: (String) -> Unit = {}) =
    Reply(then).also { engine.dartExecutor.binaryMessenger.send(channel, method, argument, it) }

/** Answers the pending permission prompt as the user would, through the prompt's activity result. */
fun AppActivity.answerPermission(granted: Boolean, results: IntArray? = null) {
    val permissions = shadowOf(this).lastRequestedPermission.requestedPermissions
    // Granted before the result is delivered, so a check made while handling it already sees the
    // grant.
    if (granted) shadowOf(application).grantPermissions(*permissions)
    val state = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(this).receiveResult(
        packageManager.buildRequestPermissionsIntent(permissions),
        Activity.RESULT_OK,
        Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results ?: IntArray(permissions.size) { state }),
    )
}

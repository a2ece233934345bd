/*
 * Reports and switches which of two activity-aliases is the launcher entry. "current" answers the
 * first alias in ICONS that counts as enabled, and "set" enables the named alias and disables
 * every other one. component turns each alias name into a ComponentName under the app's package,
 * so the names must match aliases declared under those names.
 */
package handlers

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Switches the launcher icon by enabling one activity-alias of AppActivity and disabling the other. */
class LauncherIconHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val DEFAULT_ICON = "DefaultIcon"
        private const val ALT_ICON = "AltIcon"
        /**
         * current answers the first match in this order: DefaultIcon when both count as enabled,
         * or null when neither does.
         */
        private val ICONS = listOf(DEFAULT_ICON, ALT_ICON)
    }

    private val packageManager = context.packageManager

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "current" -> result.success(ICONS.firstOrNull { isEnabled(it) })
            "set" -> {
                val icon = call.arguments as? String
                // A missing or non-string argument casts to null, which is not in ICONS, so the
                // call answers false and changes nothing.
                if (icon !in ICONS) {
                    result.success(false)
                    return
                }
                // Settings change in ICONS order, so set AltIcon first disables DefaultIcon and
                // then enables AltIcon.
                for (alias in ICONS) {
                    packageManager.setComponentEnabledSetting(
                        component(alias),
                        if (alias == icon) {
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        } else {
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        },
                        PackageManager.DONT_KILL_APP,
                    )
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun component(alias: String) = ComponentName(context, "${context.packageName}.$alias")

    private fun isEnabled(alias: String): Boolean =
        when (packageManager.getComponentEnabledSetting(component(alias))) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            // An alias never switched counts as the manifest says.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> packageManager
                .getActivityInfo(component(alias), PackageManager.MATCH_DISABLED_COMPONENTS)
                .enabled
            else -> false
        }
}

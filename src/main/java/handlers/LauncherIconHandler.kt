package handlers

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import p2.MethodCall
import p2.h_2

/** Switches the launcher icon by enabling one activity-alias of AppActivity and disabling the other. */
class LauncherIconHandler(private val context: Context) : h_2.Handler {

    companion object {
        private const val DEFAULT_ICON = "DefaultIcon"
        private const val ALT_ICON = "AltIcon"
        private val ICONS = listOf(DEFAULT_ICON, ALT_ICON)
    }

    private val packageManager = context.packageManager

    override fun onMethodCall(call: MethodCall, result: h_2.d_2) {
        when (call.a) {
            "current" -> result.a(ICONS.firstOrNull { isEnabled(it) })
            "set" -> {
                val icon = call.b as? String
                if (icon !in ICONS) {
                    result.a(false)
                    return
                }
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
                result.a(true)
            }
            else -> result.c()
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

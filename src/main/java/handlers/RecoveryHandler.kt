package handlers

import android.content.Context
import p2.MethodCall
import p2.h_2

/** Keeps one recovery snapshot from the Dart side, such as an unfinished order, across process death. */
class RecoveryHandler(context: Context) : h_2.Handler {

    companion object {
        private const val PREFERENCES = "recovery"
        private const val SNAPSHOT_KEY = "snapshot"
    }

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun onMethodCall(call: MethodCall, result: h_2.d_2) {
        when (call.a) {
            // commit, not apply: the snapshot is on disk before the Dart side is told it is kept.
            "save" -> result.a(
                (call.b as? String)?.let {
                    preferences.edit().putString(SNAPSHOT_KEY, it).commit()
                } ?: false,
            )
            "load" -> result.a(preferences.getString(SNAPSHOT_KEY, null))
            "clear" -> result.a(preferences.edit().remove(SNAPSHOT_KEY).commit())
            else -> result.c()
        }
    }
}

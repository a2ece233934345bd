package handlers

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Keeps one recovery snapshot from the Dart side, such as an unfinished order, across process death. */
class RecoveryHandler(context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val PREFERENCES = "recovery"
        private const val SNAPSHOT_KEY = "snapshot"
    }

    /**
     * The snapshot lives in this file, not in the activity, so any later activity reads it back.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // commit, not apply: the snapshot is on disk before the Dart side is told it is kept.
            "save" -> result.success(
                (call.arguments as? String)?.let {
                    // A single key, so each save replaces the last snapshot. A non-string argument
                    // answers false and leaves the kept one as it was.
                    preferences.edit().putString(SNAPSHOT_KEY, it).commit()
                } ?: false,
            )
            "load" -> result.success(preferences.getString(SNAPSHOT_KEY, null))
            "clear" -> result.success(preferences.edit().remove(SNAPSHOT_KEY).commit())
            else -> result.notImplemented()
        }
    }
}

/*
 * Wraps an Android SharedPreferences so that each read runs on one private single-thread executor
 * while the caller blocks on the result. Opening the preferences file also happens on a
 * short-lived executor thread. A read that fails or is interrupted returns the given default,
 * false or an empty map instead of throwing. Writes skip the executor: edit hands out an
 * AsyncEditor that forwards every change to the platform editor and turns commit into apply.
 * Listener calls go straight to the wrapped preferences, and instances come only from newInstance
 * because the constructor is private.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal class AsyncSharedPreferences private constructor(private val sharedPreferences: SharedPreferences) : SharedPreferences {
    /**
     * With a single thread, reads run one at a time in the order they were submitted. This class
     * never shuts the executor down, so it lasts as long as the wrapper.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    override fun contains(key: String): Boolean {
        return try {
            // get blocks the caller until the executor has run the lookup, so the call still
            // behaves synchronously for the caller.
            executor.submit(Callable { sharedPreferences.contains(key) }).get()
        } catch (e: Exception) {
            // Any exception, including interruption or a failure inside the task, reports the key
            // as absent.
            false
        }
    }

    override fun edit(): SharedPreferences.Editor {
        // Editing does not go through the executor. Each call wraps a fresh platform editor.
        return AsyncEditor(sharedPreferences.edit())
    }

    override fun getAll(): Map<String, *> {
        return try {
            executor.submit(Callable { sharedPreferences.getAll() }).get()
        } catch (e: Exception) {
            // On failure an empty map comes back, and callers can't tell it apart from empty
            // preferences.
            mapOf<String, Any>()
        }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return try {
            executor.submit(Callable { sharedPreferences.getBoolean(key, defValue) }).get()
        } catch (e: Exception) {
            defValue
        }
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return try {
            executor.submit(Callable { sharedPreferences.getFloat(key, defValue) }).get()
        } catch (e: Exception) {
            defValue
        }
    }

    override fun getInt(key: String, defValue: Int): Int {
        return try {
            executor.submit(Callable { sharedPreferences.getInt(key, defValue) }).get()
        } catch (e: Exception) {
            defValue
        }
    }

    override fun getLong(key: String, defValue: Long): Long {
        return try {
            executor.submit(Callable { sharedPreferences.getLong(key, defValue) }).get()
        } catch (e: Exception) {
            defValue
        }
    }

    override fun getString(key: String, defValue: String?): String? {
        return try {
            executor.submit(Callable { sharedPreferences.getString(key, defValue) }).get()
        } catch (e: Exception) {
            defValue
        }
    }

    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? {
        return try {
            executor.submit(Callable { sharedPreferences.getStringSet(key, defValues) }).get()
        } catch (e: Exception) {
            // On failure the caller's own defValues reference is returned, and it may be null.
            defValues
        }
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Registration is not routed through the executor, so callbacks come from the wrapped
        // instance directly.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Each mutator forwards to the platform editor and returns this wrapper, so chained calls stay
     * on the wrapper and end in its apply or commit.
     */
    internal class AsyncEditor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {

        override fun apply() {
            editor.apply()
        }

        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }

        override fun commit(): Boolean {
            // This delegates to apply, which does not wait for the disk write. The true result
            // therefore only says that the write was queued.
            apply()
            return true
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            editor.putBoolean(key, value)
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            editor.putFloat(key, value)
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            editor.putInt(key, value)
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            editor.putLong(key, value)
            return this
        }

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            editor.putString(key, value)
            return this
        }

        override fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor {
            editor.putStringSet(key, values)
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            editor.remove(key)
            return this
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            context: Context,
            name: String
        ): AsyncSharedPreferences {
            // A separate executor exists only to open the file. The finally block shuts it down
            // whether opening succeeds or throws, so its thread doesn't outlive the call.
            val openExecutor = Executors.newSingleThreadScheduledExecutor()
            try {
                return openExecutor.submit(
                    Callable {
                        return@Callable AsyncSharedPreferences(
                            context.getSharedPreferences(
                                name,
                                Context.MODE_PRIVATE
                            )
                        )
                    }
                ).get()
            } catch (e: Exception) {
                // Failures, interruption included, are rethrown unchecked with the cause kept, so
                // no instance is returned.
                throw RuntimeException(e)
            } finally {
                openExecutor.shutdown()
            }
        }
    }
}

/*
 * Passes Parcelable events between components through broadcasts. post sends the object as an
 * extra to two receiver classes. handleEvent takes a received intent, reads the object back out
 * and hands it to every registered listener. The listener list is guarded by its own monitor, and
 * register returns a subscription whose cancel removes that same listener.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventBus(private val context: Context) {
    companion object {
        const val EXTRA_OBJECT: String = "extra:object"
    }

    private val listeners: MutableList<BusListener> = ArrayList()

    private fun action(context: Context): String {
        // The package name is joined directly to the suffix, with no separator between them.
        return String.format("%sunified.sdk.events.actions", context.packageName)
    }

    /**
     * API 33 and later use the typed overload and older versions the deprecated one; the cast to T
     * is unchecked.
     */
    private fun <T : Parcelable> parcelable(intent: Intent?, extraObjectKey: String): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(extraObjectKey, Parcelable::class.java) as T?
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra(extraObjectKey)
        }
    }

    private fun <T> sendToReceiver(parcelable: Parcelable, clazz: Class<T>) {
        val intent = Intent(context, clazz).apply {
            putExtra(EXTRA_OBJECT, parcelable)
            // The intent names both an explicit receiver class and this action.
            action = action(context)
        }
        context.sendBroadcast(intent)
    }

    suspend fun handleEvent(intent: Intent) {
        withContext(Dispatchers.IO) {
            // Any failure while reading the extra or inside a listener is swallowed, and the
            // result is discarded.
            runCatching {
                val parcelable = parcelable<Parcelable>(intent, EXTRA_OBJECT)
                if (parcelable != null) {
                    notifyListeners(parcelable)
                }
            }
        }
    }

    interface BusSubscription {
        fun cancel()
    }

    fun notifyListeners(obj: Parcelable) {
        synchronized(listeners) {
            // Listeners run on a copy while the lock is held; the lock is re-entrant, so a
            // callback that registers or unregisters on the same thread does not break the loop.
            for (listener in listeners.toList()) {
                listener.onReceiveEvent(obj)
            }
        }
    }

    fun post(obj: Parcelable) {
        sendToReceiver(obj, EventsBroadcast::class.java)
        sendToReceiver(obj, EventsBroadcastVpn::class.java)
    }

    fun register(busListener: BusListener): BusSubscription {
        synchronized(listeners) {
            // Duplicates are allowed: a listener added twice is notified twice, and each remove
            // drops only one copy.
            listeners.add(busListener)
        }
        return object : BusSubscription {
            override fun cancel() {
                unregister(busListener)
            }
        }
    }

    fun unregister(busListener: BusListener) {
        synchronized(listeners) {
            listeners.remove(busListener)
        }
    }
}

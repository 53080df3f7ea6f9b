/*
 * Builds an SdkTrackerDelegate from an optional ClassSpec. It first tries ClassInflator, and if
 * that throws, it calls the class's Context constructor reflectively with the stored context. Any
 * failure is logged and returned as null, so callers only need a null check.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.toolkit.clz.ClassInflator
import com.anchorfree.toolkit.clz.ClassSpec

class TelemetryDelegateFactory(
    private val context: Context,
) {

    companion object {
        private val LOGGER = Logger.create("Telemetry")
    }

    /**
     * Returns null for a null spec, and also for any Throwable thrown by either creation path.
     */
    fun createDelegate(spec: ClassSpec<out SdkTrackerDelegate>?): SdkTrackerDelegate? {
        return try {
            if (spec != null) {
                try {
                    LOGGER.verbose("Created tracker delegate")
                    ClassInflator.getInstance().inflateClass(spec)
                } catch (inflateError: Throwable) {
                    // Fall back to constructing the delegate reflectively through its Context constructor
                    val delegateClass = Class.forName(spec.type)
                    // The class is checked before the cast so a wrong type fails with a clear
                    // message instead of a later ClassCastException. The outer catch then logs it
                    // and returns null.
                    if (!SdkTrackerDelegate::class.java.isAssignableFrom(delegateClass)) {
                        throw IllegalArgumentException("Class ${spec.type} does not implement SdkTrackerDelegate")
                    }
                    @Suppress("UNCHECKED_CAST")
                    val constructor = (delegateClass as Class<out SdkTrackerDelegate>).getConstructor(Context::class.java)
                    LOGGER.verbose("Created tracker delegate")
                    constructor.newInstance(context)
                }
            } else {
                LOGGER.verbose("Set tracker delegate to null")
                null
            }
        } catch (error: Throwable) {
            LOGGER.error(error, "Failed to create delegate")
            null
        }
    }
}

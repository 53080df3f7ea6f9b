/*
 * Holds the SDK's shared infrastructure: a locator for singletons and factories, the init
 * provider, executors, logging, key-value storage and small service interfaces. DepsLocator keeps
 * one process-wide map of singletons by class and one of factories, and provide prefers a
 * registered singleton before falling back to a factory. Every Logger writes through one static
 * delegate, which is HydraLogDelegate until setLogDelegate installs another. KeyValueStorageImpl
 * backs KeyValueStorage with a private SharedPreferences file, which DeviceIdStorage and others
 * read through.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.anchorfree.toolkit.clz.ClassSpec
import com.google.gson.annotations.SerializedName
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.OkHttpClient

/** Process-wide registry of the SDK's objects: singletons by type, and factories for per-client objects. */
class DepsLocator private constructor() {
    fun interface Factory<T> { fun create(args: Map<String, Any>): T }

    private val singletons = ConcurrentHashMap<Class<*>, Any>()
    private val factories = ConcurrentHashMap<Class<*>, Factory<*>>()

    /**
     * Replaces any singleton already registered for the class.
     */
    fun <T : Any> registerSingleton(clazz: Class<T>, value: T) { singletons[clazz] = value }

    /**
     * Registers value, or fallback when value is null, and returns whichever was registered.
     */
    fun <T : Any> registerSingletonOr(clazz: Class<T>, value: T?, fallback: T): T = (value ?: fallback).also { registerSingleton(clazz, it) }

    fun <T> registerFactory(clazz: Class<T>, factory: Factory<out T>) { factories[clazz] = factory }

    /**
     * Returns null when no singleton is registered; factories are not consulted here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> optional(clazz: Class<T>): T? = singletons[clazz] as T?

    fun <T> provide(clazz: Class<T>): T = optional(clazz) ?: provide(clazz, emptyMap())

    /**
     * Always calls the factory, so each call may build a new object. Throws IllegalStateException
     * when no factory is registered for the class.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> provide(clazz: Class<T>, args: Map<String, Any>): T =
        (factories[clazz] ?: throw IllegalStateException("No dependency for ${clazz.name}")).create(args) as T

    companion object {
        private val INSTANCE = DepsLocator()

        @JvmStatic
        fun instance() = INSTANCE
    }
}

/** Initialises the SDK when the app process starts (declared as a provider in the manifest). */
class SdkInitProvider : android.content.ContentProvider() {
    /**
     * A ContentProvider's onCreate runs in the main process before Application.onCreate, so the
     * SDK is initialised before app code runs. Returning true reports that the provider loaded.
     */
    override fun onCreate(): Boolean {
        UnifiedSdk.init(context!!)
        return true
    }

    /**
     * All data calls are no-ops: queries and inserts return null, and delete and update report 0
     * rows.
     */
    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun getType(uri: android.net.Uri): String? = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Volatile so a value set on one thread is visible to all others.
         */
        @JvmField
        @Volatile
        var global: UnifiedSdkGlobal? = null
    }
}

/**
 * Concurrent maps, so entries can be added while another thread iterates them, as resetAction
 * does.
 */
class CarrierDepsHolder {
    val vpns: MutableMap<String, CarrierVpn> = ConcurrentHashMap()
    val backends: MutableMap<String, CarrierBackend> = ConcurrentHashMap()
    val configs: MutableMap<String, Config> = ConcurrentHashMap()
}

/**
 * Each dependency is named by an optional ClassSpec that defaults to null.
 */
class DepsData(
    @SerializedName("key_value_storage") val keyValueStorageClassSpec: ClassSpec<KeyValueStorage>? = null,
    @SerializedName("logger") val loggerClassSpec: ClassSpec<UnifiedLogDelegate>? = null,
    @SerializedName("notification_delegate") val notificationDelegate: ClassSpec<NotificationDelegate>? = null,
    @SerializedName("okhttp_configurer") val okHttpConfigurer: ClassSpec<HttpClientConfigurer>? = null,
    @SerializedName("rotator_factory") val rotatorFactoryClassSpec: ClassSpec<UrlRotatorFactory>? = null
)

/** Executor whose target can be swapped later (the callback mode). */
class ProxyExecutor(@Volatile private var executor: Executor) : Executor {
    /**
     * Later execute calls go to the new executor. Tasks already handed to the old one stay there.
     */
    fun setExecutor(executor: Executor) { this.executor = executor }
    override fun execute(command: Runnable) = executor.execute(command)
    /**
     * The cast selects the kotlinx extension on Executor. The resulting dispatcher calls execute
     * on this proxy, so it follows later setExecutor changes.
     */
    fun asCoroutineDispatcher() = (this as Executor).asCoroutineDispatcher()
}

class DirectExecutor : Executor {
    /**
     * Runs the task on the calling thread before returning.
     */
    override fun execute(command: Runnable) = command.run()
}

fun MutableMap<String, String>.putNotNull(key: String, value: String?) {
    if (value != null) put(key, value)
}

interface UnifiedLogDelegate {
    fun setLogLevel(level: Int)
    fun log(level: Int, tag: String, message: String, t: Throwable?)
}

/** Writes to the Android log at or above the set level. */
class HydraLogDelegate() : UnifiedLogDelegate {
    constructor(gson: com.google.gson.Gson, storage: KeyValueStorage) : this()
    @Volatile private var level = Log.VERBOSE
    override fun setLogLevel(level: Int) { this.level = level }
    override fun log(level: Int, tag: String, message: String, t: Throwable?) {
        // Android priorities rise with severity, so level >= this.level keeps only messages at or
        // above the set level. Example: set to WARN (5), a DEBUG (3) message is dropped and an
        // ERROR (6) one is printed. A throwable's stack trace is appended after a newline.
        if (level >= this.level) Log.println(level, tag, if (t == null) message else message + "\n" + Log.getStackTraceString(t))
    }
}

/** Keeps a failing external log delegate from breaking the caller. */
class SafeExternalLogDelegate(private val delegate: UnifiedLogDelegate) : UnifiedLogDelegate {
    /**
     * Exceptions from the wrapped delegate are caught and discarded.
     */
    override fun setLogLevel(level: Int) { runCatching { delegate.setLogLevel(level) } }
    override fun log(level: Int, tag: String, message: String, t: Throwable?) { runCatching { delegate.log(level, tag, message, t) } }
}

class Logger private constructor(private val tag: String) {
    fun verbose(format: String, vararg args: Any?) = log(Log.VERBOSE, null, format, args)
    fun verbose(t: Throwable, format: String = "", vararg args: Any?) = log(Log.VERBOSE, t, format, args)
    fun debug(format: String, vararg args: Any?) = log(Log.DEBUG, null, format, args)
    fun info(format: String, vararg args: Any?) = log(Log.INFO, null, format, args)
    fun warning(format: String, vararg args: Any?) = log(Log.WARN, null, format, args)
    fun warning(t: Throwable, format: String = "", vararg args: Any?) = log(Log.WARN, t, format, args)
    fun error(format: String, vararg args: Any?) = log(Log.ERROR, null, format, args)
    fun error(t: Throwable, format: String = "", vararg args: Any?) = log(Log.ERROR, t, format, args)

    private fun log(level: Int, t: Throwable?, format: String, args: Array<out Any?>) {
        // With no args the format is used as is, so a message containing % is printed literally.
        // If formatting throws, the raw format is logged instead. Example: debug("%d", "x") logs
        // "%d".
        val message = if (args.isEmpty()) format else runCatching { String.format(format, *args) }.getOrDefault(format)
        (delegate ?: DEFAULT).log(level, tag, message, t)
    }

    companion object {
        /**
         * Used until setLogDelegate installs another. The delegate is static, so a change applies
         * to every Logger at once.
         */
        private val DEFAULT = HydraLogDelegate()
        @Volatile private var delegate: UnifiedLogDelegate? = null

        @JvmStatic
        fun create(tag: String?) = Logger(tag ?: "SDK")

        @JvmStatic
        fun setLogDelegate(delegate: UnifiedLogDelegate) { this.delegate = delegate }
    }

}

fun interface ObservableListener { fun onChange(value: String) }
fun interface ObservableSubscription { fun cancel() }
fun interface BusListener { fun onReceiveEvent(event: Any) }

interface KeyValueStorage {
    interface Editor {
        fun putString(key: String, value: String): Editor
        fun putLong(key: String, value: Long): Editor
        fun remove(key: String): Editor
        fun apply()
    }

    fun getString(key: String, defValue: String): String
    fun getLong(key: String, defValue: Long): Long
    fun edit(): Editor
    fun keysForPrefix(prefix: String): List<String>
    fun observeChanges(keys: List<String>, listener: ObservableListener): ObservableSubscription
}

/** KeyValueStorage over the SDK's SharedPreferences file. */
class KeyValueStorageImpl(context: Context) : KeyValueStorage {
    private val prefs: SharedPreferences = context.getSharedPreferences("unified.vpn.sdk.prefs", Context.MODE_PRIVATE)
    // SharedPreferences keeps its listeners weakly: hold them while subscribed
    private val listeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    override fun getString(key: String, defValue: String) = prefs.getString(key, defValue) ?: defValue
    override fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)
    /**
     * Reads every stored entry on each call and keeps the keys that start with prefix.
     */
    override fun keysForPrefix(prefix: String) = prefs.all.keys.filter { it.startsWith(prefix) }

    /**
     * Each edit() wraps a fresh SharedPreferences editor, and nothing is written until apply().
     * SharedPreferences.apply updates memory at once and writes to disk in the background.
     */
    override fun edit(): KeyValueStorage.Editor = object : KeyValueStorage.Editor {
        private val editor = prefs.edit()
        override fun putString(key: String, value: String) = apply { editor.putString(key, value) }
        override fun putLong(key: String, value: Long) = apply { editor.putLong(key, value) }
        override fun remove(key: String) = apply { editor.remove(key) }
        override fun apply() = editor.apply()
    }

    override fun observeChanges(keys: List<String>, listener: ObservableListener): ObservableSubscription {
        // SharedPreferences notifies this listener for every changed key in the file. It passes on
        // only keys in the list, with their current string value, or "" when the value is absent
        // or removed.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in keys) listener.onChange(getString(key!!, ""))
        }
        // Added to the set before registering, so the listener stays reachable from the moment it
        // is registered.
        synchronized(listeners) { listeners.add(l) }
        prefs.registerOnSharedPreferenceChangeListener(l)
        // Cancelling unregisters the listener and drops the strong reference. A second cancel
        // finds nothing to remove and changes nothing.
        return ObservableSubscription {
            prefs.unregisterOnSharedPreferenceChangeListener(l)
            synchronized(listeners) { listeners.remove(l) }
        }
    }
}

interface TokenRepository {
    val accessToken: String
    val isValid: Boolean
    fun listen(listener: ObservableListener): ObservableSubscription
    fun reset()
    fun store(token: String)
}

interface IDeviceIdStorage {
    fun get(): String
    fun save(id: String)
}

class DeviceIdStorage(private val storage: KeyValueStorage) : IDeviceIdStorage {
    /**
     * Returns "" when no id has been saved.
     */
    override fun get() = storage.getString(KEY, "")
    /**
     * Overwrites any previously saved id.
     */
    override fun save(id: String) = storage.edit().putString(KEY, id).apply()

    private companion object { const val KEY = "com.anchorfree.hydrasdk.DEVICE_ID" }
}

fun interface HttpClientConfigurer {
    fun configure(builder: OkHttpClient.Builder)

    companion object {
        @JvmField
        val EMPTY = HttpClientConfigurer { }
    }
}

interface VpnRouter {
    fun bypassSocket(socket: java.net.Socket): Boolean
    fun bypassSocket(socket: java.net.DatagramSocket): Boolean
    /**
     * File descriptors are reported as bypassed without any action taken.
     */
    fun bypassSocket(fd: android.os.ParcelFileDescriptor): Boolean = true

    companion object {
        @JvmField
        val EMPTY: VpnRouter = object : VpnRouter {
            override fun bypassSocket(socket: java.net.Socket) = true
            override fun bypassSocket(socket: java.net.DatagramSocket) = true
        }
    }
}

fun interface DnsServerSource { fun provide(): List<java.net.InetAddress> }
class StaticDnsServerSource(private val servers: List<java.net.InetAddress>) : DnsServerSource {
    /**
     * Returns the list given at construction on every call.
     */
    override fun provide() = servers
}

interface JsonParser {
    fun <T> deserialize(json: String, clazz: Class<T>): T
    fun <T> serialize(value: T): String
}

interface ApiCallback<T> {
    fun success(response: T)
    fun failure(error: VpnException)
}

interface GenericHttpResponse { val httpCode: Int }

/**
 * Two body kinds: form fields, whose values may be null, or a raw JSON string. create picks the
 * kind by argument type.
 */
sealed class SdkRequestBody {
    class FormBody(val fields: Map<String, String?>) : SdkRequestBody()
    class JsonBody(val data: String) : SdkRequestBody()

    companion object {
        @JvmStatic
        fun create(fields: Map<String, String?>): SdkRequestBody = FormBody(fields)

        @JvmStatic
        fun create(data: String): SdkRequestBody = JsonBody(data)
    }
}

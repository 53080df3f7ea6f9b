package com.obdelix.lionvpn

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obdelix.lionvpn.data.preferences.AppPreferences
import com.obdelix.lionvpn.data.preferences.AppSettings
import com.obdelix.lionvpn.vpn.PausedSessionStore
import com.obdelix.lionvpn.vpn.ServiceManager
import com.obdelix.lionvpn.vpn.UserDisconnectTracker
import com.obdelix.lionvpn.vpn.VpnPresence
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import unnamed.AppLockGate
import unnamed.AppOpenAdManager
import unnamed.AppStrings
import unnamed.AppTitle
import unnamed.ConsentManager
import unnamed.DeepLinkRouter
import unnamed.InterstitialAdManager
import unnamed.LionVpnTheme
import unnamed.LocalAppStrings
import unnamed.MainApp
import unnamed.ThemePreference
import unnamed.UnlockViewModel
import unnamed.VpnViewModel
import unnamed.jc

/**
 * Main activity hosting the entire single-Activity Compose UI.
 */
class MainActivity : jc() {

    /**
     * Set while the notification permission prompt is pending, so the
     * local-network prompt is only shown after its result arrives.
     */
    private var notificationPermissionPending: Boolean = false

    /** Language tag read in [attachBaseContext] and applied in [applyOverrideConfiguration]. */
    private var appLanguageTag: String = "en"

    /**
     * ViewModel for the VPN data layer, Activity-scoped via [viewModels].
     */
    private val viewModel: VpnViewModel by viewModels()

    /**
     * ViewModel notified after the app lock has been unlocked.
     */
    private val unlockViewModel: UnlockViewModel by viewModels()

    // Launchers are registered in property initializers so they exist before
    // the Activity is started.
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // RESULT_OK only when the user accepts the VPN consent dialog.
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // RESULT_OK means the user accepted the system VPN consent, so the parked connect
                // proceeds.
                viewModel.completePrepareAndConnect()
            } else {
                // On decline, the parked server is cleared so that no later connect uses it.
                viewModel.setPendingConnectAfterPermission(null)
            }
        }

    // Android 13+ runtime notification permission. Once its result arrives,
    // the local-network permission is requested if it was held back.
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            if (notificationPermissionPending) {
                // Cleared before requesting, so a second notification result cannot request the
                // local-network permission again.
                notificationPermissionPending = false
                runCatching {
                    requestLocalNetworkPermissionIfNeeded()
                }
            }
        }

    // ACCESS_LOCAL_NETWORK runtime permission (API 37+). The result is not
    // acted upon.
    private val localNetworkPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the splash screen before super.onCreate(); if that fails,
        // fall back to setting the app theme directly.
        if (runCatching { installSplashScreen() }.isFailure) {
            runCatching { setTheme(R.style.Theme_LionVPN_Navy) }
        }

        super.onCreate(savedInstanceState)

        // Interstitial triggers from the ViewModel are collected only while the
        // activity is at least STARTED.
        lifecycleScope.launch {
            // Collection stops when the activity falls below STARTED and restarts on the next
            // start, so ads are only triggered while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.interstitialTriggers.collect { trigger ->
                    Log.i("InterstitialAdManager", "MainActivity collector received trigger=$trigger")
                    InterstitialAdManager.onTrigger(this@MainActivity, trigger)
                }
            }
        }

        // Ad consent and ad preloads run once the decor view exists. Each step
        // is wrapped so a failure is logged instead of crashing the launch.
        try {
            // The post defers consent and preloads until after onCreate returns, so they do not
            // block the first frame.
            window.decorView.post {
                try {
                    // These preloads run only from the consent callback, after gathering has
                    // finished.
                    ConsentManager.gatherConsent(this@MainActivity) {
                        runCatching {
                            InterstitialAdManager.preload(applicationContext)
                            AppOpenAdManager.preload(applicationContext)
                        }
                    }
                    // This runs as soon as gatherConsent returns, without waiting for its
                    // callback.
                    runCatching {
                        InterstitialAdManager.preload(applicationContext)
                    }
                } catch (e: Throwable) {
                    Log.w("MainActivity", "decorView.post body threw (UMP/AdMob ROM bug?) — degraded", e)
                }
            }
        } catch (e: Throwable) {
            Log.w("MainActivity", "decorView.post itself threw (decor not ready?) — skipping consent + preloads", e)
        }

        // Paint the window background in the user's theme before Compose draws
        // its first frame.
        val themePref = try {
            AppPreferences.get(this).readThemeModeSync()
        } catch (e: Throwable) {
            ThemePreference.SYSTEM
        }
        // The same two colors as the light and dark themes. SYSTEM follows the night-mode bit of
        // the current configuration.
        val backgroundColor = when (themePref) {
            ThemePreference.LIGHT -> 0xFFF8FAFC.toInt()
            ThemePreference.DARK -> 0xFF0A0E14.toInt()
            ThemePreference.SYSTEM -> {
                val isDark =
                    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                        Configuration.UI_MODE_NIGHT_YES
                if (isDark) 0xFF0A0E14.toInt() else 0xFFF8FAFC.toInt()
            }
        }
        try {
            // The background is only cosmetic, so a failure here is ignored.
            window.setBackgroundDrawable(ColorDrawable(backgroundColor))
        } catch (e: Throwable) {
        }

        // Hold back the local-network prompt while the notification prompt is
        // still to be answered.
        notificationPermissionPending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        try {
            requestNotificationPermissionIfNeeded()
        } catch (e: Throwable) {
            // The launch threw, so no result callback will clear the flag. Reset it here so the
            // local-network prompt below is still requested.
            notificationPermissionPending = false
            Log.w(
                "MainActivity",
                "requestNotificationPermissionIfNeeded threw (OEM ROM quirk?) — proceeding",
                e,
            )
        }
        try {
            if (!notificationPermissionPending) requestLocalNetworkPermissionIfNeeded()
        } catch (e: Throwable) {
            Log.w("MainActivity", "requestLocalNetworkPermissionIfNeeded threw — proceeding", e)
        }

        try {
            handleDeepLinkIntent(intent)
        } catch (e: Throwable) {
            Log.w("MainActivity", "handleDeepLinkIntent threw (malformed extras?) — proceeding to Home", e)
        }

        // The flow is obtained once, outside setContent, so recompositions keep collecting the
        // same instance.
        val settings = AppPreferences.get(this).settings
        try {
            setContent {
                RootContent(settingsFlow = settings)
            }
        } catch (e: Throwable) {
            Log.e("MainActivity", "setContent threw during decor inflation (OEM ROM quirk) — finishing activity", e)
            // Without content the activity would show an empty window, so it is closed instead.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Deep links and resume requests also arrive while the activity is already running.
        handleDeepLinkIntent(intent)
    }

    /**
     * Applies the theme (mode, accent and custom accent hex) around the app lock
     * gate. A blank custom hex is passed as `null`.
     */
    @Composable
    private fun ThemedContent(settings: AppSettings) {
        LionVpnTheme(
            settings.themeMode,
            settings.accentColor,
            settings.customAccentHex.takeIf(String::isNotBlank),
        ) {
            BiometricLockContent(settings = settings)
        }
    }

    @Composable
    private fun BiometricLockContent(settings: AppSettings) {
        AppLockGate(
            settings.biometricLock,
            settings.appLockTimeout,
            unlockViewModel::postUnlockNavigate,
        ) {
            MainScreenContent(settings = settings)
        }
    }

    @Composable
    private fun MainScreenContent(settings: AppSettings) {
        val onboardingCompleted = settings.onboardingCompleted
        // A null from prepareVpn means no consent dialog is needed, i.e. the VPN permission is
        // already held.
        val vpnPermissionGranted = remember(onboardingCompleted) {
            ServiceManager.prepareVpn(this@MainActivity) == null
        }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Seeded once from the first composition's value and not keyed, so a later recompute of
        // vpnPermissionGranted does not reach it. After that it changes only through the ON_RESUME
        // observer below.
        val vpnPermissionGrantedState = remember {
            mutableStateOf(vpnPermissionGranted)
        }
        // Re-check the VPN permission whenever the activity resumes.
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vpnPermissionGrantedState.value = ServiceManager.prepareVpn(this@MainActivity) == null
                }
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        // Launches from the VPN notification always auto-connect; other launches
        // do so only when our VPN is already running.
        val autoConnect =
            intent.getBooleanExtra("from_vpn_notification", false) ||
                try {
                    // A failing detection counts as "not running", so no auto-connect happens.
                    VpnPresence.detect(this@MainActivity) == VpnPresence.State.OUR_VPN_RUNNING
                } catch (_: Throwable) {
                    false
                }
        MainApp(
            viewModel,
            ::launchVpnPermission,
            ::requestNotificationPermissionIfNeeded,
            vpnPermissionGrantedState.value,
            unlockViewModel,
            autoConnectOnFirstEntry = autoConnect,
        )

        AppTitle("Cat VPN")

        // Full-screen dark overlay while the app-open ad manager reports it.
        val showOverlay = AppOpenAdManager.isShowing.collectAsStateWithLifecycle().value
        if (showOverlay) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = Color.Black.copy(alpha = 0.92f),
                    ),
            )
        }
    }

    /**
     * Collects the settings flow and provides the strings for the chosen app
     * language around the themed content.
     */
    @Composable
    private fun RootContent(settingsFlow: Flow<AppSettings>) {
        // AppSettings() defaults are shown until the flow's first emission. Those defaults include
        // the language and theme.
        val rawSettings = settingsFlow.collectAsStateWithLifecycle(AppSettings()).value
        // The strings are rebuilt only when the language changes, not on other settings changes.
        val strings = remember(rawSettings.appLanguage) {
            AppStrings.forLanguage(rawSettings.appLanguage)
        }
        CompositionLocalProvider(LocalAppStrings provides strings) {
            ThemedContent(settings = rawSettings)
        }
    }

    /**
     * Launches the Android system VPN permission dialog, or connects directly
     * when the permission is already granted. A failing launch is treated like
     * a declined dialog.
     */
    private fun launchVpnPermission() {
        val intent = ServiceManager.prepareVpn(this)
        // The permission is already granted, so no dialog is shown and the connect goes ahead at
        // once.
        if (intent == null) {
            viewModel.completePrepareAndConnect()
            return
        }
        try {
            vpnPermissionLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(
                "MainActivity",
                "VPN consent dialog activity missing on this OEM ROM — clearing parked server",
                e,
            )
            // Each launch failure clears the parked server, the same as a declined dialog.
            viewModel.setPendingConnectAfterPermission(null)
        } catch (e: SecurityException) {
            Log.w(
                "MainActivity",
                "VPN consent launch SecurityException (multi-user race?) — clearing parked server",
                e,
            )
            viewModel.setPendingConnectAfterPermission(null)
        } catch (e: RuntimeException) {
            Log.w(
                "MainActivity",
                "VPN consent launch RuntimeException — clearing parked server",
                e,
            )
            viewModel.setPendingConnectAfterPermission(null)
        }
    }

    /**
     * Requests POST_NOTIFICATIONS on API 33+ when it is not granted yet.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Requests ACCESS_LOCAL_NETWORK on API 37+ when it is not granted yet and
     * the bypass-LAN setting is on (or the settings cannot be read).
     */
    private fun requestLocalNetworkPermissionIfNeeded() {
        // API level 37 and the permission name are written as literals rather than named
        // constants.
        if (Build.VERSION.SDK_INT < 37 ||
            ContextCompat.checkSelfPermission(
                this,
                "android.permission.ACCESS_LOCAL_NETWORK",
            ) == PackageManager.PERMISSION_GRANTED
        ) return

        lifecycleScope.launch {
            val bypassLan = runCatching {
                AppPreferences.get(this@MainActivity).settings.first().bypassLan
            }.getOrDefault(true)
            if (bypassLan) {
                runCatching {
                    localNetworkPermissionLauncher.launch("android.permission.ACCESS_LOCAL_NETWORK")
                }
            }
        }
    }

    /**
     * Reads the intent extras for a reconnect action, a resume-from-pause
     * request and a `deep_link` route, and forwards each to [DeepLinkRouter].
     */
    private fun handleDeepLinkIntent(intent: Intent?) {
        val action = intent?.getStringExtra("vpn_action")
        if (action == "reconnect") {
            DeepLinkRouter.navigate("reconnect")
        }
        // Resume-from-pause: replay the captured protocol and server id.
        val resumeProtocol = intent?.getStringExtra("vpn_resume_protocol")
        // A missing extra or a null intent both give -1. Together with the next check, only a
        // positive id with a non-blank protocol resumes, so an id of 0 is ignored. For example,
        // protocol "x" with id 42 navigates to "resume:x:42".
        val resumeServerId = intent?.getLongExtra("vpn_resume_server_id", -1L) ?: -1L
        if (!resumeProtocol.isNullOrBlank() && resumeServerId > 0L) {
            // Mark the connect as user-initiated and drop the stored pause state
            // together with its notification.
            runCatching {
                UserDisconnectTracker.markUserConnect()
                PausedSessionStore.clearPausedNotification(this@MainActivity)
                PausedSessionStore.clear(this@MainActivity)
            }
            DeepLinkRouter.navigate("resume:$resumeProtocol:$resumeServerId")
        }
        // Navigation order within one intent is reconnect, then resume, then this route, so one
        // intent can navigate up to three times. A missing or whitespace-only extra ends here
        // without navigating.
        val deepLink = intent?.getStringExtra("deep_link")?.trim().orEmpty()
        if (deepLink.isEmpty()) return
        val route = when (deepLink) {
            "vpn://home" -> "home"
            "vpn://servers" -> "servers"
            "vpn://subscription" -> "subscription"
            "vpn://profile" -> "profile"
            "vpn://chat" -> "chat"
            else -> {
                Log.i(
                    "MainActivity",
                    "Unhandled deep_link: $deepLink",
                )
                // Unknown links are only logged; nothing navigates for them.
                return
            }
        }
        DeepLinkRouter.navigate(route)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Persisted in-app language; falls back to "en" when it cannot be read.
        if (newBase != null) {
            // Runs before applyOverrideConfiguration, which reads this field. Locale.setDefault
            // changes the default for the whole process, not only this activity.
            appLanguageTag = runCatching {
                AppPreferences.get(newBase).readAppLanguageSync()
            }.getOrDefault("en")
            Locale.setDefault(Locale.forLanguageTag(appLanguageTag))
        }
        super.attachBaseContext(newBase)
    }

    override fun applyOverrideConfiguration(newOverrideConfig: Configuration?) {
        // Apply the language read in attachBaseContext to the override configuration.
        if (newOverrideConfig != null) {
            // Both the single locale and the locale list are set, so lookups through either
            // resolve to the in-app language.
            val locale = Locale.forLanguageTag(appLanguageTag)
            newOverrideConfig.setLocale(locale)
            newOverrideConfig.setLocales(LocaleList(locale))
        }
        super.applyOverrideConfiguration(newOverrideConfig)
    }

    companion object
}

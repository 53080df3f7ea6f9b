/*
 * Drives a settings screen that binds a shared view model to toggle switches, shows and clears
 * storage usage, changes the app language and offers ad-consent privacy options. onCreate builds
 * the data binding, fetches the view model from the application object, then runs the setup steps
 * that read it and wire listeners. Storage sizes are measured and cleared on plain background
 * threads, and each result is posted back with runOnUiThread before any view is touched. Three
 * switches and the premium icons depend on isPremium, which reads the view model's premium flag at
 * the moment it is called. The language is applied through attachBaseContext, and choosing a
 * different language restarts the app through LanguageHelper.
 */
package com.obdelix.lionvpn.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ump.FormError;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.LanguageAdapter;
import com.obdelix.lionvpn.databinding.ActivitySettingsBinding;
import com.obdelix.lionvpn.databinding.ActivitySettingsBindingImpl;
import com.obdelix.lionvpn.utils.CacheCleaner;
import com.obdelix.lionvpn.utils.GoogleMobileAdsConsentManager;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.obdelix.lionvpn.views.CupertinoSwitchSmall;

import java.io.File;

public class Settings extends AppCompatActivity {

    /**
     * Taken from MainApplication rather than a per-activity provider; setupSwitches, isPremium and
     * the switch handlers all read or write it, so it must be set before they run.
     */
    public GlobalViewModel viewModel;
    /**
     * Does the actual deletion for the clear-cache and clear-data actions and reports the number
     * of bytes removed.
     */
    public CacheCleaner cacheCleaner;
    public GoogleMobileAdsConsentManager consentManager;
    /**
     * Assigned in updateLanguageText to the binding's language label.
     */
    public TextView languageText;
    public ActivitySettingsBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);
     // The binding is built directly around a freshly inflated layout with no binding component,
     // and its root becomes the content view on the next line.
     binding = new ActivitySettingsBindingImpl(null, getLayoutInflater().inflate(R.layout.activity_settings, null));
        setContentView(binding.getRoot());
        // Needed so LiveData-backed expressions in the layout update while this activity is alive.
        binding.setLifecycleOwner(this);
        // With edge-to-edge enabled, content would draw under the status and navigation bars, so
        // the root view is padded by the system bar insets each time they are dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                (v, insets) -> {
                    Insets is = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                    );
                    v.setPadding(is.left, is.top, is.right,
                            is.bottom);
                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
        );

        // The view model and the helpers must exist before the setup calls below: setupSwitches
        // and hidePremiumIcons read viewModel, and setupPrivacyOptions reads consentManager.
        viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
binding.setViewModel(viewModel);
        cacheCleaner      = new CacheCleaner(this);
        consentManager    = GoogleMobileAdsConsentManager.create(this);

        setupToolbar();
        setupSwitches();
        bindClickListeners();
        updateLanguageText();
        setupPrivacyOptions();
        loadStorageSizes();
hidePremiumIcons();
    }


    public final void loadStorageSizes() {
        // Cache and data sizes are measured on two separate threads, so the two labels may fill in
        // in either order.
        new Thread(() -> {
           loadCacheSize();
        }).start();

        new Thread(() -> {
            loadDataSize();
        }).start();
    }

    public final void loadCacheSize() {
        long cacheSize = getCacheSize();
        // The size is captured in a local on the worker thread; only the text update is posted to
        // the UI thread, because views may only be changed there.
        runOnUiThread(() -> setCacheText(cacheSize));
    }

    public final void setCacheText(long size) {
        binding.textCacheSize.setText(formatSize(size));
    }

    public final void loadDataSize() {
        long dataSize = getDataSize();
        runOnUiThread(() -> setDataText(dataSize));
    }

    public final void setDataText(long size) {
        binding.textDataSize.setText(formatSize(size));
    }

    /**
     * Picks the largest power of 1024 not above the size; for example 1536 gives exp = 1, prefix K
     * and "1.50 KB", while sizes under 1024, including 0, print as plain bytes. The decimal
     * separator follows the default locale.
     */
    public final String formatSize(long size) {
        if (size < 1024) return size + " B";

        // exp is at least 1 here because size is at least 1024; exp - 1 then indexes the prefix
        // string, with K for exp 1 and M for exp 2.
        int exp = (int) (Math.log(size) / Math.log(1024));
        String pre = "" + "KMGTPE".charAt(exp - 1);

        return String.format("%.2f %sB", size / Math.pow(1024, exp), pre);
    }

    /**
     * Adds up the internal cache directory and, when external storage gives one, the external
     * cache directory; a null directory simply adds nothing.
     */
    public final long getCacheSize() {
        long size = 0;

        File cache = getCacheDir();
        if (cache != null) size += getFileSize(cache);

        File extCache = getExternalCacheDir();
        if (extCache != null) size += getFileSize(extCache);

        return size;
    }

    /**
     * Measures the app's private data directory, the parent of the files directory, entry by
     * entry.
     */
    public final long getDataSize() {
        long size = 0;

        File data = getFilesDir().getParentFile();
        if (data != null && data.listFiles() != null) {
            for (File file : data.listFiles()) {

                // shared_prefs and cache are left out of the data total; the cache is reported
                // separately by getCacheSize.
                if (file.getName().equals("shared_prefs")) continue;
                if (file.getName().equals("cache")) continue;

                size += getFileSize(file);
            }
        }

        return size;
    }

    /**
     * Sums file lengths recursively through subdirectories; a directory whose listing comes back
     * null counts as 0 bytes, and a plain file returns its own length.
     */
    public final long getFileSize(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    size += child.isDirectory()
                            ? getFileSize(child)
                            : child.length();
                }
            }
            return size;
        }
        return file.length();
    }

    public final void startClearCache() {
        new Thread(() -> clearCacheInBackground()).start();
    }

    public final void clearCacheInBackground() {
        // Runs on the worker thread started by startClearCache; the freed byte count is handed to
        // the UI thread for display.
        long cleared = cacheCleaner.clearCache();
        runOnUiThread(() -> onCacheCleared(cleared));
    }

    public final void onCacheCleared(long cleared) {
       // The label is set to zero directly instead of measuring the cache again, and the toast
       // reports how much was removed, for example "(2.00 MB)".
       binding.textCacheSize.setText("0 B");
        Toast.makeText(this,
                getString(R.string.cache_cleared) + " (" + formatSize(cleared) + ")",
                Toast.LENGTH_SHORT).show();
    }
    public final void startClearData() {
        new Thread(() -> clearDataInBackground()).start();
    }

    public final void clearDataInBackground() {
        // Same pattern as clearCacheInBackground, but clears all data through the cache cleaner.
        long cleared = cacheCleaner.clearAllData();
        runOnUiThread(() -> onDataCleared(cleared));
    }

    public final void onDataCleared(long cleared) {
      binding.textDataSize.setText("0 B");
        Toast.makeText(this,
                getString(R.string.data_cleared) + " (" + formatSize(cleared) + ")",
                Toast.LENGTH_SHORT).show();

    }
    // ----------------------------------------------------------------
// Language
// ----------------------------------------------------------------

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any resources are resolved, is what makes this
        // activity's strings follow the saved language.
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    private void updateLanguageText() {
        languageText = binding.textLanguage;
        // Reads the saved language code and turns it into a display name for the settings row.
        String savedCode = LanguageHelper.getSavedLanguage(this);
        String name      = LanguageHelper.getLanguageName(this, savedCode);
        languageText.setText(name);
    }
    // ----------------------------------------------------------------
// Toolbar
// ----------------------------------------------------------------

    private void setupToolbar() {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        ImageView btnBack     = findViewById(R.id.btn_back);

        // Show the back button instead of the menu button
        findViewById(R.id.btn_menu).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

        toolbarTitle.setText(R.string.settings_title);

        // Back simply finishes this activity, returning to whichever screen opened it.
        btnBack.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View v) {
        finish();
    }
    // ----------------------------------------------------------------
// Switches
// ----------------------------------------------------------------

    public final void setupSwitches() {
        CupertinoSwitchSmall optimizeSpeed      = binding.switchOptimizeSpeed;
        CupertinoSwitchSmall autoStart          = binding.switchAutoStart;
        CupertinoSwitchSmall rememberChoice    = binding.switchRememberChoice;
        CupertinoSwitchSmall splitTunneling    = binding.splitTunnelingSwitch;

        // Read current state from ViewModel
        Boolean optimizeNetwork       = viewModel.observeOptimizeNetwork().getValue();
        Boolean startupConnection     = viewModel.observeStartupConnection().getValue();
        Boolean rememberServer        = viewModel.observeRememberServerFlag().getValue();
        Boolean splitTunnelingEnabled = viewModel.observeSplitTunnelingEnabled().getValue();

        if (optimizeNetwork       != null) optimizeSpeed.setChecked(optimizeNetwork);
        if (startupConnection     != null) autoStart.setChecked(startupConnection);
        if (rememberServer        != null) rememberChoice.setChecked(rememberServer);
        if (splitTunnelingEnabled != null) splitTunneling.setChecked(splitTunnelingEnabled);

        // Free switch — no premium guard
        optimizeSpeed.setOnStateChangeListener((s, checked) -> onOptimizeNetworkChanged(s, checked));

        // Premium-gated switches
        autoStart.setOnStateChangeListener((s, checked) -> onStartupConnectionChanged(autoStart, s, checked));
        // Each premium-gated handler also receives its own switch, so it can turn that switch back
        // off when the change is refused.
        rememberChoice.setOnStateChangeListener((s, checked) -> onRememberServerChanged(rememberChoice, s, checked));
        splitTunneling.setOnStateChangeListener((s, checked) -> onSplitTunnelingChanged(splitTunneling, s, checked));
    }

    // Free switch — delegates straight to ViewModel
    public final void onOptimizeNetworkChanged(CupertinoSwitchSmall s, boolean checked) {
        viewModel.setOptimizeNetwork(checked);
    }

    // Premium switch — revert + show dialog if non-premium user tries to enable
    public final void onStartupConnectionChanged(CupertinoSwitchSmall self, CupertinoSwitchSmall s, boolean checked) {
        // Only switching on is gated: a non-premium user who turns it on sees the switch reset and
        // the upgrade dialog, while switching it off is always saved.
        if (checked && !isPremium()) {
            self.setChecked(false);
            showPremiumDialog();
        } else {
            viewModel.setStartupConnection(checked);
        }
    }

    public final void onRememberServerChanged(CupertinoSwitchSmall self, CupertinoSwitchSmall s, boolean checked) {
        // This follows the same premium rule as onStartupConnectionChanged.
        if (checked && !isPremium()) {
            self.setChecked(false);
            showPremiumDialog();
        } else {
            // Reached for premium users, or whenever the switch is turned off.
            viewModel.setRememberServer(checked);
        }
    }

    public final void onSplitTunnelingChanged(CupertinoSwitchSmall self, CupertinoSwitchSmall s, boolean checked) {
        // This follows the same premium rule as onStartupConnectionChanged.
        if (checked && !isPremium()) {
            self.setChecked(false);
            showPremiumDialog();
        } else {
            // Split-tunneling state is saved here; the separate row click in onSplitTunnelingClick
            // opens the SplitTunneling screen whatever the switch state is.
            viewModel.setSplitTunnelingEnabled(checked);
        }
    }
    // ----------------------------------------------------------------
// Click listeners
// ----------------------------------------------------------------

    public final void bindClickListeners() {
        // Each row opens a screen or a confirmation dialog; nothing is cleared until the user
        // confirms in the dialog.
        binding.layoutSplitTunneling.setOnClickListener(this::onSplitTunnelingClick);
        binding.layoutAppIdentity.setOnClickListener(this::onAppIdentityClick);
        binding.layoutClearCache.setOnClickListener(this::onClearCacheClick);
        binding.layoutClearData.setOnClickListener(this::onClearDataClick);
        binding.layoutLanguage.setOnClickListener(this::onLanguageClick);
    }

    public final void onSplitTunnelingClick(View v) {
        startActivity(new Intent(this, SplitTunneling.class));
    }

    public final void onAppIdentityClick(View v) {
        startActivity(new Intent(this, AppIdentityActivity.class));
    }

    public final void onClearCacheClick(View v) {
        showClearCacheDialog();
    }

    public final void onClearDataClick(View v) {
        showClearDataDialog();
    }

    public final void onLanguageClick(View v) {
        showLanguageDialog();
    }

    // ----------------------------------------------------------------
// Privacy options
// ----------------------------------------------------------------

    public final void setupPrivacyOptions() {
        // The button is null-checked in case the current layout has no such view; whether it is
        // shown is decided once, when the activity is created.
        View privacyOptionsButton = findViewById(R.id.privacy_options_button);
        if (privacyOptionsButton != null) {
            if (consentManager.isPrivacyOptionsRequired()) {
                privacyOptionsButton.setVisibility(View.VISIBLE);
                privacyOptionsButton.setOnClickListener(this::onPrivacyOptionsClick);
            } else {
                privacyOptionsButton.setVisibility(View.GONE);
            }
        }
    }

    public final void onPrivacyOptionsClick(View v) {
        // The form is shown by the consent manager, and its dismissal is reported back with a
        // possibly null FormError.
        consentManager.showPrivacyOptions(this, this::onPrivacyOptionsFormDismissed);
    }

    public final void onPrivacyOptionsFormDismissed(FormError error) {
        // A null error means the form closed normally, so no message is shown.
        if (error != null) {
            Toast.makeText(this,
                    getString(R.string.privacy_options_error, error.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // ----------------------------------------------------------------
// Dialogs
// ----------------------------------------------------------------

    private void showLanguageDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language_selection);
        // A transparent window background lets the layout's own shape and corners show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog is sized from the screen in pixels: on a 1080 x 2400 display it is 972 x
        // 1680.
        int width  = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setDimAmount(0.7f);
        dialog.setCancelable(true);

        TextView    tvCurrentLanguage = dialog.findViewById(R.id.tv_current_language);
        RecyclerView rvLanguages      = dialog.findViewById(R.id.rv_languages);
        View        ivClose           = dialog.findViewById(R.id.iv_close);

        ivClose.setOnClickListener(v -> dialog.dismiss());

        String currentCode = LanguageHelper.getSavedLanguage(this);
        tvCurrentLanguage.setText(
                getString(R.string.change_current_language,
                        LanguageHelper.getLanguageName(this, currentCode)));

        // The adapter receives the current code so it can mark the active language, and each pick
        // is routed to onLanguageSelected along with this dialog.
        LanguageAdapter adapter = new LanguageAdapter(
                LanguageHelper.getLanguages(),
                currentCode,
                language -> onLanguageSelected(dialog, currentCode, language)
        );

        rvLanguages.setLayoutManager(new LinearLayoutManager(this));
        rvLanguages.setAdapter(adapter);
        dialog.show();
    }

    public final void onLanguageSelected(Dialog dialog, String currentCode, LanguageHelper.Language language) {
        dialog.dismiss();
        // Choosing the language already in use just closes the dialog; any other choice saves the
        // code and restarts through LanguageHelper.
        if (!language.code.equals(currentCode)) {
            Toast.makeText(this, R.string.language_changing, Toast.LENGTH_SHORT).show();
            LanguageHelper.setLanguageAndRestart(this, language.code);
        }
    }

    public final void showClearCacheDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The cache and data dialogs share one layout and differ only in the title, message and
        // confirm action set below.
        dialog.setContentView(R.layout.dialog_clear_storage);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        TextView  tvTitle     = dialog.findViewById(R.id.dialog_title);
        TextView  tvMessage   = dialog.findViewById(R.id.dialog_message);
        ImageView ivIcon      = dialog.findViewById(R.id.dialog_icon);
        View      btnCancel   = dialog.findViewById(R.id.btn_cancel);
        View      btnConfirm  = dialog.findViewById(R.id.btn_confirm);

        tvTitle.setText(R.string.clear_cache_title);
        tvMessage.setText(R.string.clear_cache_message);
        ivIcon.setImageResource(R.drawable.icon_danger);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> onClearCacheConfirmed(dialog, v));

        dialog.show();
    }

    public final void onClearCacheConfirmed(Dialog dialog, View v) {
        // Clearing starts on a background thread and the dialog closes at once; the result shows
        // later as a toast.
        startClearCache();
        dialog.dismiss();
    }

    public final void showClearDataDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_clear_storage);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        TextView  tvTitle     = dialog.findViewById(R.id.dialog_title);
        TextView  tvMessage   = dialog.findViewById(R.id.dialog_message);
        ImageView ivIcon      = dialog.findViewById(R.id.dialog_icon);
        View      btnCancel   = dialog.findViewById(R.id.btn_cancel);
        View      btnConfirm  = dialog.findViewById(R.id.btn_confirm);

        tvTitle.setText(R.string.clear_data_title);
        tvMessage.setText(R.string.clear_data_message);
        ivIcon.setImageResource(R.drawable.icon_danger);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // Confirming here calls clearAllData through onClearDataConfirmed, not the cache-only
        // path.
        btnConfirm.setOnClickListener(v -> onClearDataConfirmed(dialog, v));

        dialog.show();
    }

    public final void onClearDataConfirmed(Dialog dialog, View v) {
        startClearData();
        dialog.dismiss();
    }

    /**
     * Runs once from onCreate; for premium users it hides the three premium badges, and for others
     * it leaves them as the layout defines them.
     */
    public final void hidePremiumIcons() {
        if (!isPremium()) return;

        ImageView icon1 = findViewById(R.id.premium_icon_optimize);
        ImageView icon2 = findViewById(R.id.premium_icon_startup);
        ImageView icon3 = findViewById(R.id.premium_icon_remember);

        // Each icon is null-checked, so a layout without one of these ids does not cause a crash.
        if (icon1 != null) icon1.setVisibility(View.GONE);
        if (icon2 != null) icon2.setVisibility(View.GONE);
        if (icon3 != null) icon3.setVisibility(View.GONE);
    }

    /**
     * A missing premium value counts as not premium, so the gated switches stay locked until the
     * view model holds true.
     */
    public final boolean isPremium() {
        Boolean val = viewModel.observePremiumUser().getValue();
        return val != null && val;
    }

    public final void showPremiumDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_premium_upgrade);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        View btnUpgrade = dialog.findViewById(R.id.btnUpgrade);
        View btnCancel  = dialog.findViewById(R.id.btnCancel);

        // Upgrade goes through onUpgradeClicked, and cancel only closes the dialog, leaving the
        // switch that was already reset turned off.
        btnUpgrade.setOnClickListener(v -> onUpgradeClicked(dialog, v));
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    public final void onUpgradeClicked(Dialog dialog, View v) {
        dialog.dismiss();

        // The open_subscription extra is set to true so Dashboard can open its subscription view
        // on arrival.
        Intent intent = new Intent(this, Dashboard.class);
        intent.putExtra("open_subscription", true);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing Dashboard in the task, removing
        // the activities above it, instead of stacking a new copy.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        startActivity(intent);
        // This screen is finished as well, so back from Dashboard does not return to settings.
        finish();
    }

}

/*
 * Lets the user choose which one of seven activity components in the app's own package is enabled,
 * and marks the current choice with a check view. onCreate caches the PackageManager and package
 * name, then sets up the toolbar and the click listeners and draws the first checks. Each option
 * click goes through enableComponent, which disables all seven, enables the chosen one and redraws
 * the checks. The current choice is never stored in a field; it is read back from PackageManager
 * on every refresh, so the screen shows whatever state the system holds.
 */
package com.obdelix.lionvpn.screens;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.databinding.ActivityAppIdentityBinding;
import com.obdelix.lionvpn.databinding.ActivityAppIdentityBindingImpl;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;

public class AppIdentityActivity extends AppCompatActivity {

    public ActivityAppIdentityBinding binding;
    /**
     * Both values are set in onCreate before any listener is attached. Every component query and
     * change in this class depends on them being non-null.
     */
    public PackageManager packageManager;
    public String packageName;

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped by LanguageHelper before anything else uses it, so strings
        // loaded later come from the wrapped context.
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);

        // The binding is built around a freshly inflated root view, and that root is then passed
        // to setContentView. Fields such as binding.optionDefault refer to views inside this root.
        binding = new ActivityAppIdentityBindingImpl(null, getLayoutInflater().inflate(R.layout.activity_app_identity, null));
        setContentView(binding.getRoot());

        binding.setLifecycleOwner(this);

        // Edge-to-edge drawing puts content under the system bars, so the root is padded by their
        // insets to keep controls clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // This must happen before updateComponentViews runs at the end of onCreate, because that
        // method queries packageManager.
        packageManager = getPackageManager();
        packageName = getPackageName();

        setupToolbar();
        bindClickListeners();
        updateComponentViews();
    }

    public final void setupToolbar() {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        ImageView btnBack = findViewById(R.id.btn_back);

        // The shared toolbar is set up for a sub-screen: the menu button is hidden and the back
        // button is shown. btn_back is looked up twice, once to set its visibility and once to
        // attach its listener.
        View btnMenu = findViewById(R.id.btn_menu);
        btnMenu.setVisibility(View.GONE);

        View iconBack = findViewById(R.id.btn_back);
        iconBack.setVisibility(View.VISIBLE);
        toolbarTitle.setText(getString(R.string.app_identity));

        btnBack.setOnClickListener(this::onBackClick);
    }

    public final void bindClickListeners() {
        binding.optionDefault.setOnClickListener(this::onDefaultClick);
        binding.optionCalculator.setOnClickListener(this::onCalculatorClick);
        binding.optionApplock.setOnClickListener(this::onAppLockClick);
        binding.optionCalendar.setOnClickListener(this::onCalendarClick);
        binding.optionClock.setOnClickListener(this::onClockClick);
        binding.optionDocuments.setOnClickListener(this::onDocumentsClick);
        binding.optionNote.setOnClickListener(this::onNoteClick);
    }

    public final void onDefaultClick(View view) {
        enableComponent("com.obdelix.lionvpn.MainActivityDefault");
    }

    public final void onCalculatorClick(View view) {
        enableComponent("com.obdelix.lionvpn.MainActivityCalculator");
    }

    public final void onAppLockClick(View view) {
        enableComponent("com.obdelix.lionvpn.MainActivityAppLock");
    }

    public final void onCalendarClick(View view) {
        enableComponent("com.obdelix.lionvpn.MainActivityCalendar");
    }

    public final void onClockClick(View view) {
        enableComponent("com.obdelix.lionvpn.MainActivityClock");
    }

    public final void onDocumentsClick(View view) {
        enableComponent("com.obdelix.lionvpn.MainActivityDocuments");
    }

    public final void onNoteClick(View view) {
        enableComponent("com.obdelix.lionvpn.MainActivityNote");
    }

    /**
     * Compares the component's recorded state with ENABLED. A component that has never been
     * changed reports DEFAULT, so it counts as off. The one exception is the default component,
     * which counts as on in that state. On a fresh install, therefore, only the default option
     * reads as enabled.
     */
    public final boolean isComponentEnabled(String className) {
        ComponentName component = new ComponentName(packageName, className);
        int state = packageManager.getComponentEnabledSetting(component);

        // The default alias counts as enabled while it still has its manifest state
        if ("com.obdelix.lionvpn.MainActivityDefault".equals(className)
                && state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return true;
        }

        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public final void enableComponent(String className) {
        // Tapping the option that is already active returns here, so the components are not
        // rewritten and no toast appears.
        if (isComponentEnabled(className)) {
            return;
        }

        // All seven components are disabled, including the target, and then the target alone is
        // enabled. Because the enable call comes last, exactly one of the seven ends up ENABLED.
        // DONT_KILL_APP keeps the process running while the states change.
        disableComponent("com.obdelix.lionvpn.MainActivityDefault");
        disableComponent("com.obdelix.lionvpn.MainActivityCalculator");
        disableComponent("com.obdelix.lionvpn.MainActivityAppLock");
        disableComponent("com.obdelix.lionvpn.MainActivityCalendar");
        disableComponent("com.obdelix.lionvpn.MainActivityClock");
        disableComponent("com.obdelix.lionvpn.MainActivityDocuments");
        disableComponent("com.obdelix.lionvpn.MainActivityNote");

        ComponentName component = new ComponentName(packageName, className);
        packageManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );

        // The checks are redrawn from the new PackageManager state, so the newly chosen option now
        // shows its check.
        updateComponentViews();
        Toast.makeText(this, getString(R.string.app_identity_changed), Toast.LENGTH_LONG).show();
    }

    public final void disableComponent(String className) {
        ComponentName component = new ComponentName(packageName, className);
        packageManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    /**
     * Each check is visible only when isComponentEnabled reports its component as on.
     */
    public final void updateComponentViews() {
        binding.checkDefault.setVisibility(isComponentEnabled("com.obdelix.lionvpn.MainActivityDefault") ? View.VISIBLE : View.GONE);
        binding.checkCalculator.setVisibility(isComponentEnabled("com.obdelix.lionvpn.MainActivityCalculator") ? View.VISIBLE : View.GONE);
        binding.checkApplock.setVisibility(isComponentEnabled("com.obdelix.lionvpn.MainActivityAppLock") ? View.VISIBLE : View.GONE);
        binding.checkCalendar.setVisibility(isComponentEnabled("com.obdelix.lionvpn.MainActivityCalendar") ? View.VISIBLE : View.GONE);
        binding.checkClock.setVisibility(isComponentEnabled("com.obdelix.lionvpn.MainActivityClock") ? View.VISIBLE : View.GONE);
        binding.checkDocuments.setVisibility(isComponentEnabled("com.obdelix.lionvpn.MainActivityDocuments") ? View.VISIBLE : View.GONE);
        binding.checkNote.setVisibility(isComponentEnabled("com.obdelix.lionvpn.MainActivityNote") ? View.VISIBLE : View.GONE);
    }

    public final void onBackClick(View view) {
        finish();
    }
}

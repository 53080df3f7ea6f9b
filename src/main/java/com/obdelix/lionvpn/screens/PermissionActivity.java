/*
 * Gates entry to the Dashboard on two permissions, VPN and notifications. Each permission shows
 * either a grant button or a status icon, and the continue button appears only once both are
 * granted. The vpnGranted and notificationGranted fields are the shared state.
 * refreshPermissionStatus rebuilds both when the screen is created and on every resume, while the
 * VPN activity result and the notification permission callback each update one flag and then
 * re-run updateContinueButton. A language picker dialog hands a different choice to
 * LanguageHelper.setLanguageAndRestart.
 */
package com.obdelix.lionvpn.screens;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.LanguageAdapter;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.PermissionHandler;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.util.List;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Both flags are recomputed from the system in refreshPermissionStatus; the view updaters and
     * navigateToDashboard read them.
     */
    public boolean vpnGranted    = false;
    public boolean notificationGranted = false;

    public GlobalViewModel viewModel;

    public LinearLayout vpnPermissionCard;
    public LinearLayout notificationPermissionCard;
    public MaterialButton vpnPermissionButton;
    public MaterialButton notificationPermissionButton;
    public MaterialButton continueButton;
    public ImageView vpnStatusIcon;
    public ImageView notificationStatusIcon;
    public LinearLayout languageSelector;
    public TextView currentLanguageText;
    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; the boolean result goes to onNotificationPermissionResult.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> onNotificationPermissionResult(granted));

    @Override
    public void attachBaseContext(Context newBase) {
        // Passes the base context through LanguageHelper.wrapContext before the activity uses it,
        // so every resource lookup on this screen goes through the wrapped context.
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_permission);
        // Edge-to-edge drawing puts content behind the system bars, so the root view is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        // bindViews must run before refreshPermissionStatus and setClickListeners, because both
        // dereference the view fields it fills.
        bindViews();
        refreshPermissionStatus();
        setClickListeners();
        updateLanguageLabel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecking on resume picks up permission changes made while the user was away from this
        // screen.
        refreshPermissionStatus();
    }

    private void bindViews() {
        vpnPermissionCard         = findViewById(R.id.vpnPermissionCard);
        notificationPermissionCard = findViewById(R.id.notificationPermissionCard);
        vpnPermissionButton       = findViewById(R.id.grantVpnButton);
        notificationPermissionButton = findViewById(R.id.grantNotificationButton);
        continueButton            = findViewById(R.id.continueButton);
        vpnStatusIcon             = findViewById(R.id.vpnStatusIcon);
        notificationStatusIcon    = findViewById(R.id.notificationStatusIcon);
        languageSelector          = findViewById(R.id.languageSelector);
        currentLanguageText       = findViewById(R.id.tvCurrentLanguage);
    }

    private void setClickListeners() {
        vpnPermissionButton.setOnClickListener(this::onVpnGrantClick);
        notificationPermissionButton.setOnClickListener(this::onNotificationGrantClick);
        continueButton.setOnClickListener(this::onContinueClick);
        languageSelector.setOnClickListener(this::onLanguageSelectorClick);
    }

    private void onVpnGrantClick(View v) {
        requestVpnPermission();
    }

    private void onNotificationGrantClick(View v) {
        requestNotificationPermission();
    }

    private void onContinueClick(View v) {
        navigateToDashboard();
    }

    private void onLanguageSelectorClick(View v) {
        showLanguageDialog();
    }

    public final void refreshPermissionStatus() {
        vpnGranted = PermissionHandler.hasVpnPermission(this);
        updateVpnViews();
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On earlier
        // versions it counts as granted, so there only the VPN permission gates the continue
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationGranted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            notificationGranted = true;
        }
        updateNotificationViews();

        updateContinueButton();
    }

    public final void requestVpnPermission() {
        // The outcome is handled in onActivityResult when the request code matches
        // PermissionHandler.REQUEST_VPN_PERMISSION.
        PermissionHandler.requestVpnPermission(this);
    }

    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result arrives later, through the launcher callback, in
            // onNotificationPermissionResult.
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // Below API 33 there is nothing to request, so this branch sets the same state that
            // refreshPermissionStatus would.
            notificationGranted = true;
            updateNotificationViews();
            updateContinueButton();
        }
    }

    public final void onNotificationPermissionResult(Boolean granted) {
        // The Boolean is auto-unboxed into the primitive field.
        notificationGranted = granted;
        updateNotificationViews();
        updateContinueButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The VPN state is re-read through hasVpnPermission instead of being taken from
        // resultCode; other request codes leave the flags untouched.
        if (requestCode == PermissionHandler.REQUEST_VPN_PERMISSION) {
            vpnGranted = PermissionHandler.hasVpnPermission(this);
            updateVpnViews();
            updateContinueButton();
        }
    }

    public final void updateVpnViews() {
        if (vpnGranted) {
            vpnPermissionButton.setVisibility(View.GONE);
            vpnStatusIcon.setVisibility(View.VISIBLE);
        } else {
            vpnPermissionButton.setVisibility(View.VISIBLE);
            vpnStatusIcon.setVisibility(View.GONE);
        }
    }

    public final void updateNotificationViews() {
        if (notificationGranted) {
            notificationPermissionButton.setVisibility(View.GONE);
            notificationStatusIcon.setVisibility(View.VISIBLE);
        } else {
            notificationPermissionButton.setVisibility(View.VISIBLE);
            notificationStatusIcon.setVisibility(View.GONE);
        }
    }

    public final void updateContinueButton() {
        // When incomplete, the button is hidden rather than disabled; when shown, it is explicitly
        // enabled and made fully opaque.
        boolean allDone = vpnGranted && notificationGranted;
        if (allDone) {
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setEnabled(true);
            continueButton.setAlpha(1f);
        } else {
            continueButton.setVisibility(View.GONE);
        }
    }

    public final void updateLanguageLabel() {
        String code = LanguageHelper.getSavedLanguage(this);
        String languageName = LanguageHelper.getLanguageName(this, code);
        currentLanguageText.setText(languageName);
    }

    public final void navigateToDashboard() {
        // This repeats the visibility gate, so a click cannot get through while either flag is
        // false.
        if (!vpnGranted || !notificationGranted) {
            return; 
        }
        viewModel.resetFirstLaunch();

        // The Dashboard's own extras (such as "premium" from the policy screen) go back to it.
        Intent intent = new Intent(PermissionActivity.this, Dashboard.class).putExtras(getIntent());
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the Dashboard does not
        // return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The slide animation must be set right after startActivity, and finish then removes this
        // screen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    public final void showLanguageDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language_selection);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog takes 90% of the screen width and 70% of its height; a 1080×2400 display
        // gives 972×1680 pixels.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setDimAmount(0.7f);
        dialog.setCancelable(true);

        TextView tvCurrentLanguage = dialog.findViewById(R.id.tv_current_language);
        RecyclerView recyclerView  = dialog.findViewById(R.id.rv_languages);
        View close = dialog.findViewById(R.id.iv_close);

        close.setOnClickListener(v -> dialog.dismiss());

        String lang = LanguageHelper.getSavedLanguage(this);
        tvCurrentLanguage.setText(getString(R.string.change_current_language, LanguageHelper.getLanguageName(this,lang)));

        List<LanguageHelper.Language> languages = LanguageHelper.getLanguages();
        // The adapter receives the saved code, and the callback captures that same code as it was
        // when the dialog opened.
        LanguageAdapter adapter = new LanguageAdapter(languages, lang, selectedLang -> onLanguageSelected(dialog, lang, selectedLang));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        dialog.show();
    }

    public final void onLanguageSelected(Dialog dialog, String currentLanguage, LanguageHelper.Language selectedLang) {
        dialog.dismiss();
        // Picking the language already in use only closes the dialog, with no toast and no
        // restart.
        if (!selectedLang.code.equals(currentLanguage)) {
            Toast.makeText(this, R.string.language_changing, Toast.LENGTH_SHORT).show();
            LanguageHelper.setLanguageAndRestart(this, selectedLang.code);
        }
    }
}

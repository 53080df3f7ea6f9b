/*
 * Maps the settings layout's views onto the field names the settings screen uses, taking them in
 * the subclass's parameter order. Of the 27 views passed in, 13 are stored, several under new
 * names. Premium icons, description and title texts, the root rows, the privacy button and the
 * toolbar are not stored. The view model is a plain public field, and storing it through
 * setViewModel is left to the subclass.
 */
package com.obdelix.lionvpn.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.obdelix.lionvpn.views.CupertinoSwitchSmall;

/** Base binding of activity_settings: the views Settings uses, under the names it uses (parameters in the Impl's order). */
public abstract class ActivitySettingsBinding extends PlainDataBinding {
    /**
     * The constructor never assigns this field, so it stays null until a view model is set.
     */
    public GlobalViewModel viewModel;
    public final LinearLayout layoutAppIdentity, layoutClearCache, layoutClearData, layoutLanguage, rootContainer, layoutSplitTunneling;
    public final CupertinoSwitchSmall switchOptimizeSpeed, switchRememberChoice, splitTunnelingSwitch, switchAutoStart;
    public final TextView textCacheSize, textDataSize, textLanguage;

    /**
     * Parameters follow the subclass's order, not the field order, and most are renamed as they
     * are stored, e.g. boostConnectionSwitch goes to switchOptimizeSpeed and
     * startupConnectionSwitch to switchAutoStart. A swap between same-typed switches compiles
     * without any warning.
     */
    public ActivitySettingsBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout appIdentityButton,
            CupertinoSwitchSmall boostConnectionSwitch, TextView cacheSizeText, LinearLayout clearCacheButton,
            LinearLayout clearDataButton, TextView dataSizeText, LinearLayout languageButton, LinearLayout rootContainer,
            LinearLayout manageAppsButton, ImageView premiumIconOptimize, ImageView premiumIconRemember,
            ImageView premiumIconStartup, LinearLayout privacyOptionsButton, CupertinoSwitchSmall rememberServerSwitch,
            LinearLayout rootBoostNetwork, LinearLayout rootRememberServer, LinearLayout rootStartupConnection,
            CupertinoSwitchSmall splitTunnelingSwitch, CupertinoSwitchSmall startupConnectionSwitch, ToolbarBinding toolbar,
            TextView tvCurrentLanguage, TextView txtBoostNetwork, TextView txtBoostNetworkDescription, TextView txtRememberServer,
            TextView txtRememberServerDescription, TextView txtStartupConnection, TextView txtStartupConnectionDescription) {
        super(bindingComponent, root, localFieldCount);
        layoutAppIdentity = appIdentityButton;
        switchOptimizeSpeed = boostConnectionSwitch;
        textCacheSize = cacheSizeText;
        layoutClearCache = clearCacheButton;
        layoutClearData = clearDataButton;
        textDataSize = dataSizeText;
        layoutLanguage = languageButton;
        this.rootContainer = rootContainer;
        layoutSplitTunneling = manageAppsButton;
        switchRememberChoice = rememberServerSwitch;
        this.splitTunnelingSwitch = splitTunnelingSwitch;
        switchAutoStart = startupConnectionSwitch;
        textLanguage = tvCurrentLanguage;
    }

    public abstract void setViewModel(GlobalViewModel viewModel);
}

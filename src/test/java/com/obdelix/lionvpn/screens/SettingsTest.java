/*
 * Exercises the Settings screen through its binding. Switch clicks are checked by reading a new
 * GlobalViewModel over the same application, so only persisted values count. Auto-start is refused
 * for a free user with an upgrade dialog and allowed once premium is set. Clear cache removes a
 * 3072-byte file and reports its size. Picking a language saves it and restarts the app through
 * the default launcher alias.
 */
package com.obdelix.lionvpn.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Settings screen: switches with their premium rule, clear cache, language change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static Settings open() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    @Test
    public void freeSwitchPersistsAndPremiumSwitchRefusesFreeUser() {
        Settings settings = open();
        settings.binding.switchOptimizeSpeed.performClick();
        settings.binding.switchAutoStart.performClick();

        GlobalViewModel fresh = new GlobalViewModel(settings.viewModel.getApplication());
        assertEquals(Boolean.TRUE, fresh.observeOptimizeNetwork().getValue());
        // For a free user, the auto-start switch ends unchecked and stored as false, and the
        // latest dialog offers the upgrade button.
        assertFalse(settings.binding.switchAutoStart.isChecked());
        assertEquals(Boolean.FALSE, fresh.observeStartupConnection().getValue());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnUpgrade));
    }

    @Test
    public void premiumUserMayTurnOnAutoStart() {
        Settings settings = open();
        settings.viewModel.setPremiumUser(true);
        settings.binding.switchAutoStart.performClick();
        assertEquals(Boolean.TRUE, new GlobalViewModel(settings.viewModel.getApplication()).observeStartupConnection().getValue());
    }

    @Test
    public void clearCacheReportsFreedSize() throws Exception {
        Settings settings = open();
        // 3072 bytes in the cache directory is 3072 / 1024 = 3.00 KB, the size the toast must
        // report; after clearing, the size text reads 0 B.
        try (FileOutputStream out = new FileOutputStream(new File(settings.getCacheDir(), "tiles.bin"))) {
            out.write(new byte[3072]);
        }
        settings.binding.layoutClearCache.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        TestApp.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Cache cleared (3.00 KB)", ShadowToast.getTextOfLatestToast());
        assertEquals("0 B", settings.binding.textCacheSize.getText().toString());
    }

    @Test
    public void languageChoiceRestartsIntoNewLocale() {
        // The aliases are installed so the restart can target MainActivityDefault, the one left
        // enabled.
        LauncherAliases.install(RuntimeEnvironment.getApplication());
        Settings settings = open();
        settings.binding.layoutLanguage.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView list = dialog.findViewById(R.id.rv_languages);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // The list is laid out at 1000x4000 so the row at position 4, Deutsch, has a view holder
        // to click.
        list.findViewHolderForAdapterPosition(4).itemView.performClick(); // Deutsch

        Application app = RuntimeEnvironment.getApplication();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(".MainActivityDefault", restart.getComponent().getShortClassName());
        // The restart must carry FLAG_ACTIVITY_CLEAR_TASK and Settings must be finishing, so no
        // screen in the old locale stays on the stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        assertEquals("de", LanguageHelper.getSavedLanguage(app));

        // A newly built Settings must come up in German and show Deutsch as the current language.
        Settings reopened = open();
        assertEquals("de", reopened.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Deutsch", ((TextView) reopened.findViewById(R.id.tv_current_language)).getText().toString());
    }
}

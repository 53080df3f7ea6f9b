/*
 * Checks AppIdentityActivity's launcher switching. The seven aliases are registered with only
 * Default enabled, and the screen first shows Default as checked. Clicking the Calculator option
 * must then leave Calculator as the only enabled alias and move the check mark to it.
 */
package com.obdelix.lionvpn.screens;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App identity: choosing an icon enables its launcher alias and disables the other six. */
@RunWith(RobolectricTestRunner.class)
public class AppIdentityActivityTest {
    @Test
    public void choosingCalculatorFlipsTheAliases() {
        // Registers the aliases with Robolectric's package manager before the screen is built, so
        // their enabled states exist to be read and changed.
        LauncherAliases.install(RuntimeEnvironment.getApplication());
        AppIdentityActivity screen = Robolectric.buildActivity(AppIdentityActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.binding.checkDefault.getVisibility());
        assertEquals(View.GONE, screen.binding.checkCalculator.getVisibility());

        screen.binding.optionCalculator.performClick();

        PackageManager pm = screen.getPackageManager();
        for (String name : LauncherAliases.NAMES) {
            // Alias component names are MainActivity with the option name appended, for example
            // com.obdelix.lionvpn.MainActivityCalculator. The alias name is passed as the
            // assertion message, so a failure names the wrong alias.
            int state = pm.getComponentEnabledSetting(new ComponentName(screen, "com.obdelix.lionvpn.MainActivity" + name));
            assertEquals(name, name.equals("Calculator") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state);
        }
        assertEquals(View.GONE, screen.binding.checkDefault.getVisibility());
        assertEquals(View.VISIBLE, screen.binding.checkCalculator.getVisibility());
    }
}

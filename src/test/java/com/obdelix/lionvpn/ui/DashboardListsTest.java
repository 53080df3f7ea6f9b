/*
 * Loads a dashboard response into a new GlobalViewModel, then builds the MoreApps and
 * Notifications activities. It checks that each screen shows that response's entries: two app
 * cards after a title and a description, and two notifications whose first message is known.
 */
package com.obdelix.lionvpn.ui;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** More Apps and Notifications list what the last dashboard response carries. */
@RunWith(RobolectricTestRunner.class)
public class DashboardListsTest {
    @Rule public final TestApp.Stub stub = new TestApp.Stub();

    @Test
    public void moreAppsAndNotificationsListTheDashboardEntries() throws Exception {
        // The dashboard is loaded before either activity is built, since both screens show what
        // the last response carried.
        TestApp.loadDashboard(new GlobalViewModel(RuntimeEnvironment.getApplication()));

        MoreApps moreApps = Robolectric.buildActivity(MoreApps.class).setup().get();
        LinearLayout container = moreApps.findViewById(R.id.container);
        assertEquals(4, container.getChildCount()); // title, description, two app cards
        // The children are title, description, first card and second card, so index 3 is the
        // second card and this checks the second app's name.
        assertEquals("Lion Scanner", ((TextView) container.getChildAt(3).findViewById(R.id.title)).getText().toString());

        Notifications notifications = Robolectric.buildActivity(Notifications.class).setup().get();
        ListView list = notifications.findViewById(R.id.notificationList);
        // The adapter count is the number of notifications in the response, here two.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Servers in Germany and Japan are online.",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message)).getText().toString());
    }
}

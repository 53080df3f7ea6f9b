package com.obdelix.lionvpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.screens.PermissionActivity;
import com.obdelix.lionvpn.stub.StubServer;
import com.obdelix.lionvpn.ui.AcceptPrivacyPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): runs the app from MainApplication and the launcher with the stub server up, follows the
 * launcher's route, optionally opens a Dashboard tab (-Dtab=N) the way the app does, prints the screen's view tree and
 * saves a PNG (-Dshot=target/app.png). Not a test: `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppMain {
    @Test
    public void run() throws Exception {
        StubServer stub = StubServer.start(Integer.getInteger("lionvpn.stub.port", 0));
        System.setProperty("lionvpn.base.url", stub.url());
        Robolectric.setupContentProvider(unified.vpn.sdk.SdkInitProvider.class);
        Activity screen = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        if (screen instanceof AcceptPrivacyPolicy && System.getProperty("tab") != null) {
            screen.findViewById(R.id.btn_accept).performClick(); // the user accepts the policy
            screen = follow(follow(screen)); // Dashboard hands over to the permission screen
        }
        if (screen instanceof PermissionActivity && System.getProperty("tab") != null) {
            // The user grants both permissions and presses Continue.
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            ShadowVpnService.setPrepareResult(null);
            ((PermissionActivity) screen).refreshPermissionStatus();
            screen.findViewById(R.id.continueButton).performClick();
            screen = follow(screen);
        }
        if (screen instanceof Dashboard && System.getProperty("tab") != null) {
            ((Dashboard) screen).selectTab(Integer.getInteger("tab"));
        }
        for (int i = 0; i < 40; i++) { // let the dashboard load arrive
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println("Current activity: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/app.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
        stub.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return from;
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(target, next).setup().get();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}

package com.obdelix.lionvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        TestApp.providers();
        Activity screen;
        if (System.getProperty("tab") == null) {
            screen = TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup()).get();
        } else {
            screen = TestApp.firstRun().get();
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

package com.obdelix.lionvpn;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Each Robolectric test has a new Application, but AndroidX keeps the first one's view-model factory in a static. */
public final class TestApp {
    private TestApp() {}

    public static MainApplication fresh() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        app.viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(app);
        return app;
    }
}

/*
 * Keeps the app language in private preferences and applies it. Activities wrap their base context
 * with wrapContext, which reads the saved code (English when none is saved) and returns a context
 * configured for it. setLanguageAndRestart saves a new code and relaunches the task, so each
 * screen is rebuilt through that wrapping. The language list is fixed and supplies display names.
 */
package com.obdelix.lionvpn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The app's own language: the saved code, the languages offered and the contexts that show it. */
public final class LanguageHelper {
    private static final String PREFS = "language_prefs";
    private static final String KEY_LANGUAGE = "app_language";
    /**
     * Used when nothing has been saved yet.
     */
    private static final String DEFAULT_LANGUAGE = "en";

    public static class Language {
        public final String code;
        public final String name;

        public Language(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * This is a fixed-size list, and getLanguages hands out this same instance, so callers cannot
     * add or remove entries.
     */
    private static final List<Language> LANGUAGES = Arrays.asList(
            new Language("en", "English"), new Language("ar", "العربية"), new Language("es", "Español"),
            new Language("fr", "Français"), new Language("de", "Deutsch"), new Language("ru", "Русский"),
            new Language("zh", "中文"), new Language("ja", "日本語"), new Language("ko", "한국어"),
            new Language("pt", "Português"), new Language("hi", "हिन्दी"), new Language("tr", "Türkçe"),
            new Language("th", "ไทย"), new Language("vi", "Tiếng Việt"), new Language("id", "Bahasa Indonesia"));

    private LanguageHelper() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static List<Language> getLanguages() {
        return LANGUAGES;
    }

    public static String getSavedLanguage(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public static String getLanguageName(Context context, String code) {
        for (Language language : LANGUAGES) {
            if (language.code.equals(code)) return language.name;
        }
        // An unknown code such as "xx" is returned unchanged as its own name.
        return code;
    }

    /** A context whose resources use the saved language (for attachBaseContext). */
    public static Context wrapContext(Context context) {
        return applyLocale(context, getSavedLanguage(context));
    }

    public static Context applyLocale(Context context) {
        return wrapContext(context);
    }

    /** Sets the language on the context's own resources and returns a context configured with it. */
    public static Context applyLocale(Context context, String code) {
        Locale locale = Locale.forLanguageTag(code);
        // This also changes the JVM-wide default locale, which affects formatting outside these
        // resources.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // The passed context's existing resources are updated in place, in addition to the new
        // context being configured for the language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    /** Saves the language and starts the app afresh from its launcher, so every screen shows it. */
    public static void setLanguageAndRestart(Activity activity, String code) {
        // commit writes synchronously, so the new code is stored before the restarted activities
        // read it.
        prefs(activity).edit().putString(KEY_LANGUAGE, code).commit();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // CLEAR_TASK together with NEW_TASK drops every activity of the current task, so no screen
        // keeps the old language.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}

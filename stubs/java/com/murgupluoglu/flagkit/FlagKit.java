// Stand-in for FlagKit (com.murgupluoglu.flagkit, not served): a plain placeholder flag per ISO country code, one solid rectangle in a colour of its own.
package com.murgupluoglu.flagkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Arrays;
import java.util.Locale;

public final class FlagKit {
    public static final FlagKit INSTANCE = new FlagKit();
    private static final String[] CODES = Locale.getISOCountries();

    static {
        Arrays.sort(CODES);
    }

    private FlagKit() {}

    /** Null unless code is a two-letter ISO country code (any case); the hue follows the code's place in the list. */
    public Drawable getDrawable(Context context, String code) {
        int index = code == null ? -1 : Arrays.binarySearch(CODES, code.trim().toUpperCase(Locale.US));
        if (index < 0) return null;
        GradientDrawable flag = new GradientDrawable();
        flag.setColor(Color.HSVToColor(new float[]{(index * 137.5f) % 360f, 0.55f + (index % 3) * 0.15f, 0.9f}));
        flag.setSize(48, 32);
        return flag;
    }
}

package com.obdelix.lionvpn.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Base binding of activity_app_identity. AppIdentityActivity reads its fields under their R8 names:
 *  j..p = check marks (applock, calculator, calendar, clock, default, documents, note), r..x = the options in the same order. */
public abstract class ActivityAppIdentityBinding extends PlainDataBinding {
    public final ImageView j, k, l, m, n, o, p;
    public final LinearLayout rootContainer, r, s, t, u, v, w, x;
    public final ToolbarBinding toolbar;

    public ActivityAppIdentityBinding(Object bindingComponent, View root, int localFieldCount, ImageView checkApplock,
            ImageView checkCalculator, ImageView checkCalendar, ImageView checkClock, ImageView checkDefault,
            ImageView checkDocuments, ImageView checkNote, LinearLayout rootContainer, LinearLayout optionApplock,
            LinearLayout optionCalculator, LinearLayout optionCalendar, LinearLayout optionClock, LinearLayout optionDefault,
            LinearLayout optionDocuments, LinearLayout optionNote, ToolbarBinding toolbar) {
        super(bindingComponent, root, localFieldCount);
        j = checkApplock; k = checkCalculator; l = checkCalendar; m = checkClock; n = checkDefault; o = checkDocuments; p = checkNote;
        this.rootContainer = rootContainer;
        r = optionApplock; s = optionCalculator; t = optionCalendar; u = optionClock; v = optionDefault; w = optionDocuments; x = optionNote;
        this.toolbar = toolbar;
    }
}

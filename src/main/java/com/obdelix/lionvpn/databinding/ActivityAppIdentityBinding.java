/*
 * Holds the launcher-identity screen's views as public final fields: an image and a clickable row
 * for each identity option, the root container and the included toolbar's binding. The class is
 * abstract, so a subclass finds the views and passes them into the constructor, which stores each
 * one unchanged. PlainDataBinding turns off expression binding, so nothing here updates the views
 * after construction.
 */
package com.obdelix.lionvpn.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Base binding of activity_app_identity: the check mark and the option row of each launcher identity. */
public abstract class ActivityAppIdentityBinding extends PlainDataBinding {
    public final ImageView checkApplock, checkCalculator, checkCalendar, checkClock, checkDefault, checkDocuments, checkNote;
    public final LinearLayout rootContainer, optionApplock, optionCalculator, optionCalendar, optionClock, optionDefault,
            optionDocuments, optionNote;
    /**
     * The included toolbar layout has its own binding, which is exposed whole rather than as
     * separate views.
     */
    public final ToolbarBinding toolbar;

    /**
     * Arguments must come in exactly this order: with many parameters of the same type, a swapped
     * pair still compiles but wires the wrong view into a field.
     */
    public ActivityAppIdentityBinding(Object bindingComponent, View root, int localFieldCount, ImageView checkApplock,
            ImageView checkCalculator, ImageView checkCalendar, ImageView checkClock, ImageView checkDefault,
            ImageView checkDocuments, ImageView checkNote, LinearLayout rootContainer, LinearLayout optionApplock,
            LinearLayout optionCalculator, LinearLayout optionCalendar, LinearLayout optionClock, LinearLayout optionDefault,
            LinearLayout optionDocuments, LinearLayout optionNote, ToolbarBinding toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.checkApplock = checkApplock;
        this.checkCalculator = checkCalculator;
        this.checkCalendar = checkCalendar;
        this.checkClock = checkClock;
        this.checkDefault = checkDefault;
        this.checkDocuments = checkDocuments;
        this.checkNote = checkNote;
        this.rootContainer = rootContainer;
        this.optionApplock = optionApplock;
        this.optionCalculator = optionCalculator;
        this.optionCalendar = optionCalendar;
        this.optionClock = optionClock;
        this.optionDefault = optionDefault;
        this.optionDocuments = optionDocuments;
        this.optionNote = optionNote;
        this.toolbar = toolbar;
    }
}

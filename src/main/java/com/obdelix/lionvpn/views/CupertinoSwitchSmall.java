/*
 * Narrows the base switch's listener type. Listeners implement the switch-specific callback, and
 * the default bridge method casts the reported switch before forwarding to it.
 */
package com.obdelix.lionvpn.views;

import android.content.Context;
import android.util.AttributeSet;

/** The Settings rows' switch: a CupertinoSwitch whose listener receives the CupertinoSwitchSmall itself. */
public class CupertinoSwitchSmall extends CupertinoSwitch {

    public interface OnStateChangeListener extends CupertinoSwitch.OnStateChangeListener {
        void onCheckedChanged(CupertinoSwitchSmall switchView, boolean checked);

        @Override
        default void onCheckedChanged(CupertinoSwitch switchView, boolean checked) {
            // The cast holds as long as the base class reports the switch this listener was set
            // on.
            onCheckedChanged((CupertinoSwitchSmall) switchView, checked);
        }
    }

    public CupertinoSwitchSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        super.setOnStateChangeListener(listener);
    }
}

/*
 * Builds the settings screen. onCreateView inflates the layout, applies the theme through a
 * Helper, and wires two rows to open the split-tunneling and language activities. It then binds
 * four CupertinoSwitch toggles to boolean values read and written through Helper under the static
 * KEY_ constants, and fills every title and description from translated text. Each switch gets its
 * stored state before its listener is attached. The network-boost switch is also gated on
 * Helper.isPremium and redirects non-premium users to the Premium activity. The white-mode switch
 * relaunches MainActivity when it changes.
 */
package com.obdelix.lionvpn.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obdelix.lionvpn.MainActivity;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.others.CupertinoSwitch;
import com.obdelix.lionvpn.ui.Languages;
import com.obdelix.lionvpn.ui.Premium;
import com.obdelix.lionvpn.ui.SplitTunneling;

/**
 * Holds no settings state of its own; each toggle reads and writes through helper, so the stored
 * values outlive the fragment and its views.
 */
public class SettingsFragment extends Fragment {
    /**
     * Keys are public, static and not final, so any class can read them, and code that reassigns
     * one changes which stored value every later read and write in this fragment uses.
     */
    public static String KEY_REMEMBER_SERVER = "settings.remember_server";
    public static String KEY_STARTUP_CONNECTION = "settings.startup_connection";
    public static String KEY_NETWORK_BOOST = "settings.network_boost";
    public static String KEY_WHITE_MODE = "settings.white_mode_switch";
    /**
     * Static, so one reference is shared by every instance of this fragment; onCreateView never
     * assigns it, and getAd_container returns whatever is stored here, which stays null until
     * something else sets it.
     */
    public static LinearLayout ad_container;
    Helper helper;
    CupertinoSwitch remember_server_switch;
    LinearLayout splittunnel_btn;
    LinearLayout language_btn;
    CupertinoSwitch boost_connection_switch;
    LinearLayout root_boost_network;
    CupertinoSwitch startup_connection_switch;
    CupertinoSwitch white_mode_switch;

    public static LinearLayout getAd_container() {
        return ad_container;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // A new Helper is built on each view creation, bound to the host context; requireContext
        // throws if the fragment is not attached, which cannot happen during onCreateView.
        helper = new Helper(requireContext());
        helper.setTheme();

        boost_connection_switch = rootView.findViewById(R.id.boost_connection_switch);
        language_btn = rootView.findViewById(R.id.language_btn);
        root_boost_network = rootView.findViewById(R.id.root_boost_network);

        splittunnel_btn = rootView.findViewById(R.id.splittunnel_btn);
        splittunnel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(requireContext(), SplitTunneling.class));
            }
        });

        language_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(requireContext(), Languages.class));
            }
        });

        remember_server_switch = rootView.findViewById(R.id.remember_server_switch);
        // The stored value is applied before the listener below is attached, so this initial
        // setChecked never reaches the callbacks that would write the value back.
        remember_server_switch.setChecked(helper.getBoolean(KEY_REMEMBER_SERVER));
        // The on and off callbacks each persist a fixed true or false, while onChanged is left
        // empty, so the stored value follows the last direction the switch reported.
        remember_server_switch.setOnStateChangeListener(new CupertinoSwitch.OnStateChangeListener() {
            @Override
            public void onSwitchOff(CupertinoSwitch cSwitch) {
                helper.putBoolean(KEY_REMEMBER_SERVER, false);
            }

            @Override
            public void onSwitchOn(CupertinoSwitch cSwitch) {
                helper.putBoolean(KEY_REMEMBER_SERVER, true);
            }

            @Override
            public void onChanged(CupertinoSwitch cSwitch, boolean checked) {

            }
        });
        boost_connection_switch = rootView.findViewById(R.id.boost_connection_switch);
        // The stored boost value is only read here; the listener below never writes
        // KEY_NETWORK_BOOST, so toggling the switch leaves the stored value unchanged.
        boost_connection_switch.setChecked(helper.getBoolean(KEY_NETWORK_BOOST));
        // For a non-premium user the switch is disabled, but the surrounding row stays enabled, so
        // a tap on the row still reaches the click listener that opens Premium.
        if (helper.isPremium()) {
            boost_connection_switch.setEnabled(true);
        } else {
            boost_connection_switch.setEnabled(false);
        }
        root_boost_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!helper.isPremium()) {
                    startActivity(new Intent(requireContext(), Premium.class));
                }
            }
        });
        // Both callbacks do the same thing. They re-check premium status at the moment of the
        // toggle, then enable or disable the switch and its row together. A non-premium user is
        // also sent to Premium. Once root_boost_network is disabled, taps on it no longer fire its
        // click listener, so the redirect from the row stops until the view is rebuilt.
        boost_connection_switch.setOnStateChangeListener(new CupertinoSwitch.OnStateChangeListener() {
            @Override
            public void onSwitchOff(CupertinoSwitch cSwitch) {
                if (helper.isPremium()) {
                    boost_connection_switch.setEnabled(true);
                    root_boost_network.setEnabled(true);
                } else {
                    boost_connection_switch.setEnabled(false);
                    root_boost_network.setEnabled(false);
                    startActivity(new Intent(requireContext(), Premium.class));
                }
            }

            @Override
            public void onSwitchOn(CupertinoSwitch cSwitch) {
                if (helper.isPremium()) {
                    boost_connection_switch.setEnabled(true);
                    root_boost_network.setEnabled(true);
                } else {
                    boost_connection_switch.setEnabled(false);
                    root_boost_network.setEnabled(false);
                    startActivity(new Intent(requireContext(), Premium.class));
                }
            }

            @Override
            public void onChanged(CupertinoSwitch cSwitch, boolean checked) {

            }
        });
        startup_connection_switch = rootView.findViewById(R.id.startup_connection_switch);
        startup_connection_switch.setChecked(helper.getBoolean(KEY_STARTUP_CONNECTION));
        // Persists the connect-on-startup choice the same way as the remember-server switch; this
        // fragment only stores the flag.
        startup_connection_switch.setOnStateChangeListener(new CupertinoSwitch.OnStateChangeListener() {
            @Override
            public void onSwitchOff(CupertinoSwitch cSwitch) {
                helper.putBoolean(KEY_STARTUP_CONNECTION, false);
            }

            @Override
            public void onSwitchOn(CupertinoSwitch cSwitch) {
                helper.putBoolean(KEY_STARTUP_CONNECTION, true);
            }

            @Override
            public void onChanged(CupertinoSwitch cSwitch, boolean checked) {

            }
        });
        white_mode_switch = rootView.findViewById(R.id.white_mode_switch);
        white_mode_switch.setChecked(helper.getBoolean(KEY_WHITE_MODE));
        white_mode_switch.setOnStateChangeListener(new CupertinoSwitch.OnStateChangeListener() {
            @Override
            public void onSwitchOff(CupertinoSwitch cSwitch) {
                helper.putBoolean(KEY_WHITE_MODE, false);
            }

            @Override
            public void onSwitchOn(CupertinoSwitch cSwitch) {
                helper.putBoolean(KEY_WHITE_MODE, true);
            }

            // Any change restarts the UI so the new theme takes effect. The toast shows first,
            // then a fresh MainActivity is started, and only afterwards is the current activity
            // finished. Starting before finishing keeps a visible activity in the task. The
            // instanceof check skips finish when the context is not an Activity, for example a
            // wrapped context, leaving the old screen open.
            @Override
            public void onChanged(CupertinoSwitch cSwitch, boolean checked) {
                Toast.makeText(requireContext(), "Restarting!", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(requireContext(), MainActivity.class));
                if (requireContext() instanceof Activity) {
                    ((Activity) requireContext()).finish();
                }
            }
        });
        TextView boost_network_title = rootView.findViewById(R.id.boost_network_title);
        TextView language_title = rootView.findViewById(R.id.language_title);
        TextView language_description = rootView.findViewById(R.id.language_description);
        TextView white_mode_title = rootView.findViewById(R.id.white_mode_title);
        TextView white_mode_description = rootView.findViewById(R.id.white_mode_description);

        TextView remember_server_description = rootView.findViewById(R.id.remember_server_description);
        TextView remember_server_title = rootView.findViewById(R.id.remember_server_title);
        TextView split_tunnel_title = rootView.findViewById(R.id.split_tunnel_title);
        TextView split_tunnel_description = rootView.findViewById(R.id.split_tunnel_description);
        TextView startup_connection_title = rootView.findViewById(R.id.startup_connection_title);
        TextView startup_connection_description = rootView.findViewById(R.id.startup_connection_description);
        TextView boost_network_description = rootView.findViewById(R.id.boost_network_description);
        // Each label passes a translation key plus an English default string to
        // helper.getTranslatedText, so changing a key here means the matching entry in the
        // translation data must use the same name.
        language_description.setText(helper.getTranslatedText("txt_language_description", "Select the language you want from here, we support 150+ languages around the world."));
        language_title.setText(helper.getTranslatedText("txt_language", "Language"));
        boost_network_title.setText(helper.getTranslatedText("txt_boost_network", "Boost Connection"));
        boost_network_description.setText(helper.getTranslatedText("txt_boost_network_description", "Enabling this will start a vpn connection to a fastest server on application start."));
        white_mode_description.setText(helper.getTranslatedText("txt_white_mode_description", "You can change the theme from here"));
        white_mode_title.setText(helper.getTranslatedText("txt_white_mode", "White Mode"));
        remember_server_description.setText(helper.getTranslatedText("txt_remember_server_description", "Enabling this will remember the previously connected server, to make auto connection later."));
        remember_server_title.setText(helper.getTranslatedText("txt_remember_server", "Remember Last Server"));
        startup_connection_title.setText(helper.getTranslatedText("txt_startup_connection", "Connect on Startup"));
        startup_connection_description.setText(helper.getTranslatedText("txt_startup_connection_description", "Enabling this will start a vpn connection to a fastest server on application start."));
        split_tunnel_title.setText(helper.getTranslatedText("split_tunneling", "Split Tunnel"));
        split_tunnel_description.setText(helper.getTranslatedText("split_tunneling_description", "Choose which apps will use the VPN and which will use your regular internet connection"));
        // The view returned here is the one whose children hold the listeners above; the switch
        // and row fields keep references to it until the next onCreateView replaces them.
        return rootView;
    }
}

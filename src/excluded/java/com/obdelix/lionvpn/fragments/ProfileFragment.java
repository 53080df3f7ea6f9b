/*
 * Shows the user's profile screen and runs its two referral flows: redeeming someone else's refer
 * code, and trading ten referrals for premium time. onCreateView inflates the layout and builds a
 * Helper and an ApiBuilder. setUpIds then looks up the views, fills the labels from values Helper
 * has stored, and wires the copy and live-chat taps. The submit and withdraw buttons each start a
 * chain of network calls, and each step is sent only from the previous step's success callback.
 * Every callback does its UI work through runOnUiThread, which dismisses the loading dialog and
 * reports the outcome; a successful claim restarts MainActivity.
 */
package com.obdelix.lionvpn.fragments;

import M6.G_2;
import M6.N_2;
import M6.k_2;
import M6.l_2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

import com.google.android.gms.internal.ads.Uy;
import com.obdelix.lionvpn.MainActivity;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.ui.Premium;

import e5.a_2;

import f5.g_2;

import im.crisp.client.ChatActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most view fields are assigned only inside setUpIds, so fields such as btn_submit stay null until
 * onCreateView has called it.
 */
public class ProfileFragment extends Fragment {

    /**
     * Static, so getAd_container reads it without a fragment instance, and every ProfileFragment
     * shares the same value.
     */
    public static LinearLayout ad_container;
    LinearLayout section_withdraw;
    LinearLayout section_my_refer_details;
    LinearLayout section_refer;
    EditText et_refer_code;
    EditText et_total_refer;
    EditText et_total_claimed;
    EditText et_last_refer;
    Button btn_submit;
    Button btn_withdraw;
    Helper helper;
    TextView txt_profile_registration;
    TextView txt_profile_user_type;
    TextView device_id;
    TextView withdraw_details;
    TextView frame_live_chat;
    TextView et_info_refer_code;
    ApiBuilder apiBuilder;

    /**
     * Set in the withdraw click handler to the refer total minus ten, then read inside the nested
     * success callback. These are fields because a local changed with -= is not effectively final,
     * so the anonymous callback classes could not capture it.
     */
    private int total_ref;
    /**
     * The claim count plus one, computed alongside total_ref. For example, a stored claim count of
     * 3 becomes 4, and it is handed to helper only after the premium activation reply passes its
     * status check.
     */
    private int total_refer_cl;

    public static LinearLayout getAd_container() {
        return ad_container;
    }

    /**
     * Must run before the listeners in onCreateView are attached, because this is where btn_submit
     * and btn_withdraw are assigned. It also needs helper to exist, since nearly every label comes
     * from helper.getTranslatedText with a key and an English fallback.
     */
    private void setUpIds(View root_view) {


        // Live chat
        frame_live_chat = root_view.findViewById(R.id.frame_live_chat);
        frame_live_chat.setText(helper.getTranslatedText("frame_live_chat", "Live chat"));
        // Premium users open ChatActivity on tap; everyone else is sent to the Premium screen
        // instead.
        frame_live_chat.setOnClickListener(view -> {
            if(helper.isPremium()){
                Intent intent = new Intent(requireContext(), ChatActivity.class);
                startActivity(intent);
            } else {
                Intent guideIntent = new Intent(requireContext(), Premium.class);
                startActivity(guideIntent);
            }
        });


        withdraw_details = root_view.findViewById(R.id.withdraw_details);
        section_refer = root_view.findViewById(R.id.section_refer);
        section_my_refer_details = root_view.findViewById(R.id.section_my_refer_details);
        section_withdraw = root_view.findViewById(R.id.section_withdraw);
        et_refer_code = root_view.findViewById(R.id.et_refer_code);
        et_info_refer_code = root_view.findViewById(R.id.et_info_refer_code);
        et_total_refer = root_view.findViewById(R.id.et_total_refer);
        et_last_refer = root_view.findViewById(R.id.et_last_refer);
        et_total_claimed = root_view.findViewById(R.id.et_total_claimed);
        device_id = root_view.findViewById(R.id.et_device_id);
        btn_submit = root_view.findViewById(R.id.btn_submit);
        btn_withdraw = root_view.findViewById(R.id.btn_withdraw);

        // The refer-entry section is shown when the stored referer is empty or contains "null" or
        // "no" (a value such as "none" matches). Any other value hides it.
        if(helper.getReferer().isEmpty() || helper.getReferer().contains("null") ||
                helper.getReferer().contains("no") || helper.getReferer().equals("null")){
            section_refer.setVisibility(View.VISIBLE);
        } else {
            section_refer.setVisibility(View.GONE);
        }

        // Tapping the profile ID copies the raw device ID, not the translated label text shown in
        // the view.
        device_id.setOnClickListener(view->{
            copyToClipboard(helper.getDeviceId());
        });


        // Each stat line is a translated prefix followed by the raw stored value. The refer-code
        // line's tap handler below copies only the code itself.
        et_info_refer_code.setText(helper.getTranslatedText("refer_code", "Refer Code: ") + helper.getReferCode());
        et_total_refer.setText(helper.getTranslatedText("total_refer", "Total Refer: ") + helper.getTotalRefer());
        et_last_refer.setText(helper.getTranslatedText("last_refer", "Last Refer: ") + helper.getLastRefer());
        et_total_claimed.setText(helper.getTranslatedText("total_claimed", "Total Claimed: ") + helper.getTotalReferClaim());

        // Premium users always get the grey button. Free users get the green drawable only at 10
        // or more referrals, so 9 shows grey and 10 shows green. The count goes through
        // Integer.parseInt, so the stored total must be a decimal integer string.
        if(helper.isPremium()) {
            btn_withdraw.setBackground(requireContext().getDrawable(R.drawable.grey_shape));
        } else {
            if (Integer.parseInt(helper.getTotalRefer()) >= 10) {
                btn_withdraw.setBackground(requireContext().getDrawable(R.drawable.green_btn_inactive));
            } else {
                btn_withdraw.setBackground(requireContext().getDrawable(R.drawable.grey_shape));
            }
        }

        et_info_refer_code.setOnClickListener(view->{
            copyToClipboard(helper.getReferCode());
        });

        txt_profile_registration = root_view.findViewById(R.id.txt_profile_registration);
        txt_profile_user_type = root_view.findViewById(R.id.txt_profile_user_type);
        // Only the text before the first space of the stored registration time is kept. A value
        // with no space is used whole, and an empty value splits into one empty element, so index
        // 0 always exists.
        String[] registrationTime = helper.getRegisterTime().split(" ");
        String onlyDate = registrationTime[0];
        txt_profile_registration.setText(helper.getTranslatedText("registration", "Registration: ") + onlyDate);
        withdraw_details.setText(helper.getTranslatedText("withdraw_details", "Refer 10 friends and enjoy 7 days of free premium access!"));
        if(helper.isPremium()) {
            txt_profile_user_type.setText(helper.getTranslatedText("type_premium", "User Type: Premium"));
        } else {
            txt_profile_user_type.setText(helper.getTranslatedText("type_free", "User Type: Free"));
        }

        TextView txt_have_a_refer_code = root_view.findViewById(R.id.txt_have_a_refer_code);

        btn_withdraw.setText(helper.getTranslatedText("btn_withdraw", "Claim Premium"));
        txt_have_a_refer_code.setText(helper.getTranslatedText("have_a_refer_code", "Have a refer code?"));
        btn_submit.setText(helper.getTranslatedText("btn_submit", "Submit"));
        device_id.setText(helper.getTranslatedText("profile_id", "Profile ID: ") + helper.getDeviceId());
    }

    /**
     * Replaces the system clipboard's primary clip with plain text labelled "Copied Text". It then
     * passes the "txt_copied" key, its fallback, the context and Toast.LENGTH_SHORT to Uy.p.
     */
    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        Uy.p(helper, "txt_copied", "Text copied to clipboard", requireContext(), Toast.LENGTH_SHORT);
    }

    /**
     * Network replies arrive after the user may have left this screen, so the action runs on the
     * UI thread only while the fragment is still attached.
     */
    private void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        // When the fragment has no activity, the action is dropped and none of the callback's UI
        // work runs, including the popup.a call.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded()) action.run();
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root_view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Helper is created from the attached context each time the view is inflated. setTheme
        // runs before setUpIds reads any stored values or sets text.
        helper = new Helper(requireContext());
        helper.setTheme();

        apiBuilder = new ApiBuilder(requireContext());
        // init runs here, before any click listener can call getApiClient on this ApiBuilder.
        apiBuilder.init();

        // Called before the two setOnClickListener calls below, because those buttons are assigned
        // only inside setUpIds; reversing the order would dereference null fields.
        setUpIds(root_view);

        btn_submit.setOnClickListener(view->{
            // A new loading popup is built on every tap, even when the code then fails validation.
            // Only the valid-code branch goes on to call popup.c, and each later outcome calls
            // popup.a.
            a_2 popup = new a_2(requireContext());
            Dialog dialog = popup.a;
            Context popupContext = popup.b;
            // Bind the loading layout into the dialog
            View popupView = LayoutInflater.from(popupContext).inflate(R.layout.dialog_loading, null, false);
            ViewDataBinding dataBinder = DataBindingUtil.a.getDataBinder(null, popupView, R.layout.dialog_loading);
            dialog.setContentView(dataBinder.c);
            // A transparent window background leaves only the inflated dialog_loading layout
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.b();
            // Color loading
            g_2 binder = (g_2) dataBinder;
            ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.c(popupContext, R.color.blue_new));
            binder.l.setIndeterminateTintList(colorStateList);

            String et_refer_code_string = et_refer_code.getText().toString();
            // Codes shorter than six characters get an inline error and focus, and no request is
            // sent. For example, "abc12" is rejected while "abc123" goes to the server.
            if(et_refer_code_string.isEmpty() || et_refer_code_string.length() < 6){
                et_refer_code.setError(helper.getTranslatedText("need_valid_refer_code", "Required a valid code!"));
                et_refer_code.requestFocus();
            } else {
                popup.c();
                // The first request looks up the entered code. The second, nested request is sent
                // only from this call's success path, so the lookup always completes before any
                // update is sent.
                apiBuilder.getApiClient().b(apiBuilder.getReferData(et_refer_code_string)).f(new l_2() {
                    @Override
                    public void onFailure(@NonNull k_2 call, @NonNull IOException e) {

                        // A failure here is shown like a bad code: popup.a runs, the message is
                        // passed to Uy.p, and the field is marked with the validation error and
                        // refocused.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                popup.a();
                                Uy.p(helper, "invalid_refer_code", "Invalid refer code!", requireContext(), Toast.LENGTH_SHORT);
                                et_refer_code.setError(helper.getTranslatedText("need_valid_refer_code", "Required a valid code!"));
                                et_refer_code.requestFocus();
                            }
                        });
                    }

                    @Override
                    public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                        // When response.A() is false, the else branch below shows the refer-failed
                        // message without reading the body.
                        if(response.A()){
                            try {
                                String responseData = response.g.K();
                                JSONObject jsonObject = new JSONObject(responseData);
                                // Expects a "referData" object holding refer_code, total_refer and
                                // total_refer_claim. A missing key or malformed JSON throws
                                // JSONException, which ends in the catch below with the
                                // refer-failed message.
                                jsonObject = jsonObject.getJSONObject("referData");
                                String refer_code = jsonObject.getString("refer_code");
                                String total_refer = jsonObject.getString("total_refer");
                                String total_refer_claim = jsonObject.getString("total_refer_claim");

                                // Counts this redemption by reading and rewriting the number as a
                                // string, so "4" becomes "5". The server therefore receives an
                                // absolute total rather than an increment.
                                total_refer = String.valueOf((Integer.parseInt(total_refer) + 1));
                                // Sends back the looked-up refer code, the new total, the value
                                // from helper.getCurrentDateTime, the unchanged claim count, and
                                // this user's own refer code.
                                apiBuilder.getApiClient().b(apiBuilder.submitReferData(refer_code, total_refer, helper.getCurrentDateTime(false, false, false, true), total_refer_claim, helper.getReferCode())).f(new l_2() {
                                    @Override
                                    public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                popup.a();
                                                Uy.p(helper, "refer_failed", "Refer Failed, Please recheck information!", requireContext(), Toast.LENGTH_SHORT);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Stores the looked-up code as this user's referer
                                                // before hiding the section, so the check in
                                                // setUpIds finds a stored referer on later visits.
                                                helper.setReferer(refer_code);
                                                popup.a();
                                                section_refer.setVisibility(View.GONE);
                                                Uy.p(helper, "refer_done", "Refer Success!", requireContext(), Toast.LENGTH_SHORT);
                                            }
                                        });
                                    }
                                });


                            } catch (JSONException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        popup.a();
                                        Uy.p(helper, "refer_failed", "Refer Failed, Please recheck information!", requireContext(), Toast.LENGTH_SHORT);
                                    }
                                });
                            }

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    popup.a();
                                    Uy.p(helper, "refer_failed", "Refer Failed, Please recheck information!", requireContext(), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                });
            }
        });

        btn_withdraw.setOnClickListener(view->{
            // Premium users cannot claim; the message is shown and no request is made.
            if(helper.isPremium()){
                Uy.p(helper, "cannot_claim_you_already_subscribed", "Can't claim, You already have a subscription running!", requireContext(), Toast.LENGTH_SHORT);
            } else {
                // Claim premium
                if (Integer.parseInt(helper.getTotalRefer()) >= 10) {
                    // Same loading popup setup as the submit button, but here it is built only
                    // after the ten-referral check has passed.
                    a_2 popup = new a_2(requireContext());
                    Dialog dialog = popup.a;
                    Context popupContext = popup.b;
                    // Bind the loading layout into the dialog
                    View popupView = LayoutInflater.from(popupContext).inflate(R.layout.dialog_loading, null, false);
                    ViewDataBinding dataBinder = DataBindingUtil.a.getDataBinder(null, popupView, R.layout.dialog_loading);
                    dialog.setContentView(dataBinder.c);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popup.b();
                    // Color loading
                    g_2 binder = (g_2) dataBinder;
                    ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.c(popupContext, R.color.blue_new));
                    binder.l.setIndeterminateTintList(colorStateList);

                    popup.c();
                    String refer_code = helper.getReferCode();
                    // Each claim spends ten referrals: a stored total of 12 leaves total_ref at 2,
                    // and a claim count of 3 becomes 4. Both come from helper's stored values, not
                    // from fresh server data.
                    total_ref = Integer.parseInt(helper.getTotalRefer());
                    total_ref -= 10;
                    total_refer_cl = Integer.parseInt(helper.getTotalReferClaim());
                    total_refer_cl += 1;

                    // The referral totals are sent to the server first. Premium is requested only
                    // after this reply parses with status "200", so a later activation failure
                    // comes after the new counts were already sent.
                    apiBuilder.getApiClient().b(apiBuilder.updateReferData(refer_code, String.valueOf(total_ref), String.valueOf(total_refer_cl))).f(new l_2() {
                        @Override
                        public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    popup.a();
                                    Uy.p(helper, "withdraw_refer_failed", "Failed to withdraw refer!", requireContext(), Toast.LENGTH_SHORT);
                                }
                            });
                        }

                        @Override
                        public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                            if(response.A()){
                                String responseData = response.g.K();

                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(responseData);

                                    String status = jsonObject.getString("status");
                                    // The status string must equal "200" exactly; getString also
                                    // turns a numeric 200 into "200". Any other value leads to the
                                    // withdraw-failed message, and a missing key leads to it
                                    // through the JSONException catch.
                                    if(status.equals("200")){

                                        // Activate the premium reward for the claimed refers
                                        apiBuilder.getApiClient().b(apiBuilder.activatePremium(helper.getDeviceId(), "Claimed Refer", ApiBuilder.dayPremiumForRefer)).f(new l_2() {
                                            @Override
                                            public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        e.printStackTrace();
                                                        popup.a();
                                                        Uy.p(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", requireContext(), Toast.LENGTH_SHORT);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                                                if(response.A()){
                                                    String responseData = response.g.K();

                                                    JSONObject jsonObject = null;
                                                    try {
                                                        jsonObject = new JSONObject(responseData);

                                                        String status = jsonObject.getString("status");
                                                        // Here the status only has to contain "200", so both
                                                        // "200" and "200 OK" pass; other values show the
                                                        // activation failure message.
                                                        if(status.contains("200")){

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    popup.a();
                                                                    helper.setTotalReferClaim(String.valueOf(total_ref));
                                                                    helper.setTotalReferClaim(String.valueOf(total_refer_cl));
                                                                    Uy.p(helper, "premium_activated", "Activated Premium, Restarting!", requireContext(), Toast.LENGTH_SHORT);
                                                                    // After the success message, a new MainActivity is
                                                                    // started. When the fragment's context is an
                                                                    // Activity, that activity is finished so the new one
                                                                    // replaces the current screen.
                                                                    Intent intent = new Intent(requireContext(), MainActivity.class);
                                                                    startActivity(intent);
                                                                    if (requireContext() instanceof Activity) {
                                                                        ((Activity) requireContext()).finish();
                                                                    }
                                                                }
                                                            });
                                                        }else {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    popup.a();
                                                                    Uy.p(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", requireContext(), Toast.LENGTH_SHORT);
                                                                }
                                                            });
                                                        }
                                                    } catch (Exception e) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                e.printStackTrace();
                                                                popup.a();
                                                                Uy.p(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", requireContext(), Toast.LENGTH_SHORT);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            popup.a();
                                                            Uy.p(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", requireContext(), Toast.LENGTH_SHORT);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                popup.a();
                                                Uy.p(helper, "withdraw_refer_failed", "Failed to withdraw refer!", requireContext(), Toast.LENGTH_SHORT);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            popup.a();
                                            Uy.p(helper, "withdraw_refer_failed", "Failed to withdraw refer!", requireContext(), Toast.LENGTH_SHORT);
                                        }
                                    });
                                    e.printStackTrace();
                                }

                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        popup.a();
                                        Uy.p(helper, "withdraw_refer_failed", "Failed to withdraw refer!", requireContext(), Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                    });

                } else {
                    // With fewer than ten referrals nothing is sent, and the button is set back to
                    // the grey drawable.
                    Uy.p(helper, "cannot_claim_you_dont_have_points", "Can't claim, You don't have sufficient refer point!", requireContext(), Toast.LENGTH_SHORT);
                    btn_withdraw.setBackground(requireContext().getDrawable(R.drawable.grey_shape));
                }

            }
        });

        return root_view;
    }
}

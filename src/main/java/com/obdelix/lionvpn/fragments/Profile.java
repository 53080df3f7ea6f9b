/*
 * Shows a user profile screen inside a Fragment. onCreateView takes the GlobalViewModel and
 * AdManager from MainApplication, binds the views, and subscribes setter methods to view-model
 * LiveData on the view lifecycle, so each value change repaints one field. Taps open other
 * activities, call back into a hosting Dashboard, or build dialogs for editing the profile,
 * requesting a server location and rating; edits go out through DashboardApiHelper or
 * GlobalViewModel.submitFeedback and are written back into the view model. A banner ad is
 * requested on resume and removed on pause, gated by view-model flags, location and a block list.
 * Rewarded ads add bandwidth through the view model, with failed show attempts retried on a
 * main-thread handler, and a card turns the remaining megabytes into a used amount and percentage.
 */
package com.obdelix.lionvpn.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.network.DashboardApiHelper;
import com.obdelix.lionvpn.screens.AIChatActivity;
import com.obdelix.lionvpn.screens.About;
import com.obdelix.lionvpn.screens.ContactUs;
import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.screens.Settings;
import com.obdelix.lionvpn.utils.AdManager;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Most view fields are null-checked before use, so a layout without a given id skips that feature
 * instead of failing.
 */
public class Profile extends Fragment {
    
    /**
     * Display fields filled by bindViews; the text of deviceId is also read back by
     * onCopyUserIdClick when copying.
     */
    public TextView userName, userEmail, deviceId, registrationDate, activePlan, remainingBandwidth;
    public ImageView profileImage, verifiedIcon;
    /**
     * Icon on the request-server row, made visible only when premium status is explicitly false.
     */
    public ImageView premiumIcon;
    /**
     * Shown for free users and hidden for premium or unknown status, both by updateVerifiedIcon.
     */
    public LinearLayout bandwidthSection;
    public LinearLayout aiChatButton;
    
    // Bandwidth card views
    public LinearLayout bandwidthCard;
    /**
     * Card widgets drawn by updateBandwidthUi each time the remaining-bandwidth LiveData changes.
     */
    public ProgressBar bandwidthProgress;
    public TextView bandwidthUsed, bandwidthTotal, bandwidthPercentage, extraBandwidthText;
    public LinearLayout extraBandwidthButton;
    
    /**
     * Assigned first in onCreateView; every observer registration and setter reads it, so it must
     * be set before bindViews runs.
     */
    public GlobalViewModel viewModel;
    /**
     * Taken from MainApplication, with a locally built instance as fallback; loadBannerAd re-reads
     * the application copy on each call and replaces this one if found.
     */
    public AdManager adManager;
    public DashboardApiHelper apiHelper;
    public boolean isSyncing = false;
    /**
     * Holds the most recent edit-profile dialog; back, overlay and both update callbacks dismiss
     * whatever this field refers to when they run.
     */
    public Dialog bottomSheetDialog;
    
    // Ad helper
    public boolean bannerLoading = false;
    /**
     * Counts show failures within one rewarded-ad request; tryShowRewardAd resets it to 0 and
     * showRewardedAd gives up once it reaches 3.
     */
    public int failedAdAttempts = 0;
    /**
     * Main-looper handler used here only to schedule retryRewardAd; onPause and onDestroyView drop
     * its pending callbacks.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Receives the banner view from AdManager; it stays GONE until the banner callback reports a
     * loaded ad.
     */
    public FrameLayout bannerAdContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        
        MainApplication app = (MainApplication) requireActivity().getApplication();
        // The view model comes from MainApplication rather than a fragment-scoped provider.
        viewModel = app.getViewModel(GlobalViewModel.class);
        adManager = app.getAdManager();
        if (adManager == null) {
            // Fallback: create locally if not initialized globally
            adManager = new AdManager(requireContext(), viewModel);
        }
        // A new helper for each view creation; only submitProfileUpdate uses it.
        apiHelper = new DashboardApiHelper(requireContext());
        
        // bindViews runs before setupToolbar, which wires aiChatButton that bindViews assigns, and
        // before observeViewModel, so setters find their views bound when LiveData delivers.
        bindViews(view);
        setupToolbar(view);
        observeViewModel();
        
        // These two ids are used without a null check, so the layout must define them; the buttons
        // wired after this are optional.
        view.findViewById(R.id.edit_profile_button).setOnClickListener(this::onEditProfileClick);
        view.findViewById(R.id.about_button).setOnClickListener(this::onAboutClick);
        
        // Check if subscription button exists
        View subscriptionButton = view.findViewById(R.id.subscription_button);
        if (subscriptionButton != null) {
            subscriptionButton.setOnClickListener(this::onSubscriptionClick);
        }
        
        View contactUsButton = view.findViewById(R.id.contact_us_button);
        if (contactUsButton != null) {
            contactUsButton.setOnClickListener(this::onContactUsClick);
        }
        
        View settingsButton = view.findViewById(R.id.settings_button);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(this::onSettingsClick);
        }
        
        View requestServerButton = view.findViewById(R.id.request_server_button);
        if (requestServerButton != null) {
            requestServerButton.setOnClickListener(this::onRequestServerClick);
        }
        
        // Initialize ad container and observe ad free status
        bannerAdContainer = view.findViewById(R.id.profile_banner_ad_container);
        // Both banner observers ignore updates unless the fragment is added, resumed and visible;
        // onResume makes the first banner request itself.
        viewModel.observePremiumUser().observe(getViewLifecycleOwner(), this::onAdFreeChanged);
        viewModel.observeBannerOn().observe(getViewLifecycleOwner(), this::onBannerOnChanged);
        
        
        return view;
    }

    private void setupToolbar(View view) {
        // Setup toolbar title
        TextView toolbarTitle = view.findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(getString(R.string.profile));
        }
        
        // Setup menu button
        View btnMenu = view.findViewById(R.id.btn_menu);
        if (btnMenu != null) {
            btnMenu.setVisibility(View.VISIBLE);
            // The menu button is forced visible and opens the Dashboard drawer through
            // onMenuClick.
            btnMenu.setOnClickListener(this::onMenuClick);
        }
        
        // Setup AI Chat button
        if (aiChatButton != null) {
            aiChatButton.setOnClickListener(this::onAiChatClick);
        }
        
        // Setup Support button
        View btnSupport = view.findViewById(R.id.btn_support);
        if (btnSupport != null) {
            btnSupport.setVisibility(View.VISIBLE);
            // The support button gets the settings drawable only when it is an ImageView; its tap
            // opens Settings, the same screen as onSettingsClick.
            if (btnSupport instanceof android.widget.ImageView) {
                ((android.widget.ImageView) btnSupport).setImageResource(R.drawable.settings);
            }
            btnSupport.setOnClickListener(this::onSupportClick);
        }
        
        // Hide back button
        View btnBack = view.findViewById(R.id.btn_back);
        if (btnBack != null) {
            // Back and search are hidden because this screen sits at the top level of its host.
            btnBack.setVisibility(View.GONE);
        }
        
        // Hide search container
        View searchContainer = view.findViewById(R.id.toolbar_search_container);
        if (searchContainer != null) {
            searchContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Besides finding views, this registers the premium and remaining-bandwidth observers, so
     * viewModel must already be assigned.
     */
    private void bindViews(View view) {
        userName = view.findViewById(R.id.tv_user_name);
        userEmail = view.findViewById(R.id.tv_user_email);
        profileImage = view.findViewById(R.id.profile_image);
        verifiedIcon = view.findViewById(R.id.verified_icon);
        deviceId = view.findViewById(R.id.tv_device_id);
        registrationDate = view.findViewById(R.id.tv_registration_date);
        activePlan = view.findViewById(R.id.tv_active_plan);
        remainingBandwidth = view.findViewById(R.id.tv_remaining_bandwidth);
        aiChatButton = view.findViewById(R.id.ai_chat_btn);
        premiumIcon = view.findViewById(R.id.request_server_premium_icon);
        bandwidthSection = view.findViewById(R.id.layout_bandwidth_section);
        
        // Bind bandwidth card views
        bandwidthCard = view.findViewById(R.id.layout_bandwidth_card);
        bandwidthProgress = view.findViewById(R.id.pb_bandwidth_usage);
        bandwidthUsed = view.findViewById(R.id.tv_bandwidth_used);
        bandwidthTotal = view.findViewById(R.id.tv_bandwidth_total);
        bandwidthPercentage = view.findViewById(R.id.tv_bandwidth_percentage);
        extraBandwidthButton = view.findViewById(R.id.btn_get_extra_bandwidth);
        extraBandwidthText = view.findViewById(R.id.tv_get_extra_bandwidth);
        

        // Premium status ends up with three observers here, setActivePlan and onAdFreeChanged
        // being the others; each runs on every change of the value.
        viewModel.observePremiumUser().observe(getViewLifecycleOwner(), this::updateVerifiedIcon);
        // Each new remaining-bandwidth string updates the text row and redraws the bandwidth card.
        viewModel.observeRemainingBandwidthText().observe(getViewLifecycleOwner(), this::updateBandwidthUsage);
        

        if (extraBandwidthButton != null) {
            extraBandwidthButton.setOnClickListener(this::onBandwidthRequestClick);
        }
        
        // Copy button for user ID
        ImageView copyUserIdButton = view.findViewById(R.id.btn_copy_user_id);
        if (copyUserIdButton != null) {
            copyUserIdButton.setOnClickListener(this::onCopyUserIdClick);
        }
        

    }

    public final void observeViewModel() {
        // Every observer is bound to the view lifecycle, so it stops when the view is destroyed
        // and is registered again on the next onCreateView.
        viewModel.observeUserName().observe(getViewLifecycleOwner(), this::setUserName);
        viewModel.observeUserEmail().observe(getViewLifecycleOwner(), this::setUserEmail);
        viewModel.observeDeviceId().observe(getViewLifecycleOwner(), this::setDeviceId);
        viewModel.observeRegistrationDate().observe(getViewLifecycleOwner(), this::setRegistrationDate);
        viewModel.observePremiumUser().observe(getViewLifecycleOwner(), this::setActivePlan);
        viewModel.observeSelectedAvatar().observe(getViewLifecycleOwner(), this::setAvatar);
    }

    public final void setUserName(String name) {
        if (userName != null) {
            // Only show userName if name exists and is not empty
            boolean hasName = name != null && !name.isEmpty() && !name.trim().equalsIgnoreCase("N/A");
            if (hasName) {
                userName.setVisibility(View.VISIBLE);
                userName.setText(name);
            } else {
                userName.setVisibility(View.GONE);
            }
        }
        
        // Show verified icon only when a name exists
        if (verifiedIcon != null) {
            // Same test as above; verifiedIconVisibility repeats it so the icon agrees with the
            // name whichever observer runs last.
            boolean hasName = name != null && !name.isEmpty() && !name.trim().equalsIgnoreCase("N/A");
            verifiedIcon.setVisibility(hasName ? View.VISIBLE : View.GONE);
        }
    }

    public final void setUserEmail(String email) {
        if (userEmail != null) {
            // Only show userEmail if email exists and is not empty
            boolean hasEmail = email != null && !email.isEmpty() && !email.trim().equalsIgnoreCase("N/A");
            if (hasEmail) {
                userEmail.setVisibility(View.VISIBLE);
                userEmail.setText(email);
            } else {
                userEmail.setVisibility(View.GONE);
            }
        }
    }

    public final void setDeviceId(String id) {
        if (deviceId != null) {
            // The placeholder text is compared literally in onCopyUserIdClick, so both must change
            // together.
            deviceId.setText(id != null && !id.isEmpty() ? id : "Not Available");
        }
    }

    public final void setRegistrationDate(String date) {
        if (registrationDate != null) {
            if (date != null && !date.isEmpty()) {
                registrationDate.setText(date);
            } else {
                // A null or empty date is replaced with today's date from formatCurrentDate and
                // stored back through the view model.
                String currentDate = formatCurrentDate();
                registrationDate.setText(currentDate);
                viewModel.setRegistrationDate(currentDate);
            }
        }
    }

    public final void setActivePlan(Boolean isVerified) {
        if (activePlan != null) {
            // A null premium value renders as Free Plan.
            activePlan.setText(isVerified != null && isVerified ? "Premium Plan" : "Free Plan");
        }
    }

    public final void setAvatar(Integer type) {
        // A null avatar type leaves the current image in place.
        if (profileImage != null && type != null) {
            profileImage.setImageResource(getAvatarResource(type));
        }
    }

    public final void onEditProfileClick(View v) {
        showEditProfileDialog();
    }

    public final void onAboutClick(View v) {
        startActivity(new Intent(requireContext(), About.class));
    }

    public final void onSubscriptionClick(View v) {
        // Only a Dashboard host can switch tabs; on other hosts the tap does nothing. Index 4 is
        // passed as is.
        if (requireActivity() instanceof Dashboard) {
            ((Dashboard) requireActivity()).selectTab(4);
        }
    }

    public final void onContactUsClick(View v) {
        startActivity(new Intent(requireContext(), ContactUs.class));
    }

    public final void onSettingsClick(View v) {
        startActivity(new Intent(requireContext(), Settings.class));
    }

    public final void onRequestServerClick(View v) {
        showRequestServerDialog();
    }

    public final void onAdFreeChanged(Boolean adFree) {
        // Updates arriving while paused, hidden or detached are dropped; the next onResume
        // re-reads both flags through loadBannerAd.
        if (!isAdded() || !isResumed() || !isVisible()) {
            return;
        }
        
        // Boolean.TRUE.equals treats null as not premium, so a null value still goes through
        // loadBannerAd and its own checks.
        if (Boolean.TRUE.equals(adFree)) {
            clearBannerAd();
        } else {
            loadBannerAd();
        }
    }
    
    public final void onBannerOnChanged(Boolean bannerOn) {
        if (!isAdded() || !isResumed() || !isVisible()) {
            return;
        }
        
        // Load the banner when the banner switch is on and the user is not premium, otherwise clear it
        if (Boolean.TRUE.equals(bannerOn) && !Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())) {
            loadBannerAd();
        } else {
            clearBannerAd();
        }
    }
    
    public final void clearBannerAd() {
        // Resetting bannerLoading lets the next loadBannerAd start a new request even if an
        // earlier one never called back.
        bannerLoading = false;
        if (bannerAdContainer != null) {
            // destroyBannerAd is called only if the container held a child, so clearing an already
            // empty container leaves AdManager untouched.
            boolean hadContent = bannerAdContainer.getChildCount() > 0;
            bannerAdContainer.setVisibility(View.GONE);
            bannerAdContainer.removeAllViews();
            if (hadContent && adManager != null) {
                adManager.destroyBannerAd();
            }
        }
    }

    public final void updateVerifiedIcon(Boolean isVerified) {
        // Only an explicit false counts as free; null falls into the premium branch.
        if (isVerified != null && !isVerified) {
            // Free User
            if (premiumIcon != null) {
                premiumIcon.setVisibility(View.VISIBLE);
            }
            if (bandwidthSection != null) {
                bandwidthSection.setVisibility(View.VISIBLE);
            }
            if (verifiedIcon != null) {
                verifiedIcon.setImageResource(R.drawable.verified);
                // The drawable follows premium status, but visibility still depends on whether a
                // name is present.
                verifiedIcon.setVisibility(verifiedIconVisibility());
            }
        } else {
            // Verified User (Premium) or unknown status
            if (premiumIcon != null) {
                premiumIcon.setVisibility(View.GONE);
            }
            if (bandwidthSection != null) {
                bandwidthSection.setVisibility(View.GONE);
            }
            if (verifiedIcon != null) {
                verifiedIcon.setImageResource(R.drawable.verified_pro);
                verifiedIcon.setVisibility(verifiedIconVisibility());
            }
        }
    }

    /**
     * Reads the current LiveData value directly, so the result does not depend on which observer
     * fired first.
     */
    private int verifiedIconVisibility() {
        String name = viewModel.observeUserName().getValue();
        boolean hasName = name != null && !name.isEmpty() && !name.trim().equalsIgnoreCase("N/A");
        return hasName ? View.VISIBLE : View.GONE;
    }

    public final int getAvatarResource(int type) {
        // Types 2 to 6 map to their own drawables; 1 and any other number, such as 0 or 7, fall
        // back to avatar_1.
        switch (type) {
            case 2: return R.drawable.avatar_2;
            case 3: return R.drawable.avatar_3;
            case 4: return R.drawable.avatar_4;
            case 5: return R.drawable.avatar_5;
            case 6: return R.drawable.avatar_6;
            default: return R.drawable.avatar_1;
        }
    }

    public final String formatCurrentDate() {
        // The pattern gives the day without a leading zero, a short month name, a comma and a
        // four-digit year; Locale.ENGLISH keeps the month text the same whatever the device
        // language.
        return new SimpleDateFormat("d MMM, yyyy", Locale.ENGLISH).format(new Date());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Drops pending retryRewardAd runs so no ad retry fires while the fragment is paused.
            handler.removeCallbacksAndMessages(null);
        }
        // Removing the banner here pairs with loadBannerAd in onResume, so each resume requests a
        // new banner.
        clearBannerAd();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Covers the first load, since LiveData values delivered before resume are dropped by the
        // banner observers' guards.
        loadBannerAd();
    }
    
    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView, while bannerAdContainer still refers to this view's
        // container.
        clearBannerAd();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    public final void showEditProfileDialog() {
        // A plain Dialog laid out as a bottom sheet: full-size window, transparent background,
        // bottom gravity, and the layout's own overlay catching outside taps.
        bottomSheetDialog = new Dialog(requireContext());
        View bottomSheetView = LayoutInflater.from(requireContext())
                .inflate(R.layout.bottom_sheet_edit_profile, null);
        
        bottomSheetDialog.setContentView(bottomSheetView);
        
        // Make it full screen and position at bottom
        Window window = bottomSheetDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            // The window animation style is set through the attributes object before show is
            // called.
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        EditText fullNameEditText = bottomSheetView.findViewById(R.id.et_full_name);
        EditText emailEditText = bottomSheetView.findViewById(R.id.et_email);

        // Fields are prefilled only with non-empty cached values; otherwise they start empty.
        String cachedName = viewModel.observeUserName().getValue();
        String cachedEmail = viewModel.observeUserEmail().getValue();
        if (cachedName != null && !cachedName.isEmpty()) {
            fullNameEditText.setText(cachedName);
        }
        if (cachedEmail != null && !cachedEmail.isEmpty()) {
            emailEditText.setText(cachedEmail);
        }

        // One-element array so the click lambdas can change the chosen type; it starts at 1 when
        // no avatar is stored.
        final int[] selectedAvatarType = {
            viewModel.observeSelectedAvatar().getValue() != null ? viewModel.observeSelectedAvatar().getValue() : 1
        };

        // Avatar selection views
        ImageView avatar1 = bottomSheetView.findViewById(R.id.avatar_option_1);
        ImageView avatar2 = bottomSheetView.findViewById(R.id.avatar_option_2);
        ImageView avatar3 = bottomSheetView.findViewById(R.id.avatar_option_3);
        ImageView avatar4 = bottomSheetView.findViewById(R.id.avatar_option_4);
        ImageView avatar5 = bottomSheetView.findViewById(R.id.avatar_option_5);
        ImageView avatar6 = bottomSheetView.findViewById(R.id.avatar_option_6);

        // Avatar check indicators
        ImageView[] checkIndicators = {
            bottomSheetView.findViewById(R.id.avatar_check_1),
            bottomSheetView.findViewById(R.id.avatar_check_2),
            bottomSheetView.findViewById(R.id.avatar_check_3),
            bottomSheetView.findViewById(R.id.avatar_check_4),
            bottomSheetView.findViewById(R.id.avatar_check_5),
            bottomSheetView.findViewById(R.id.avatar_check_6)
        };

        // Check index i belongs to avatar type i + 1, so type 3 shows avatar_check_3; a type
        // outside 1 to 6 leaves every check hidden.
        Runnable updateAvatarSelection = () -> {
            for (int i = 0; i < checkIndicators.length; i++) {
                if (checkIndicators[i] != null) {
                    checkIndicators[i].setVisibility(
                        (i + 1 == selectedAvatarType[0]) ? View.VISIBLE : View.GONE
                    );
                }
            }
        };

        // Runs once so the stored avatar is marked before any tap.
        updateAvatarSelection.run();

        // Only changes the pending choice; nothing is saved until the update button passes the
        // array to submitProfileUpdate.
        View.OnClickListener avatarClickListener = v -> {
            int id = v.getId();
            if (id == R.id.avatar_option_1) {
                selectedAvatarType[0] = 1;
            } else if (id == R.id.avatar_option_2) {
                selectedAvatarType[0] = 2;
            } else if (id == R.id.avatar_option_3) {
                selectedAvatarType[0] = 3;
            } else if (id == R.id.avatar_option_4) {
                selectedAvatarType[0] = 4;
            } else if (id == R.id.avatar_option_5) {
                selectedAvatarType[0] = 5;
            } else if (id == R.id.avatar_option_6) {
                selectedAvatarType[0] = 6;
            }
            updateAvatarSelection.run();
        };

        if (avatar1 != null) avatar1.setOnClickListener(avatarClickListener);
        if (avatar2 != null) avatar2.setOnClickListener(avatarClickListener);
        if (avatar3 != null) avatar3.setOnClickListener(avatarClickListener);
        if (avatar4 != null) avatar4.setOnClickListener(avatarClickListener);
        if (avatar5 != null) avatar5.setOnClickListener(avatarClickListener);
        if (avatar6 != null) avatar6.setOnClickListener(avatarClickListener);

        // Back button
        ImageView backButton = bottomSheetView.findViewById(R.id.btn_back);
        // backButton, updateButton, overlay and the sheet container are used without null checks,
        // so the sheet layout must define them.
        backButton.setOnClickListener(this::onBottomSheetBackClick);

        // Update button
        LinearLayout updateButton = bottomSheetView.findViewById(R.id.btn_update_profile);
        TextView buttonText = bottomSheetView.findViewById(R.id.btn_update_text);
        ProgressBar buttonProgress = bottomSheetView.findViewById(R.id.btn_update_progress);

        // The listener hands over the edit fields, button parts and the avatar array so
        // submitProfileUpdate can validate and show its loading state.
        updateButton.setOnClickListener(v -> submitProfileUpdate(fullNameEditText, emailEditText, updateButton,
                buttonText, buttonProgress, selectedAvatarType, v));

        // Overlay click to dismiss
        View overlay = bottomSheetView.findViewById(R.id.overlay_background);
        overlay.setOnClickListener(this::onOverlayClick);

        // Prevent bottom sheet click from dismissing dialog
        View bottomSheetContainer = bottomSheetView.findViewById(R.id.bottom_sheet_container);
        bottomSheetContainer.setOnClickListener(v -> {
            // Do nothing - prevent click from propagating to overlay
        });

        bottomSheetDialog.show();
    }

    public final void showRequestServerDialog() {
        // Check premium status
        Boolean isVerified = viewModel.observePremiumUser().getValue();
        // Null premium status counts as free; free users get the rating dialog and never see the
        // request form.
        if (isVerified == null || !isVerified) {
            // Non-premium users get the rating dialog instead
            showRatingDialog(requireActivity());
            return;
        }
        
        // Premium user, show the actual Request Server dialog
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_request_server);
        // Cancelable, so back press or an outside tap closes it without submitting.
        dialog.setCancelable(true);
        
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }
        
        ImageView btnClose = dialog.findViewById(R.id.btn_close);
        EditText etCountry = dialog.findViewById(R.id.et_country);
        EditText etState = dialog.findViewById(R.id.et_state);
        TextView btnSubmit = dialog.findViewById(R.id.btn_submit);
        
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }
        
        if (btnSubmit != null) {
            // Country and state fields may be null here; submitServerRequest reads a missing field
            // as an empty string.
            btnSubmit.setOnClickListener(v -> submitServerRequest(etCountry, etState, btnSubmit, dialog, v));
        }
        
        dialog.show();
    }

    /**
     * Reuses the feedback popup layout. The rating bar and the below-four-star section are hidden,
     * so the dialog always shows the Play Store path. The Dashboard's rating prompt shows it too.
     */
    public static void showRatingDialog(Activity activity) {
        // Uses only the passed Activity for context and strings, so it needs no fragment instance.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_layout_feedback);
        dialog.setCancelable(true);
        
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }
        
        TextView doYouLikeTheApp = dialog.findViewById(R.id.do_u_like_the_app);
        TextView letUsKnowText = dialog.findViewById(R.id.let_us_know);
        View ratingBar = dialog.findViewById(R.id.ratingBar);
        LinearLayout fiveStarLayout = dialog.findViewById(R.id.five_star);
        LinearLayout belowFourStarLayout = dialog.findViewById(R.id.below_four_star);
        ImageView btnCross = dialog.findViewById(R.id.btn_cross);
        
        if (doYouLikeTheApp != null) {
            doYouLikeTheApp.setText(activity.getString(R.string.do_you_like_this_app));
        }
        if (letUsKnowText != null) {
            letUsKnowText.setText(activity.getString(R.string.please_provide_rating_on_google_play));
        }
        if (ratingBar != null) {
            // Hiding the rating bar and the below-four-star section leaves the five-star section
            // as the only action.
            ratingBar.setVisibility(View.GONE);
        }
        if (belowFourStarLayout != null) {
            belowFourStarLayout.setVisibility(View.GONE);
        }
        if (fiveStarLayout != null) {
            fiveStarLayout.setVisibility(View.VISIBLE);
            TextView oneMoreStepBtn = fiveStarLayout.findViewById(R.id.one_more_step);
            TextView pleaseRateUs = fiveStarLayout.findViewById(R.id.please_rate_us);
            TextView openPlayStoreBtn = fiveStarLayout.findViewById(R.id.open_play_store);
            if (oneMoreStepBtn != null) {
                oneMoreStepBtn.setText(activity.getString(R.string.one_more_step));
            }
            if (pleaseRateUs != null) {
                pleaseRateUs.setText(activity.getString(R.string.please_go_to_google_play_and_rate_us));
            }
            if (openPlayStoreBtn != null) {
                openPlayStoreBtn.setText(activity.getString(R.string.open_google_play_store));
                // The store button dismisses the dialog and hands off through the static
                // onStoreRateClick.
                openPlayStoreBtn.setOnClickListener(v -> onStoreRateClick(activity, dialog, v));
            }
        }
        if (btnCross != null) {
            btnCross.setOnClickListener(v -> dialog.dismiss());
        }
        
        dialog.show();
    }

    public final void showThankYouPopup() {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Same feedback layout as the rating dialog, with all three sections hidden so only the
        // title, message and close button remain.
        dialog.setContentView(R.layout.popup_layout_feedback);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }

        TextView doYouLikeTheApp = dialog.findViewById(R.id.do_u_like_the_app);
        TextView letUsKnowText = dialog.findViewById(R.id.let_us_know);
        View ratingBar = dialog.findViewById(R.id.ratingBar);
        View fiveStarLayout = dialog.findViewById(R.id.five_star);
        View belowFourStarLayout = dialog.findViewById(R.id.below_four_star);
        ImageView btnCross = dialog.findViewById(R.id.btn_cross);

        if (doYouLikeTheApp != null) {
            doYouLikeTheApp.setText(getString(R.string.thank_you));
        }
        if (letUsKnowText != null) {
            letUsKnowText.setText(getString(R.string.feature_request_sent_we_will_get_back_to_you_within_24_hours));
        }
        if (ratingBar != null) {
            ratingBar.setVisibility(View.GONE);
        }
        if (fiveStarLayout != null) {
            fiveStarLayout.setVisibility(View.GONE);
        }
        if (belowFourStarLayout != null) {
            belowFourStarLayout.setVisibility(View.GONE);
        }

        if (btnCross != null) {
            btnCross.setOnClickListener(v -> dialog.dismiss());
        }

        // The auto-dismiss below posts to a Handler on the calling thread's looper; this method is
        // reached on the UI thread from submitServerRequest's callback.
        dialog.show();
        
        // Auto-dismiss after 3 seconds
        new android.os.Handler().postDelayed(dialog::dismiss, 3000);
    }

    public final void onSupportClick(View v) {
        // Opens the same Settings screen as onSettingsClick, using getContext rather than
        // requireContext.
        startActivity(new Intent(getContext(), Settings.class));
    }

    public final void onMenuClick(View v) {
        // Only a Dashboard host has the drawer; on other hosts the tap does nothing.
        if (requireActivity() instanceof Dashboard) {
            ((Dashboard) requireActivity()).openDrawer();
        }
    }
    
    public final void onAiChatClick(View v) {
        openAiChat();
    }
    
    public final void onBandwidthRequestClick(View v) {
        tryShowRewardAd();
    }
    
    public final void onCopyUserIdClick(View v) {
        // Reads the shown text, so what gets copied is whatever setDeviceId last set; the Not
        // Available placeholder is refused with a toast.
        String userId = deviceId.getText().toString();
        if (!userId.isEmpty() && !userId.equals("Not Available")) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
                requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            // The label "User ID" names the clip; its body is the device id text.
            android.content.ClipData clip = android.content.ClipData.newPlainText("User ID", userId);
            clipboard.setPrimaryClip(clip);
            
            Toast.makeText(requireContext(), getString(R.string.user_id_copied), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), getString(R.string.user_id_not_available), Toast.LENGTH_SHORT).show();
        }
    }
    
    public final void onBottomSheetBackClick(View v) {
        bottomSheetDialog.dismiss();
    }
    
    public final void onOverlayClick(View v) {
        bottomSheetDialog.dismiss();
    }
    
    /**
     * Static so showRatingDialog can wire it without a fragment; the dialog is dismissed first,
     * and only a Dashboard host gets the rating call with argument 4.
     */
    public static void onStoreRateClick(Activity activity, Dialog dialog, View v) {
        dialog.dismiss();
        if (activity instanceof Dashboard) {
            ((Dashboard) activity).openPlayStoreRating(4);
        }
    }
    
    public final void submitProfileUpdate(EditText fullNameEditText, EditText emailEditText, LinearLayout updateButton, TextView buttonText, ProgressBar buttonProgress, final int[] selectedAvatarType, View v) {
        // Inputs are trimmed before the checks, so a name of only spaces fails as empty.
        String fullName = fullNameEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        
        // Checks run in the order name, empty email, email format, and stop at the first failure
        // with an error on that field.
        if (fullName.isEmpty()) {
            fullNameEditText.setError(getString(R.string.please_enter_full_name));
            return;
        }
        
        if (email.isEmpty()) {
            emailEditText.setError(getString(R.string.please_enter_email));
            return;
        }
        
        // The whole trimmed string must match android.util.Patterns.EMAIL_ADDRESS.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError(getString(R.string.please_enter_valid_email));
            return;
        }
        
        // Show loading state
        updateButton.setEnabled(false);
        // The button was just disabled so repeated taps cannot start a second update; both
        // callbacks enable it again and restore the update label.
        if (buttonText != null) {
            buttonText.setText(getString(R.string.updating));
        }
        if (buttonProgress != null) {
            buttonProgress.setVisibility(View.VISIBLE);
        }
        
        // The avatar is stored before the network call, so it is kept whether the update succeeds
        // or fails.
        viewModel.setSelectedAvatar(selectedAvatarType[0]);
        
        // Both outcomes save name and email into the view model and close the sheet; only the
        // toast differs, with errors reported as saved locally.
        apiHelper.updateProfileAsync(viewModel, fullName, email, new DashboardApiHelper.ProfileCallback() {
            @Override
            public void onSuccess(String message) {
                viewModel.setUserName(fullName);
                viewModel.setUserEmail(email);
                
                // Hide loading state
                updateButton.setEnabled(true);
                if (buttonText != null) {
                    // The label is taken from the button's own context, while the toast below is
                    // shown only if the fragment still has a context.
                    buttonText.setText(buttonText.getContext().getString(R.string.update));
                }
                if (buttonProgress != null) {
                    buttonProgress.setVisibility(View.GONE);
                }
                
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.profile_updated_successfully), Toast.LENGTH_SHORT).show();
                }
                bottomSheetDialog.dismiss();
            }

            @Override
            public void onError(String error) {
                // Hide loading state
                updateButton.setEnabled(true);
                if (buttonText != null) {
                    buttonText.setText(buttonText.getContext().getString(R.string.update));
                }
                if (buttonProgress != null) {
                    buttonProgress.setVisibility(View.GONE);
                }
                
                // Local values are written even on failure, so the screen shows the new name and
                // email right away.
                viewModel.setUserName(fullName);
                viewModel.setUserEmail(email);
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.profile_saved_locally_sync_later), Toast.LENGTH_SHORT).show();
                }
                bottomSheetDialog.dismiss();
            }
        });
    }
    
    public final void submitServerRequest(EditText etCountry, EditText etState, TextView btnSubmit, Dialog dialog, View v) {
        // A missing field reads as an empty string, so a missing country field blocks submission
        // like an empty entry.
        String country = etCountry != null ? etCountry.getText().toString().trim() : "";
        String state = etState != null ? etState.getText().toString().trim() : "";
        
        if (country.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.please_enter_country), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Example: country Canada and state Toronto give "Country: Canada\nState/City:
        // Toronto\n\nPlease add a server in this location."; with no state the second line is left
        // out.
        String message = "Country: " + country;
        if (!state.isEmpty()) {
            message += "\nState/City: " + state;
        }
        message += "\n\nPlease add a server in this location.";
        
        // Passed unchanged as the first argument to submitFeedback.
        int featureRequestScreen = 1;
        // Null name or email values go out as empty strings.
        String userName = viewModel.observeUserName().getValue() != null ? viewModel.observeUserName().getValue() : "";
        String userEmail = viewModel.observeUserEmail().getValue() != null ? viewModel.observeUserEmail().getValue() : "";
        
        // Disabled while submitting; only the error path enables it again, since success closes
        // the dialog.
        btnSubmit.setEnabled(false);
        btnSubmit.setText(getString(R.string.submitting));
        
        viewModel.submitFeedback(featureRequestScreen, message, userName, userEmail, new GlobalViewModel.FeedbackCallback() {
            @Override
            public void onSuccess(String successMessage) {
                Activity activity = getActivity();
                if (activity == null) return;
                // The callback moves to the UI thread before touching views, and is skipped when
                // the fragment has no activity.
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    // The request dialog is dismissed even when the fragment is no longer added,
                    // but the thank-you popup uses requireContext, so it is shown only while
                    // added.
                    if (isAdded()) {
                        showThankYouPopup();
                    }
                });
            }
            
            @Override
            public void onError(String errorMessage) {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    // Nothing is restored once the fragment is detached, since the toast needs
                    // requireContext.
                    if (!isAdded()) return;
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText(getString(R.string.submit));
                    Toast.makeText(requireContext(), getString(R.string.request_failed_generic, errorMessage), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    /**
     * Returns true when the code is US, or the country name is United States or USA, each trimmed
     * and case-insensitive, and also when both values are unknown. Examples: code " us " gives
     * true; country null with an empty code gives true; country Unknown with code DE gives false.
     */
    public final boolean isInUnitedStates() {
        String country = viewModel.observeUserCountry().getValue();
        String countryCode = viewModel.observeUserCountryCode().getValue();
        
        // If user is in US (case-insensitive check), block ads
        if ((countryCode != null && countryCode.trim().equalsIgnoreCase("US")) ||
            (country != null && (country.trim().equalsIgnoreCase("United States") || 
                                 country.trim().equalsIgnoreCase("USA")))) {
            return true;
        }
        
        // If country is null, empty, or "Unknown", also block (to be safe)
        boolean countryUnknown = (country == null || country.trim().isEmpty() || country.trim().equalsIgnoreCase("Unknown"));
        boolean codeUnknown = (countryCode == null || countryCode.trim().isEmpty());
        
        if (countryUnknown && codeUnknown) {
            return true;  // Block if location is unknown
        }
        
        return false;  // Not in US
    }
    
    /**
     * Check whether any block list entry contains the given item
     */
    public final boolean isInBlockList(String blockItem) {
        // Example: an entry "block_home,block_profile" contains block_profile, so it blocks; the
        // match is a case-sensitive substring test, and a null list blocks nothing.
        java.util.ArrayList<String> blockList = viewModel.getBlockList();
        if (blockList == null) {
            return false;
        }
        
        for (String item : blockList) {
            if (item != null && item.contains(blockItem)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Load banner ad using AdManager with the specific ad unit ID
     */
    public final void loadBannerAd() {
        // Without a container there is nothing to fill, and no other state changes.
        if (bannerAdContainer == null) return;
        
        // Don't show banner unless the banner switch is on
        if (!Boolean.TRUE.equals(viewModel.observeBannerOn().getValue())) {
            // Each gate also clears any banner already shown, so a flag turning on removes a
            // visible ad rather than only stopping future ones.
            clearBannerAd();
            return;
        }
        
        // Check if user is ad-free - don't show banner
        if (Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())) {
            clearBannerAd();
            return;
        }
        
        // Check if premium user - don't show banner
        if (viewModel.isPremiumUser()) {
            clearBannerAd();
            return;
        }
        
        // IMPORTANT: DO NOT SHOW BANNER TO USERS IN UNITED STATES (or unknown location)
        if (isInUnitedStates()) {
            clearBannerAd();
            return;
        }
        
        // Check if block_profile is in the block list
        if (isInBlockList("block_profile")) {
            clearBannerAd();
            return;
        }
        
        // A request already in flight is not repeated; the flag is cleared by the load callbacks
        // or by clearBannerAd.
        if (bannerLoading) {
            return;
        }
        
        // Try to get AdManager from Application if available
        try {
            // A failed lookup leaves the existing manager in place.
            MainApplication app = (MainApplication) requireActivity().getApplication();
            AdManager adManager = app.getAdManager();
            if (adManager != null) {
                this.adManager = adManager;
            }
        } catch (Exception e) {
            // Use local ad manager
        }
        
        if (adManager != null) {
            String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
            // Any pending banner retry inside AdManager is cancelled before the new request is
            // marked as loading.
            adManager.cancelBannerRetry();
            bannerLoading = true;
            
            adManager.showBannerAdWithId(requireActivity(), bannerAdContainer, bannerAdUnitId, new AdManager.BannerAdCallback() {
                @Override
                public void onAdLoaded() {
                    bannerLoading = false;
                    if (bannerAdContainer != null) {
                        bannerAdContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(String error) {
                    bannerLoading = false;
                    // Hides the container and, if it held a banner, destroys it through AdManager.
                    clearBannerAd();
                }

                @Override
                public void onAdOpened() {
                    // Ad opened
                }

                @Override
                public void onAdClosed() {
                    // Ad closed
                }

                @Override
                public void onAdClicked() {
                    // Ad clicked
                }
            });
        }
    }
    
    /**
     * Try to show rewarded ad after checking eligibility
     */
    private void tryShowRewardAd() {
        // Requires an attached fragment, because each branch below shows a toast through
        // requireContext.
        if (!isAdded()) return;
        
        // Check if premium user
        Boolean isVerified = viewModel.observePremiumUser().getValue();
        // Premium users get a toast and no ad.
        if (Boolean.TRUE.equals(isVerified)) {
            Toast.makeText(requireContext(), getString(R.string.premium_user_no_ad), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Check if reward ads are enabled
        boolean rewardAdsEnabled = viewModel.isRewardedAdsEnabled();
        if (!rewardAdsEnabled) {
            Toast.makeText(requireContext(), getString(R.string.reward_ads_not_available), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Check if user can watch ad
        boolean canWatchAd = viewModel.isRewardedAdsEnabled();
        if (!canWatchAd) {
            Toast.makeText(requireContext(), getString(R.string.daily_limit_reached_upgrade), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Without an AdManager the request ends with a toast.
        if (adManager == null) {
            Toast.makeText(requireContext(), getString(R.string.ads_not_available), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Reset failed attempts counter
        failedAdAttempts = 0;
        // Each tap starts a new failure count before the first show attempt.
        showRewardedAd();
    }
    
    /**
     * Show rewarded ad with failure tracking
     */
    private void showRewardedAd() {
        if (adManager == null || !isAdded()) return;
        
        // The reward is read before showing, so the bandwidth added is the amount configured at
        // tap time, not the callback's rewardAmount.
        int amount = viewModel.getRewardedAdBandwidth();
        boolean shown = adManager.showRewardedAd(requireActivity(), new AdManager.RewardedAdCallback() {
            @Override
            public void onRewarded(int rewardAmount, String rewardType) {
                // Reward earned - add bandwidth
                viewModel.addExtraBandwidth(amount);
                Toast.makeText(requireContext(), getString(R.string.bandwidth_added_successfully, amount), Toast.LENGTH_SHORT).show();
                // Reset failed attempts on success
                failedAdAttempts = 0;
            }

            @Override
            public void onAdFailedToLoad(String error) {
                // Will be handled below
            }

            @Override
            public void onAdDismissed() {
                // Ad dismissed
            }
        });
        
        // Example: the first failure reloads the ad and retries after 2000 ms, the second retries
        // after 4000 ms, and the third shows the try-later toast and resets the count to 0.
        if (!shown) {
            // Ad failed to show, handle retry logic
            failedAdAttempts++;
            if (failedAdAttempts == 1) {
                // First failure - load new ad immediately
                Toast.makeText(requireContext(), getString(R.string.ad_loading_please_wait), Toast.LENGTH_SHORT).show();
                adManager.loadRewardedAd();
            }
            
            // Check if we've failed 3 times
            if (failedAdAttempts >= 3) {
                Toast.makeText(requireContext(), getString(R.string.bandwidth_not_added_try_later), Toast.LENGTH_LONG).show();
                failedAdAttempts = 0;  // Reset counter
            } else {
                // Schedule retry after delay
                handler.postDelayed(this::retryRewardAd, 2000 * failedAdAttempts);  // Delay grows with each failed attempt
            }
        }
    }
    
    /**
     * Retry showing rewarded ad after failure
     */
    public final void retryRewardAd() {
        // Skipped once the fragment is detached; onPause also drops pending retries from the
        // handler.
        if (isAdded()) {
            showRewardedAd();
        }
    }
    
    /**
     * UI-only update for bandwidth card.
     */
    public final void updateBandwidthUi(double currentUsageMb) {
        // Requires an attached fragment, because the strings below come from getString.
        if (!isAdded()) return;
        
        Boolean isVerified = viewModel.observePremiumUser().getValue();
        if (isVerified == null) isVerified = false;
        
        // Premium users, or any user while rewarded ads are off, get the card hidden and nothing
        // else updated.
        if (isVerified || !viewModel.isRewardedAdsEnabled()) {
            if (bandwidthCard != null) bandwidthCard.setVisibility(View.GONE);
            return;
        }
        
        if (bandwidthCard != null) bandwidthCard.setVisibility(View.VISIBLE);
        
        // The value passed in is the remaining bandwidth; show used = limit - remaining
        double totalLimit = viewModel.getTotalBandwidth();
        // Worked values: total 500 with remaining 125 gives used 375 and 75%; a total of 0 or less
        // becomes the remaining value, so used is 0 and 0%.
        if (totalLimit <= 0) totalLimit = currentUsageMb; // Fallback
        double usedBandwidth = totalLimit - currentUsageMb;
        
        double displayAndCalcUsed = usedBandwidth;
        
        // Clamped into 0..totalLimit, so remaining 600 against a total of 500 shows 0.00MB used.
        if (displayAndCalcUsed < 0) displayAndCalcUsed = 0;
        if (displayAndCalcUsed > totalLimit) displayAndCalcUsed = totalLimit;
        
        if (bandwidthUsed != null) {
            // Locale.US keeps a dot as the decimal separator, so 375 shows as 375.00MB.
            bandwidthUsed.setText(String.format(java.util.Locale.US, "%.2fMB", displayAndCalcUsed));
        }
        if (bandwidthTotal != null) {
            bandwidthTotal.setText(String.format(java.util.Locale.US, "%.2fMB", totalLimit));
        }
        
        if (bandwidthProgress != null) {
            int percentage = 0;
            if (totalLimit > 0) {
                // percentage = (usedBandwidth / totalBandwidth) * 100
                percentage = (int) Math.round((displayAndCalcUsed / totalLimit) * 100);
            }
            // Bounds the value to 0..100 before it reaches the progress bar and the percentage
            // label.
            if (percentage < 0) percentage = 0;
            if (percentage > 100) percentage = 100;
            
            bandwidthProgress.setProgress(percentage);
            
            if (bandwidthPercentage != null) {
                bandwidthPercentage.setText(percentage + "%");
            }
        }
        
        // The button is shown only while rewarded ads are enabled.
        boolean canWatchAd = viewModel.isRewardedAdsEnabled();
        if (extraBandwidthButton != null) {
            extraBandwidthButton.setVisibility(canWatchAd ? View.VISIBLE : View.GONE);
        }
        
        if (extraBandwidthText != null) {
            int amount = viewModel.getRewardedAdBandwidth();
            // The rewarded amount is inserted into the string resource as its format argument.
            extraBandwidthText.setText(getString(R.string.get_extra_bandwidth_text, amount));
        }
    }
    
    /**
     * Any parse failure, such as "abc", returns the default; "12.5" returns 12.5.
     */
    public final double parseDoubleOrDefault(String value, double defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }
    
    /**
     * Update bandwidth usage display for all bandwidth fields
     */
    public final void updateBandwidthUsage(String remainingMB) {
        // Update the main remaining bandwidth TextView
        remainingBandwidth.setText(remainingMB + "MB");
        
        // Call the UI update
        // Use default from ViewModel if string is null or not a number
        double remaining = parseDoubleOrDefault(remainingMB, viewModel.getDefaultDailyBandwidth());
        // A value like "250" draws the card with 250 MB remaining; a null or non-numeric string
        // uses the view model's default daily bandwidth instead.
        updateBandwidthUi(remaining);
    }

    
    /**
     * Open the AI Chat Activity
     */
    public final void openAiChat() {
        // Opens the chat screen as a separate activity with no extras.
        startActivity(new Intent(requireContext(), AIChatActivity.class));
    }
}

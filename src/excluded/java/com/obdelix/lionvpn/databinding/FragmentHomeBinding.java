/*
 * Gives typed access to the views of the layout R.layout.fragment_home. The three-argument inflate
 * builds the view tree and hands its root to bind, which finds ten child views by ID and stores
 * them with the root in an immutable holder. bind can also be called directly on a root that is
 * already inflated. Every field is set once in the private constructor, so a binding exists only
 * when all ten children were found; otherwise bind throws before anything is built.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.obdelix.lionvpn.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class FragmentHomeBinding implements ViewBinding {
    /**
     * Private root of the inflated tree, exposed through getRoot; bind requires it to be a
     * FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout adContainer;

    @NonNull
    public final FrameLayout btnSelectServer;

    @NonNull
    public final LinearLayout connect;

    @NonNull
    public final LottieAnimationView connectingAnimation;

    @NonNull
    public final TextView homeCity;

    @NonNull
    public final TextView homeCountry;

    @NonNull
    public final CircleImageView homeFlag;

    @NonNull
    public final ImageView imgConnect;

    @NonNull
    public final LottieAnimationView premiumOnlyThing;

    @NonNull
    public final TextView timer;

    private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout adContainer,
            @NonNull FrameLayout btnSelectServer, @NonNull LinearLayout connect,
            @NonNull LottieAnimationView connectingAnimation, @NonNull TextView homeCity,
            @NonNull TextView homeCountry, @NonNull CircleImageView homeFlag, @NonNull ImageView imgConnect,
            @NonNull LottieAnimationView premiumOnlyThing, @NonNull TextView timer) {
        this.rootView = rootView;
        this.adContainer = adContainer;
        this.btnSelectServer = btnSelectServer;
        this.connect = connect;
        this.connectingAnimation = connectingAnimation;
        this.homeCity = homeCity;
        this.homeCountry = homeCountry;
        this.homeFlag = homeFlag;
        this.imgConnect = imgConnect;
        this.premiumOnlyThing = premiumOnlyThing;
        this.timer = timer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one is reported by its ID.
        int id;
        // A break skips the return and lands on the exception code after the block; only a full
        // run of the ten lookups reaches the constructor.
        missingId: {
            id = R.id.ad_container;
            // The result type is inferred from this variable, so a view with the right ID but
            // another class throws ClassCastException here rather than taking the missing-view
            // path.
            LinearLayout adContainer = ViewBindings.findChildViewById(rootView, id);
            if (adContainer == null) {
                break missingId;
            }

            id = R.id.btnSelectServer;
            FrameLayout btnSelectServer = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectServer == null) {
                break missingId;
            }

            id = R.id.connect;
            LinearLayout connect = ViewBindings.findChildViewById(rootView, id);
            if (connect == null) {
                break missingId;
            }

            id = R.id.connecting_animation;
            LottieAnimationView connectingAnimation = ViewBindings.findChildViewById(rootView, id);
            if (connectingAnimation == null) {
                break missingId;
            }

            id = R.id.home_city;
            TextView homeCity = ViewBindings.findChildViewById(rootView, id);
            if (homeCity == null) {
                break missingId;
            }

            id = R.id.home_country;
            TextView homeCountry = ViewBindings.findChildViewById(rootView, id);
            if (homeCountry == null) {
                break missingId;
            }

            id = R.id.home_flag;
            CircleImageView homeFlag = ViewBindings.findChildViewById(rootView, id);
            if (homeFlag == null) {
                break missingId;
            }

            id = R.id.imgConnect;
            ImageView imgConnect = ViewBindings.findChildViewById(rootView, id);
            if (imgConnect == null) {
                break missingId;
            }

            id = R.id.premiumOnlyThing;
            LottieAnimationView premiumOnlyThing = ViewBindings.findChildViewById(rootView, id);
            if (premiumOnlyThing == null) {
                break missingId;
            }

            id = R.id.timer;
            TextView timer = ViewBindings.findChildViewById(rootView, id);
            if (timer == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the layout's root is not a FrameLayout;
            // it runs only after all children were found.
            return new FragmentHomeBinding((FrameLayout) rootView, adContainer, btnSelectServer, connect,
                    connectingAnimation, homeCity, homeCountry, homeFlag, imgConnect, premiumOnlyThing, timer);
        }
        // getResourceName returns package:type/entry. For a missing timer, the message ends in
        // "com.obdelix.lionvpn:id/timer".
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view surfaces as NullPointerException, and no partial binding is created.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

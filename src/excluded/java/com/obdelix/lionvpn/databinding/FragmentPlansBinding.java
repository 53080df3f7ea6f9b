/*
 * Binds the layout R.layout.fragment_plans to typed view fields. inflate builds the tree and
 * passes its root to bind, which resolves thirty child IDs in a fixed order and stops at the first
 * one absent, throwing with that view's resource name. The field main is not looked up; bind takes
 * it from the root itself, so main and getRoot return the same LinearLayout. All fields are final
 * and set only in the private constructor, so an existing binding holds every view and none is
 * null. Callers may also skip inflate and pass an already inflated root to bind.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class FragmentPlansBinding implements ViewBinding {
    /**
     * Root of the tree; the same object is also stored in main, so either reference reaches it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView bkashIcon;

    /**
     * Declared as ScrollView, as is premiumUserLayout, so the views with these IDs must be
     * ScrollViews, or the lookup in bind fails with ClassCastException instead of the missing-view
     * exception.
     */
    @NonNull
    public final ScrollView buyPremiumLayout;

    @NonNull
    public final ImageView cryptoIcon;

    /**
     * A LinearLayout container with its own ID, separate from the TextViews tvDaysRemaining and
     * txtDaysRemaining; each of the three is looked up and required on its own.
     */
    @NonNull
    public final LinearLayout daysRemaining;

    /**
     * The three numbered description and title TextViews are separate lookups; adding or
     * renumbering one means changing its field, constructor parameter, assignment and lookup in
     * bind together.
     */
    @NonNull
    public final TextView featureDescription1;

    @NonNull
    public final TextView featureDescription2;

    @NonNull
    public final TextView featureDescription3;

    @NonNull
    public final TextView featureTitle1;

    @NonNull
    public final TextView featureTitle2;

    @NonNull
    public final TextView featureTitle3;

    @NonNull
    public final ImageView googlePlayIcon;

    /**
     * Set from the root rather than found by ID, so it can never be the ID named in the error, and
     * it is always the same object as rootView.
     */
    @NonNull
    public final LinearLayout main;

    @NonNull
    public final ImageView phonepayIcon;

    @NonNull
    public final TextView policy;

    @NonNull
    public final LinearLayout premiumDetails;

    @NonNull
    public final TextView premiumPageNote;

    @NonNull
    public final TextView premiumTitle1;

    @NonNull
    public final TextView premiumTitle2;

    @NonNull
    public final ScrollView premiumUserLayout;

    @NonNull
    public final ImageView razorpayIcon;

    /**
     * Only the ListView reference is held; the binding itself sets no adapter or items.
     */
    @NonNull
    public final ListView subscriptionList;

    @NonNull
    public final TextView terms;

    @NonNull
    public final TextView tvDaysRemaining;

    /**
     * Typed as EditText, a subclass of TextView, like tvPaymentMethod, tvPurchaseDate,
     * txtAdvancedFeature, txtLiveChat and txtPremiumServer; if the layout declares any of these
     * IDs as a plain TextView, bind fails with ClassCastException.
     */
    @NonNull
    public final EditText tvExpireDate;

    @NonNull
    public final EditText tvPaymentMethod;

    @NonNull
    public final EditText tvPurchaseDate;

    @NonNull
    public final EditText txtAdvancedFeature;

    @NonNull
    public final TextView txtDaysRemaining;

    @NonNull
    public final EditText txtLiveChat;

    @NonNull
    public final TextView txtPremiumFeatures;

    @NonNull
    public final EditText txtPremiumServer;

    /**
     * Arguments are matched by position only; because many parameters share a type, swapping two
     * TextViews or two EditTexts in the call from bind would still compile and silently bind views
     * to the wrong fields.
     */
    private FragmentPlansBinding(@NonNull LinearLayout rootView, @NonNull ImageView bkashIcon,
            @NonNull ScrollView buyPremiumLayout, @NonNull ImageView cryptoIcon, @NonNull LinearLayout daysRemaining,
            @NonNull TextView featureDescription1, @NonNull TextView featureDescription2,
            @NonNull TextView featureDescription3, @NonNull TextView featureTitle1, @NonNull TextView featureTitle2,
            @NonNull TextView featureTitle3, @NonNull ImageView googlePlayIcon, @NonNull LinearLayout main,
            @NonNull ImageView phonepayIcon, @NonNull TextView policy, @NonNull LinearLayout premiumDetails,
            @NonNull TextView premiumPageNote, @NonNull TextView premiumTitle1, @NonNull TextView premiumTitle2,
            @NonNull ScrollView premiumUserLayout, @NonNull ImageView razorpayIcon,
            @NonNull ListView subscriptionList, @NonNull TextView terms, @NonNull TextView tvDaysRemaining,
            @NonNull EditText tvExpireDate, @NonNull EditText tvPaymentMethod, @NonNull EditText tvPurchaseDate,
            @NonNull EditText txtAdvancedFeature, @NonNull TextView txtDaysRemaining, @NonNull EditText txtLiveChat,
            @NonNull TextView txtPremiumFeatures, @NonNull EditText txtPremiumServer) {
        this.rootView = rootView;
        this.bkashIcon = bkashIcon;
        this.buyPremiumLayout = buyPremiumLayout;
        this.cryptoIcon = cryptoIcon;
        this.daysRemaining = daysRemaining;
        this.featureDescription1 = featureDescription1;
        this.featureDescription2 = featureDescription2;
        this.featureDescription3 = featureDescription3;
        this.featureTitle1 = featureTitle1;
        this.featureTitle2 = featureTitle2;
        this.featureTitle3 = featureTitle3;
        this.googlePlayIcon = googlePlayIcon;
        this.main = main;
        this.phonepayIcon = phonepayIcon;
        this.policy = policy;
        this.premiumDetails = premiumDetails;
        this.premiumPageNote = premiumPageNote;
        this.premiumTitle1 = premiumTitle1;
        this.premiumTitle2 = premiumTitle2;
        this.premiumUserLayout = premiumUserLayout;
        this.razorpayIcon = razorpayIcon;
        this.subscriptionList = subscriptionList;
        this.terms = terms;
        this.tvDaysRemaining = tvDaysRemaining;
        this.tvExpireDate = tvExpireDate;
        this.tvPaymentMethod = tvPaymentMethod;
        this.tvPurchaseDate = tvPurchaseDate;
        this.txtAdvancedFeature = txtAdvancedFeature;
        this.txtDaysRemaining = txtDaysRemaining;
        this.txtLiveChat = txtLiveChat;
        this.txtPremiumFeatures = txtPremiumFeatures;
        this.txtPremiumServer = txtPremiumServer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPlansBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPlansBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_plans, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPlansBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one is reported by its ID.
        int id;
        // A break from inside this labeled block skips the return and lands on the code that
        // builds the exception, so thirty checks share one exit point.
        missingId: {
            id = R.id.bkashIcon;
            // findChildViewById returns a generic type inferred from this variable, so a view with
            // the right ID but another class throws ClassCastException here rather than reaching
            // the missing-view path.
            ImageView bkashIcon = ViewBindings.findChildViewById(rootView, id);
            if (bkashIcon == null) {
                break missingId;
            }

            id = R.id.buyPremiumLayout;
            ScrollView buyPremiumLayout = ViewBindings.findChildViewById(rootView, id);
            if (buyPremiumLayout == null) {
                break missingId;
            }

            id = R.id.cryptoIcon;
            ImageView cryptoIcon = ViewBindings.findChildViewById(rootView, id);
            if (cryptoIcon == null) {
                break missingId;
            }

            id = R.id.daysRemaining;
            LinearLayout daysRemaining = ViewBindings.findChildViewById(rootView, id);
            if (daysRemaining == null) {
                break missingId;
            }

            id = R.id.featureDescription1;
            TextView featureDescription1 = ViewBindings.findChildViewById(rootView, id);
            if (featureDescription1 == null) {
                break missingId;
            }

            id = R.id.featureDescription2;
            TextView featureDescription2 = ViewBindings.findChildViewById(rootView, id);
            if (featureDescription2 == null) {
                break missingId;
            }

            id = R.id.featureDescription3;
            TextView featureDescription3 = ViewBindings.findChildViewById(rootView, id);
            if (featureDescription3 == null) {
                break missingId;
            }

            id = R.id.featureTitle1;
            TextView featureTitle1 = ViewBindings.findChildViewById(rootView, id);
            if (featureTitle1 == null) {
                break missingId;
            }

            id = R.id.featureTitle2;
            TextView featureTitle2 = ViewBindings.findChildViewById(rootView, id);
            if (featureTitle2 == null) {
                break missingId;
            }

            id = R.id.featureTitle3;
            TextView featureTitle3 = ViewBindings.findChildViewById(rootView, id);
            if (featureTitle3 == null) {
                break missingId;
            }

            id = R.id.googlePlayIcon;
            ImageView googlePlayIcon = ViewBindings.findChildViewById(rootView, id);
            if (googlePlayIcon == null) {
                break missingId;
            }

            // No lookup or null check here: the root itself is cast. A root that is not a
            // LinearLayout fails at this point with ClassCastException, but only once the eleven
            // lookups above have succeeded; if, say, googlePlayIcon is absent, the missing-view
            // exception is thrown first.
            LinearLayout main = (LinearLayout) rootView;

            id = R.id.phonepayIcon;
            ImageView phonepayIcon = ViewBindings.findChildViewById(rootView, id);
            if (phonepayIcon == null) {
                break missingId;
            }

            id = R.id.policy;
            TextView policy = ViewBindings.findChildViewById(rootView, id);
            if (policy == null) {
                break missingId;
            }

            id = R.id.premiumDetails;
            LinearLayout premiumDetails = ViewBindings.findChildViewById(rootView, id);
            if (premiumDetails == null) {
                break missingId;
            }

            id = R.id.premiumPageNote;
            TextView premiumPageNote = ViewBindings.findChildViewById(rootView, id);
            if (premiumPageNote == null) {
                break missingId;
            }

            id = R.id.premiumTitle1;
            TextView premiumTitle1 = ViewBindings.findChildViewById(rootView, id);
            if (premiumTitle1 == null) {
                break missingId;
            }

            id = R.id.premiumTitle2;
            TextView premiumTitle2 = ViewBindings.findChildViewById(rootView, id);
            if (premiumTitle2 == null) {
                break missingId;
            }

            id = R.id.premiumUserLayout;
            ScrollView premiumUserLayout = ViewBindings.findChildViewById(rootView, id);
            if (premiumUserLayout == null) {
                break missingId;
            }

            id = R.id.razorpayIcon;
            ImageView razorpayIcon = ViewBindings.findChildViewById(rootView, id);
            if (razorpayIcon == null) {
                break missingId;
            }

            id = R.id.subscriptionList;
            ListView subscriptionList = ViewBindings.findChildViewById(rootView, id);
            if (subscriptionList == null) {
                break missingId;
            }

            id = R.id.terms;
            TextView terms = ViewBindings.findChildViewById(rootView, id);
            if (terms == null) {
                break missingId;
            }

            id = R.id.tvDaysRemaining;
            TextView tvDaysRemaining = ViewBindings.findChildViewById(rootView, id);
            if (tvDaysRemaining == null) {
                break missingId;
            }

            id = R.id.tvExpireDate;
            EditText tvExpireDate = ViewBindings.findChildViewById(rootView, id);
            if (tvExpireDate == null) {
                break missingId;
            }

            id = R.id.tvPaymentMethod;
            EditText tvPaymentMethod = ViewBindings.findChildViewById(rootView, id);
            if (tvPaymentMethod == null) {
                break missingId;
            }

            id = R.id.tvPurchaseDate;
            EditText tvPurchaseDate = ViewBindings.findChildViewById(rootView, id);
            if (tvPurchaseDate == null) {
                break missingId;
            }

            id = R.id.txtAdvancedFeature;
            EditText txtAdvancedFeature = ViewBindings.findChildViewById(rootView, id);
            if (txtAdvancedFeature == null) {
                break missingId;
            }

            id = R.id.txtDaysRemaining;
            TextView txtDaysRemaining = ViewBindings.findChildViewById(rootView, id);
            if (txtDaysRemaining == null) {
                break missingId;
            }

            id = R.id.txtLiveChat;
            EditText txtLiveChat = ViewBindings.findChildViewById(rootView, id);
            if (txtLiveChat == null) {
                break missingId;
            }

            id = R.id.txtPremiumFeatures;
            TextView txtPremiumFeatures = ViewBindings.findChildViewById(rootView, id);
            if (txtPremiumFeatures == null) {
                break missingId;
            }

            // Last of the thirty lookups; getting past it means every required ID resolved and the
            // binding can be built.
            id = R.id.txtPremiumServer;
            EditText txtPremiumServer = ViewBindings.findChildViewById(rootView, id);
            if (txtPremiumServer == null) {
                break missingId;
            }

            // This second cast of rootView cannot fail, since the same cast already succeeded when
            // main was set; rootView and main are passed as the same object.
            return new FragmentPlansBinding((LinearLayout) rootView, bkashIcon, buyPremiumLayout, cryptoIcon,
                    daysRemaining, featureDescription1, featureDescription2, featureDescription3, featureTitle1,
                    featureTitle2, featureTitle3, googlePlayIcon, main, phonepayIcon, policy, premiumDetails,
                    premiumPageNote, premiumTitle1, premiumTitle2, premiumUserLayout, razorpayIcon, subscriptionList,
                    terms, tvDaysRemaining, tvExpireDate, tvPaymentMethod, tvPurchaseDate, txtAdvancedFeature,
                    txtDaysRemaining, txtLiveChat, txtPremiumFeatures, txtPremiumServer);
        }
        // getResourceName returns package:type/entry. For example, a missing terms view gives
        // "Missing required view with ID: com.obdelix.lionvpn:id/terms".
        String missingId = rootView.getResources().getResourceName(id);
        // Throws NullPointerException, not a resources or state exception, and no partial binding
        // is returned; getResourceName is reached only on this failure path.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

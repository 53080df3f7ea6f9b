/*
 * Holds typed references to the views of the premium screen layout, so callers reach each view
 * through a field. Either inflate overload inflates R.layout.activity_premium, optionally adds it
 * to a parent, and passes the tree to bind. A caller can also pass an existing tree to bind
 * directly. bind checks thirty ids in a fixed order and stops at the first one whose result is
 * null, throwing a NullPointerException that names that id. A binding is therefore only
 * constructed when every checked view is present, and its root must be a LinearLayout that also
 * serves as the field main.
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

public final class ActivityPremiumBinding implements ViewBinding {
  /**
   * The root of the bound tree, returned by getRoot; bind casts the same root object for both this
   * field and main.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every view field is final and assigned once in the private constructor, which only bind calls,
   * so a binding keeps the views it was built with for its whole life and none of them is null.
   */
  @NonNull
  public final ImageView bkashIcon;

  @NonNull
  public final ScrollView buyPremiumLayout;

  @NonNull
  public final ImageView cryptoIcon;

  @NonNull
  public final LinearLayout daysRemaining;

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
   * Not checked by id in bind: it is the root view cast to LinearLayout, so it is always the same
   * object as rootView.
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

  @NonNull
  public final ListView subscriptionList;

  @NonNull
  public final TextView terms;

  @NonNull
  public final TextView tvDaysRemaining;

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
   * Private so the only way to get an instance is through bind, which has already rejected any
   * null argument before calling it.
   */
  private ActivityPremiumBinding(@NonNull LinearLayout rootView, @NonNull ImageView bkashIcon,
      @NonNull ScrollView buyPremiumLayout, @NonNull ImageView cryptoIcon,
      @NonNull LinearLayout daysRemaining, @NonNull TextView featureDescription1,
      @NonNull TextView featureDescription2, @NonNull TextView featureDescription3,
      @NonNull TextView featureTitle1, @NonNull TextView featureTitle2,
      @NonNull TextView featureTitle3, @NonNull ImageView googlePlayIcon,
      @NonNull LinearLayout main, @NonNull ImageView phonepayIcon, @NonNull TextView policy,
      @NonNull LinearLayout premiumDetails, @NonNull TextView premiumPageNote,
      @NonNull TextView premiumTitle1, @NonNull TextView premiumTitle2,
      @NonNull ScrollView premiumUserLayout, @NonNull ImageView razorpayIcon,
      @NonNull ListView subscriptionList, @NonNull TextView terms,
      @NonNull TextView tvDaysRemaining, @NonNull EditText tvExpireDate,
      @NonNull EditText tvPaymentMethod, @NonNull EditText tvPurchaseDate,
      @NonNull EditText txtAdvancedFeature, @NonNull TextView txtDaysRemaining,
      @NonNull EditText txtLiveChat, @NonNull TextView txtPremiumFeatures,
      @NonNull EditText txtPremiumServer) {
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

  /**
   * Satisfies ViewBinding by returning the root of the bound tree, narrowed to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attachment; with a null parent the inflater does not resolve
   * the root's layout parameters against any container.
   */
  @NonNull
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates, optionally attaches, then binds; if attachToParent is true, parent must not be null
   * or parent.addView throws a NullPointerException.
   */
  @NonNull
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the inflater build layout parameters
    // for parent's type without attaching, so inflate returns the layout's own root rather than
    // parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_premium, parent, false);
    // Attaching by hand here means the view that is added to parent is the same one that gets
    // bound.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing, bind throws even though the root may already have been added
    // to parent above.
    return bind(root);
  }

  /**
   * Walks the required ids in the order written, keeping the current id in a local so the failure
   * path can report it; the first null ends the walk and later ids are never checked. For example,
   * if bkashIcon is found but buyPremiumLayout is not, id still holds R.id.buyPremiumLayout at the
   * break and the message names that resource.
   */
  @NonNull
  public static ActivityPremiumBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last assigned value survives the break and reaches
    // the error message.
    int id;
    // Each break missingId leaves this block and skips the return, falling through to the throw
    // below; the label only shares a name with the later local String and holds no state.
    missingId: {
      id = R.id.bkashIcon;
      ImageView bkashIcon = ViewBindings.a(rootView, id);
      if (bkashIcon == null) {
        break missingId;
      }

      id = R.id.buyPremiumLayout;
      ScrollView buyPremiumLayout = ViewBindings.a(rootView, id);
      if (buyPremiumLayout == null) {
        break missingId;
      }

      id = R.id.cryptoIcon;
      ImageView cryptoIcon = ViewBindings.a(rootView, id);
      if (cryptoIcon == null) {
        break missingId;
      }

      id = R.id.daysRemaining;
      LinearLayout daysRemaining = ViewBindings.a(rootView, id);
      if (daysRemaining == null) {
        break missingId;
      }

      id = R.id.featureDescription1;
      TextView featureDescription1 = ViewBindings.a(rootView, id);
      if (featureDescription1 == null) {
        break missingId;
      }

      id = R.id.featureDescription2;
      TextView featureDescription2 = ViewBindings.a(rootView, id);
      if (featureDescription2 == null) {
        break missingId;
      }

      id = R.id.featureDescription3;
      TextView featureDescription3 = ViewBindings.a(rootView, id);
      if (featureDescription3 == null) {
        break missingId;
      }

      id = R.id.featureTitle1;
      TextView featureTitle1 = ViewBindings.a(rootView, id);
      if (featureTitle1 == null) {
        break missingId;
      }

      id = R.id.featureTitle2;
      TextView featureTitle2 = ViewBindings.a(rootView, id);
      if (featureTitle2 == null) {
        break missingId;
      }

      id = R.id.featureTitle3;
      TextView featureTitle3 = ViewBindings.a(rootView, id);
      if (featureTitle3 == null) {
        break missingId;
      }

      id = R.id.googlePlayIcon;
      ImageView googlePlayIcon = ViewBindings.a(rootView, id);
      if (googlePlayIcon == null) {
        break missingId;
      }

      // The root itself is the main view, so no id check is made; a root that is not a
      // LinearLayout fails here with ClassCastException instead of the missing-id error.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.phonepayIcon;
      ImageView phonepayIcon = ViewBindings.a(rootView, id);
      if (phonepayIcon == null) {
        break missingId;
      }

      id = R.id.policy;
      TextView policy = ViewBindings.a(rootView, id);
      if (policy == null) {
        break missingId;
      }

      id = R.id.premiumDetails;
      LinearLayout premiumDetails = ViewBindings.a(rootView, id);
      if (premiumDetails == null) {
        break missingId;
      }

      id = R.id.premiumPageNote;
      TextView premiumPageNote = ViewBindings.a(rootView, id);
      if (premiumPageNote == null) {
        break missingId;
      }

      id = R.id.premiumTitle1;
      TextView premiumTitle1 = ViewBindings.a(rootView, id);
      if (premiumTitle1 == null) {
        break missingId;
      }

      id = R.id.premiumTitle2;
      TextView premiumTitle2 = ViewBindings.a(rootView, id);
      if (premiumTitle2 == null) {
        break missingId;
      }

      id = R.id.premiumUserLayout;
      ScrollView premiumUserLayout = ViewBindings.a(rootView, id);
      if (premiumUserLayout == null) {
        break missingId;
      }

      id = R.id.razorpayIcon;
      ImageView razorpayIcon = ViewBindings.a(rootView, id);
      if (razorpayIcon == null) {
        break missingId;
      }

      id = R.id.subscriptionList;
      ListView subscriptionList = ViewBindings.a(rootView, id);
      if (subscriptionList == null) {
        break missingId;
      }

      id = R.id.terms;
      TextView terms = ViewBindings.a(rootView, id);
      if (terms == null) {
        break missingId;
      }

      id = R.id.tvDaysRemaining;
      TextView tvDaysRemaining = ViewBindings.a(rootView, id);
      if (tvDaysRemaining == null) {
        break missingId;
      }

      id = R.id.tvExpireDate;
      EditText tvExpireDate = ViewBindings.a(rootView, id);
      if (tvExpireDate == null) {
        break missingId;
      }

      id = R.id.tvPaymentMethod;
      EditText tvPaymentMethod = ViewBindings.a(rootView, id);
      if (tvPaymentMethod == null) {
        break missingId;
      }

      id = R.id.tvPurchaseDate;
      EditText tvPurchaseDate = ViewBindings.a(rootView, id);
      if (tvPurchaseDate == null) {
        break missingId;
      }

      id = R.id.txtAdvancedFeature;
      EditText txtAdvancedFeature = ViewBindings.a(rootView, id);
      if (txtAdvancedFeature == null) {
        break missingId;
      }

      id = R.id.txtDaysRemaining;
      TextView txtDaysRemaining = ViewBindings.a(rootView, id);
      if (txtDaysRemaining == null) {
        break missingId;
      }

      id = R.id.txtLiveChat;
      EditText txtLiveChat = ViewBindings.a(rootView, id);
      if (txtLiveChat == null) {
        break missingId;
      }

      id = R.id.txtPremiumFeatures;
      TextView txtPremiumFeatures = ViewBindings.a(rootView, id);
      if (txtPremiumFeatures == null) {
        break missingId;
      }

      id = R.id.txtPremiumServer;
      EditText txtPremiumServer = ViewBindings.a(rootView, id);
      if (txtPremiumServer == null) {
        break missingId;
      }

      // Reached only when every checked view was non-null; the root is cast again for the rootView
      // parameter, so rootView and main end up as the same object.
      return new ActivityPremiumBinding((LinearLayout) rootView, bkashIcon, buyPremiumLayout,
          cryptoIcon, daysRemaining, featureDescription1, featureDescription2, featureDescription3,
          featureTitle1, featureTitle2, featureTitle3, googlePlayIcon, main, phonepayIcon, policy,
          premiumDetails, premiumPageNote, premiumTitle1, premiumTitle2, premiumUserLayout,
          razorpayIcon, subscriptionList, terms, tvDaysRemaining, tvExpireDate, tvPaymentMethod,
          tvPurchaseDate, txtAdvancedFeature, txtDaysRemaining, txtLiveChat, txtPremiumFeatures,
          txtPremiumServer);
    }
    // getResourceName turns the numeric id into its full resource name for a readable message; it
    // throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers of inflate and bind need no throws clause, and a layout
    // mismatch surfaces at the first bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

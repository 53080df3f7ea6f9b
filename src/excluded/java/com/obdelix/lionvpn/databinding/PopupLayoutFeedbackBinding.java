/*
 * Binds the views of the popup_layout_feedback layout. Either inflate builds the view tree and
 * passes it to bind, or a caller passes an already inflated root straight to bind. bind looks up
 * twelve required children by ID, and the private constructor stores them with the root in final
 * fields. A missing child makes bind throw a NullPointerException naming that ID, so any instance
 * that exists holds every reference. bind also casts the root to FrameLayout, so the layout's top
 * view must be of that type.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class PopupLayoutFeedbackBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, typed as FrameLayout rather than plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText autoResizeEditText;

  @NonNull
  public final LinearLayout belowFourStar;

  @NonNull
  public final ImageView btnCross;

  @NonNull
  public final TextView doULikeTheApp;

  @NonNull
  public final EditText email;

  @NonNull
  public final LinearLayout fiveStar;

  @NonNull
  public final TextView letUsKnow;

  @NonNull
  public final TextView oneMoreStep;

  @NonNull
  public final TextView openPlayStore;

  @NonNull
  public final TextView pleaseRateUs;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final TextView submit;

  /**
   * Only bind calls this, after all twelve lookups have passed, so the constructor stores the
   * references without checking them again.
   */
  private PopupLayoutFeedbackBinding(@NonNull FrameLayout rootView,
      @NonNull EditText autoResizeEditText, @NonNull LinearLayout belowFourStar,
      @NonNull ImageView btnCross, @NonNull TextView doULikeTheApp, @NonNull EditText email,
      @NonNull LinearLayout fiveStar, @NonNull TextView letUsKnow, @NonNull TextView oneMoreStep,
      @NonNull TextView openPlayStore, @NonNull TextView pleaseRateUs, @NonNull RatingBar ratingBar,
      @NonNull TextView submit) {
    this.rootView = rootView;
    this.autoResizeEditText = autoResizeEditText;
    this.belowFourStar = belowFourStar;
    this.btnCross = btnCross;
    this.doULikeTheApp = doULikeTheApp;
    this.email = email;
    this.fiveStar = fiveStar;
    this.letUsKnow = letUsKnow;
    this.oneMoreStep = oneMoreStep;
    this.openPlayStore = openPlayStore;
    this.pleaseRateUs = pleaseRateUs;
    this.ratingBar = ratingBar;
    this.submit = submit;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, nothing is attached and the inflated root gets no layout params derived
   * from a container.
   */
  @NonNull
  public static PopupLayoutFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLayoutFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so it only supplies layout params and the
    // inflater returns the layout's own root, which is what bind needs. Attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.popup_layout_feedback, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a child is missing, the exception comes after the root
    // has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static PopupLayoutFeedbackBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // id is reassigned before each lookup, so after a break leaves this block it still holds the
    // failing ID. For example, if email is absent, the first four checks pass and id equals
    // R.id.email at the throw.
    missingId: {
      id = R.id.autoResizeEditText;
      // A view with this ID but of another class throws ClassCastException here, not the
      // NullPointerException below. A null result passes the cast.
      EditText autoResizeEditText = (EditText) ViewBindings.a(rootView, id);
      if (autoResizeEditText == null) {
        break missingId;
      }

      id = R.id.belowFourStar;
      LinearLayout belowFourStar = (LinearLayout) ViewBindings.a(rootView, id);
      if (belowFourStar == null) {
        break missingId;
      }

      id = R.id.btnCross;
      ImageView btnCross = (ImageView) ViewBindings.a(rootView, id);
      if (btnCross == null) {
        break missingId;
      }

      id = R.id.doULikeTheApp;
      TextView doULikeTheApp = (TextView) ViewBindings.a(rootView, id);
      if (doULikeTheApp == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = (EditText) ViewBindings.a(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.fiveStar;
      LinearLayout fiveStar = (LinearLayout) ViewBindings.a(rootView, id);
      if (fiveStar == null) {
        break missingId;
      }

      id = R.id.letUsKnow;
      TextView letUsKnow = (TextView) ViewBindings.a(rootView, id);
      if (letUsKnow == null) {
        break missingId;
      }

      id = R.id.oneMoreStep;
      TextView oneMoreStep = (TextView) ViewBindings.a(rootView, id);
      if (oneMoreStep == null) {
        break missingId;
      }

      id = R.id.openPlayStore;
      TextView openPlayStore = (TextView) ViewBindings.a(rootView, id);
      if (openPlayStore == null) {
        break missingId;
      }

      id = R.id.pleaseRateUs;
      TextView pleaseRateUs = (TextView) ViewBindings.a(rootView, id);
      if (pleaseRateUs == null) {
        break missingId;
      }

      id = R.id.ratingBar;
      RatingBar ratingBar = (RatingBar) ViewBindings.a(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.submit;
      TextView submit = (TextView) ViewBindings.a(rootView, id);
      if (submit == null) {
        break missingId;
      }

      // This line is reached only when all twelve results are non-null. The root cast throws
      // ClassCastException if the top view is not a FrameLayout.
      return new PopupLayoutFeedbackBinding((FrameLayout) rootView, autoResizeEditText, belowFourStar,
          btnCross, doULikeTheApp, email, fiveStar, letUsKnow, oneMoreStep, openPlayStore,
          pleaseRateUs, ratingBar, submit);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the layout inflated below to typed fields. inflate produces the view tree and hands it to
 * bind, which looks up an ImageView and three TextViews by ID. The private constructor then stores
 * them with the FrameLayout root. A missing child makes bind throw a NullPointerException carrying
 * that ID's resource name, so every instance holds four non-null children.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class PopupRazorpayCancelledBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnCross;

  @NonNull
  public final TextView razorPayIssueDescription;

  @NonNull
  public final TextView retryDialogue;

  @NonNull
  public final TextView titleDebugger;

  /**
   * Only bind calls this, after every lookup has succeeded.
   */
  private PopupRazorpayCancelledBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnCross,
      @NonNull TextView razorPayIssueDescription, @NonNull TextView retryDialogue,
      @NonNull TextView titleDebugger) {
    this.rootView = rootView;
    this.btnCross = btnCross;
    this.razorPayIssueDescription = razorPayIssueDescription;
    this.retryDialogue = retryDialogue;
    this.titleDebugger = titleDebugger;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupRazorpayCancelledBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupRazorpayCancelledBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout params here. Attaching is left to the step below so that the
    // inflater returns the layout's own root.
    View root = inflater.inflate(R.layout.popup_razorpay_cancelled, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupRazorpayCancelledBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Trace: if retryDialogue is absent, btnCross and razorPayIssueDescription pass, id becomes
    // R.id.retryDialogue, and the null check breaks to the throw. titleDebugger is then never
    // looked up.
    missingId: {
      id = R.id.btnCross;
      ImageView btnCross = (ImageView) ViewBindings.a(rootView, id);
      if (btnCross == null) {
        break missingId;
      }

      id = R.id.razorPayIssueDescription;
      TextView razorPayIssueDescription = (TextView) ViewBindings.a(rootView, id);
      if (razorPayIssueDescription == null) {
        break missingId;
      }

      id = R.id.retryDialogue;
      TextView retryDialogue = (TextView) ViewBindings.a(rootView, id);
      if (retryDialogue == null) {
        break missingId;
      }

      id = R.id.titleDebugger;
      TextView titleDebugger = (TextView) ViewBindings.a(rootView, id);
      if (titleDebugger == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after all four children are found. A root of another
      // type throws ClassCastException here.
      return new PopupRazorpayCancelledBinding((FrameLayout) rootView, btnCross,
          razorPayIssueDescription, retryDialogue, titleDebugger);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers need no throws clause, and a layout that lacks
    // a child fails at bind time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

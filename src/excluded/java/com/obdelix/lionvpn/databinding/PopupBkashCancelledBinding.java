/*
 * Inflates or binds a popup layout whose root is a FrameLayout and gives typed access to its
 * description and title text views, its cross image and its retry text view. The inflate overloads
 * delegate to bind, which resolves the four children in a fixed order and throws
 * NullPointerException for the first one not present. Any id renamed in the layout therefore
 * breaks binding until it is changed here too.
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

public final class PopupBkashCancelledBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView bkashPaymentIssueDescription;

  @NonNull
  public final ImageView btnCross;

  @NonNull
  public final TextView retryDialogue;

  @NonNull
  public final TextView titleDebugger;

  private PopupBkashCancelledBinding(@NonNull FrameLayout rootView,
      @NonNull TextView bkashPaymentIssueDescription, @NonNull ImageView btnCross,
      @NonNull TextView retryDialogue, @NonNull TextView titleDebugger) {
    this.rootView = rootView;
    this.bkashPaymentIssueDescription = bkashPaymentIssueDescription;
    this.btnCross = btnCross;
    this.retryDialogue = retryDialogue;
    this.titleDebugger = titleDebugger;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupBkashCancelledBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the popup's root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupBkashCancelledBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the popup root. When
    // attachToParent is true the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.popup_bkash_cancelled, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupBkashCancelledBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leads to the error below.
    int id;
    // The lookup order is description, cross, retry, title. If both btn_cross and title_debugger
    // are absent, only btn_cross is reported, because the block exits at the first gap.
    missingId: {
      id = R.id.bkash_payment_issue_description;
      TextView bkashPaymentIssueDescription = ViewBindings.findChildViewById(rootView, id);
      if (bkashPaymentIssueDescription == null) {
        break missingId;
      }

      id = R.id.btn_cross;
      ImageView btnCross = ViewBindings.findChildViewById(rootView, id);
      if (btnCross == null) {
        break missingId;
      }

      id = R.id.retry_dialogue;
      TextView retryDialogue = ViewBindings.findChildViewById(rootView, id);
      if (retryDialogue == null) {
        break missingId;
      }

      id = R.id.title_debugger;
      TextView titleDebugger = ViewBindings.findChildViewById(rootView, id);
      if (titleDebugger == null) {
        break missingId;
      }

      // The root cast runs only after every child is found, so a wrong root type surfaces as
      // ClassCastException, not as the missing-view error.
      return new PopupBkashCancelledBinding((FrameLayout) rootView, bkashPaymentIssueDescription,
          btnCross, retryDialogue, titleDebugger);
    }
    // The error names the first id that was not found, in lookup order, for example
    // "com.obdelix.lionvpn:id/btn_cross".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

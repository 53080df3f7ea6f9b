/*
 * Gives typed access to the views of the manual payment history layout: the root LinearLayout, a
 * ListView and a TextView. inflate builds the tree and passes it to bind. bind resolves the two
 * children by id and throws if either is missing. After that, getRoot and main both return the
 * inflated root.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class ActivityManualPaymentHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final ListView manualPaymentList;

  @NonNull
  public final TextView noRecord;

  private ActivityManualPaymentHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout main, @NonNull ListView manualPaymentList,
      @NonNull TextView noRecord) {
    this.rootView = rootView;
    this.main = main;
    this.manualPaymentList = manualPaymentList;
    this.noRecord = noRecord;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManualPaymentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManualPaymentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here; attachment is done by addView below, so the
    // returned binding always wraps the layout root, not the parent.
    View root = inflater.inflate(R.layout.activity_manual_payment_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManualPaymentHistoryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    missingId: {
      // The root is reused as main without a lookup, so only the list and the text view can
      // trigger the missing-view error.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.manualPaymentList;
      ListView manualPaymentList = ViewBindings.findChildViewById(rootView, id);
      if (manualPaymentList == null) {
        break missingId;
      }

      id = R.id.noRecord;
      TextView noRecord = ViewBindings.findChildViewById(rootView, id);
      // If the list is also missing, its id is reported instead, because that check comes first.
      if (noRecord == null) {
        break missingId;
      }

      return new ActivityManualPaymentHistoryBinding((LinearLayout) rootView, main,
          manualPaymentList, noRecord);
    }
    // id still holds the id of the failed lookup; getResourceName turns it into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

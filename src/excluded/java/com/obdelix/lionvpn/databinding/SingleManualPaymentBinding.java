/*
 * Binds the single_manual_payment layout, whose root is a LinearLayout. bind takes main as the
 * root itself, checks four TextViews by ID, and passes them with the root to the private
 * constructor. A missing child ends bind with a NullPointerException naming its ID. getRoot() and
 * main refer to the same object.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class SingleManualPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView methodName;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView transactionId;

  /**
   * Only bind calls this, handing the same LinearLayout in as rootView and main.
   */
  private SingleManualPaymentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout main,
      @NonNull TextView message, @NonNull TextView methodName, @NonNull TextView status,
      @NonNull TextView transactionId) {
    this.rootView = rootView;
    this.main = main;
    this.message = message;
    this.methodName = methodName;
    this.status = status;
    this.transactionId = transactionId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleManualPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SingleManualPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent only supplies layout params and the returned view is the
    // layout's root.
    View root = inflater.inflate(R.layout.single_manual_payment, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleManualPaymentBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // This cast comes before id is first assigned, so a non-LinearLayout root throws
      // ClassCastException before any lookup runs. The throw's use of id still compiles because
      // every break follows an assignment.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.message;
      TextView message = (TextView) ViewBindings.a(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.methodName;
      TextView methodName = (TextView) ViewBindings.a(rootView, id);
      if (methodName == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = (TextView) ViewBindings.a(rootView, id);
      if (status == null) {
        break missingId;
      }

      // If only transactionId is missing, the three earlier TextViews are found and then dropped
      // when the exception is thrown.
      id = R.id.transactionId;
      TextView transactionId = (TextView) ViewBindings.a(rootView, id);
      if (transactionId == null) {
        break missingId;
      }

      // This line is reached only when all four TextViews were found. The root was already cast
      // for main, so this cast cannot fail here.
      return new SingleManualPaymentBinding((LinearLayout) rootView, main, message, methodName,
          status, transactionId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the views of the manual payment layout. The inflate overloads build the
 * view tree from the layout resource and pass its root to bind. bind looks up each required child
 * by id and stops at the first one it cannot find. The private constructor is reached only after
 * every lookup has succeeded, so each public field holds a real view. The root itself is exposed
 * twice: once through getRoot and once as the main field.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class ActivityManualPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnCredential;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final TextView credential;

  @NonNull
  public final TextView details;

  @NonNull
  public final TextView direction;

  @NonNull
  public final EditText etUserCredential;

  @NonNull
  public final EditText etUserTrxId;

  @NonNull
  public final TextView formSubmission;

  @NonNull
  public final TextView instruction;

  @NonNull
  public final ImageView logo;

  /**
   * Not a looked-up child: bind fills it with the root view cast to LinearLayout, so it always
   * equals getRoot().
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView subDescription;

  @NonNull
  public final TextView subPrice;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView txtCredentials;

  /**
   * Only stores references; all null checks happen in bind before this is called, which is why
   * every argument can be marked non-null.
   */
  private ActivityManualPaymentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnCredential, @NonNull TextView btnSubmit,
      @NonNull TextView credential, @NonNull TextView details, @NonNull TextView direction,
      @NonNull EditText etUserCredential, @NonNull EditText etUserTrxId,
      @NonNull TextView formSubmission, @NonNull TextView instruction, @NonNull ImageView logo,
      @NonNull LinearLayout main, @NonNull TextView name, @NonNull TextView subDescription,
      @NonNull TextView subPrice, @NonNull TextView subTitle, @NonNull TextView txtCredentials) {
    this.rootView = rootView;
    this.btnCredential = btnCredential;
    this.btnSubmit = btnSubmit;
    this.credential = credential;
    this.details = details;
    this.direction = direction;
    this.etUserCredential = etUserCredential;
    this.etUserTrxId = etUserTrxId;
    this.formSubmission = formSubmission;
    this.instruction = instruction;
    this.logo = logo;
    this.main = main;
    this.name = name;
    this.subDescription = subDescription;
    this.subPrice = subPrice;
    this.subTitle = subTitle;
    this.txtCredentials = txtCredentials;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManualPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the returned root is detached and its layout_
    // attributes are not turned into parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManualPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attachment is wanted. The parent is still used
    // to build the root's LayoutParams, and the manual addView below keeps the returned view as
    // the layout root; inflating with true would return the parent instead.
    View root = inflater.inflate(R.layout.activity_manual_payment, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    // bind runs after the root has been added, so a missing view throws with the root already
    // attached to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityManualPaymentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // Each failed lookup breaks out of this block with id still holding the id that failed. The
    // block is left normally only through the return at its end.
    missingId: {
      id = R.id.btnCredential;
      LinearLayout btnCredential = ViewBindings.findChildViewById(rootView, id);
      if (btnCredential == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.credential;
      TextView credential = ViewBindings.findChildViewById(rootView, id);
      if (credential == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.direction;
      TextView direction = ViewBindings.findChildViewById(rootView, id);
      if (direction == null) {
        break missingId;
      }

      id = R.id.etUserCredential;
      EditText etUserCredential = ViewBindings.findChildViewById(rootView, id);
      if (etUserCredential == null) {
        break missingId;
      }

      id = R.id.etUserTrxId;
      EditText etUserTrxId = ViewBindings.findChildViewById(rootView, id);
      if (etUserTrxId == null) {
        break missingId;
      }

      id = R.id.formSubmission;
      TextView formSubmission = ViewBindings.findChildViewById(rootView, id);
      if (formSubmission == null) {
        break missingId;
      }

      id = R.id.instruction;
      TextView instruction = ViewBindings.findChildViewById(rootView, id);
      if (instruction == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so id is not updated here. A root that is not a
      // LinearLayout throws ClassCastException rather than the missing-view error.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.subDescription;
      TextView subDescription = ViewBindings.findChildViewById(rootView, id);
      if (subDescription == null) {
        break missingId;
      }

      id = R.id.subPrice;
      TextView subPrice = ViewBindings.findChildViewById(rootView, id);
      if (subPrice == null) {
        break missingId;
      }

      id = R.id.subTitle;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.txtCredentials;
      TextView txtCredentials = ViewBindings.findChildViewById(rootView, id);
      if (txtCredentials == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view; rootView is cast again for the
      // private root field.
      return new ActivityManualPaymentBinding((LinearLayout) rootView, btnCredential, btnSubmit,
          credential, details, direction, etUserCredential, etUserTrxId, formSubmission,
          instruction, logo, main, name, subDescription, subPrice, subTitle, txtCredentials);
    }
    // id is the first missing view in lookup order. For example, if both subPrice and subTitle are
    // absent, only subPrice is reported, because the block is left at its check. getResourceName
    // turns the number into a readable package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns null, which keeps its @NonNull contract.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the popup_layout_update layout. bind looks up five required children under a FrameLayout
 * root with ViewBindings.findChildViewById, and the private constructor stores them. inflate
 * produces the tree and passes it to bind. A missing child ends bind with a NullPointerException
 * naming that ID.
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

public final class PopupLayoutUpdateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView alertMsg;

  @NonNull
  public final ImageView btnCross;

  @NonNull
  public final TextView exitDialogue;

  @NonNull
  public final TextView titleDebugger;

  @NonNull
  public final TextView update;

  /**
   * Only bind calls this, after all five children have been found.
   */
  private PopupLayoutUpdateBinding(@NonNull FrameLayout rootView, @NonNull TextView alertMsg,
      @NonNull ImageView btnCross, @NonNull TextView exitDialogue, @NonNull TextView titleDebugger,
      @NonNull TextView update) {
    this.rootView = rootView;
    this.alertMsg = alertMsg;
    this.btnCross = btnCross;
    this.exitDialogue = exitDialogue;
    this.titleDebugger = titleDebugger;
    this.update = update;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLayoutUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLayoutUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout params. The inflater returns the layout's root because
    // attachToRoot is false.
    View root = inflater.inflate(R.layout.popup_layout_update, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLayoutUpdateBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.alertMsg;
      // findChildViewById is generic, so the view type comes from the assignment target without an
      // explicit cast. A view of another class still throws ClassCastException here. The method
      // returns null when no child of the root, nor any of their descendants, has the ID.
      TextView alertMsg = ViewBindings.findChildViewById(rootView, id);
      if (alertMsg == null) {
        break missingId;
      }

      id = R.id.btnCross;
      ImageView btnCross = ViewBindings.findChildViewById(rootView, id);
      if (btnCross == null) {
        break missingId;
      }

      id = R.id.exitDialogue;
      TextView exitDialogue = ViewBindings.findChildViewById(rootView, id);
      if (exitDialogue == null) {
        break missingId;
      }

      id = R.id.titleDebugger;
      TextView titleDebugger = ViewBindings.findChildViewById(rootView, id);
      if (titleDebugger == null) {
        break missingId;
      }

      id = R.id.update;
      TextView update = ViewBindings.findChildViewById(rootView, id);
      if (update == null) {
        break missingId;
      }

      // The root cast runs only after all five lookups pass. A non-FrameLayout root throws
      // ClassCastException here.
      return new PopupLayoutUpdateBinding((FrameLayout) rootView, alertMsg, btnCross, exitDialogue,
          titleDebugger, update);
    }
    // At this point id holds the first ID whose lookup returned null. For example, if update alone
    // is missing, the message names R.id.update.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates or binds a popup layout with a FrameLayout root and exposes its cross image,
 * description text and title text. The inflate overloads pass the inflated view to bind, which
 * finds the three children in order and throws NullPointerException naming the first absent id.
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

public final class PopupLayoutDebugBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnCross;

  @NonNull
  public final TextView debuggerDescription;

  @NonNull
  public final TextView titleDebugger;

  private PopupLayoutDebugBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnCross,
      @NonNull TextView debuggerDescription, @NonNull TextView titleDebugger) {
    this.rootView = rootView;
    this.btnCross = btnCross;
    this.debuggerDescription = debuggerDescription;
    this.titleDebugger = titleDebugger;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLayoutDebugBinding inflate(@NonNull LayoutInflater inflater) {
    // This is detached inflation, with no parent and no attach, so the caller places getRoot()
    // into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLayoutDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters, and attachToRoot false keeps the returned
    // view the popup root. Attaching is done by addView when attachToParent is true, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.popup_layout_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLayoutDebugBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leads to the error below.
    int id;
    // If btn_cross is found but debugger_description is not, the block exits with id equal to
    // R.id.debugger_description, and title_debugger is never looked up.
    missingId: {
      id = R.id.btn_cross;
      ImageView btnCross = ViewBindings.findChildViewById(rootView, id);
      if (btnCross == null) {
        break missingId;
      }

      id = R.id.debugger_description;
      TextView debuggerDescription = ViewBindings.findChildViewById(rootView, id);
      if (debuggerDescription == null) {
        break missingId;
      }

      id = R.id.title_debugger;
      TextView titleDebugger = ViewBindings.findChildViewById(rootView, id);
      if (titleDebugger == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after all three lookups
      // succeeded.
      return new PopupLayoutDebugBinding((FrameLayout) rootView, btnCross, debuggerDescription,
          titleDebugger);
    }
    // For example "com.obdelix.lionvpn:id/debugger_description".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

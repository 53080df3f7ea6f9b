/*
 * Gives typed access to the permission layout: a root LinearLayout holding four TextViews. inflate
 * builds the tree from the layout resource and passes the root to bind. bind looks up the children
 * in order and throws a NullPointerException naming the first id it cannot find. The private
 * constructor runs only after every lookup succeeds, so all public fields are non-null.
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

public final class ActivityPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView continueBtn;

  /**
   * Holds the root itself, cast in bind, so it always matches getRoot().
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final TextView permission1;

  @NonNull
  public final TextView permission2;

  @NonNull
  public final TextView permissionsDescriptionText;

  private ActivityPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView continueBtn, @NonNull LinearLayout main, @NonNull TextView permission1,
      @NonNull TextView permission2, @NonNull TextView permissionsDescriptionText) {
    this.rootView = rootView;
    this.continueBtn = continueBtn;
    this.main = main;
    this.permission1 = permission1;
    this.permission2 = permission2;
    this.permissionsDescriptionText = permissionsDescriptionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView lets the parent supply LayoutParams while the
    // returned binding still wraps the layout root. parent must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    missingId: {
      // Looked up first, so if this view and any later one are both missing, only this id is
      // reported.
      id = R.id.continueBtn;
      TextView continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      // Taken from the root by a cast rather than a lookup, which leaves id unchanged and needs no
      // null check.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.permission1;
      TextView permission1 = ViewBindings.findChildViewById(rootView, id);
      if (permission1 == null) {
        break missingId;
      }

      id = R.id.permission2;
      TextView permission2 = ViewBindings.findChildViewById(rootView, id);
      if (permission2 == null) {
        break missingId;
      }

      id = R.id.permissionsDescriptionText;
      TextView permissionsDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDescriptionText == null) {
        break missingId;
      }

      // Reached only after all four lookups have found their views.
      return new ActivityPermissionBinding((LinearLayout) rootView, continueBtn, main, permission1,
          permission2, permissionsDescriptionText);
    }
    // id is still set from the failed lookup, and getResourceName turns it into a readable name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the more-apps layout: a root LinearLayout, an inner LinearLayout container
 * and two TextViews. inflate builds the tree from the layout resource and hands the root to bind.
 * bind checks each child in a fixed order and throws a NullPointerException naming the first
 * missing id. Instances can only be built after every check passes.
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

public final class ActivityMoreAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  /**
   * A child LinearLayout found by id, separate from main, which is the root itself.
   */
  @NonNull
  public final LinearLayout moreAppsContainer;

  @NonNull
  public final TextView txtMoreAppsDescription;

  @NonNull
  public final TextView txtMoreAppsTitle;

  private ActivityMoreAppsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout main,
      @NonNull LinearLayout moreAppsContainer, @NonNull TextView txtMoreAppsDescription,
      @NonNull TextView txtMoreAppsTitle) {
    this.rootView = rootView;
    this.main = main;
    this.moreAppsContainer = moreAppsContainer;
    this.txtMoreAppsDescription = txtMoreAppsDescription;
    this.txtMoreAppsTitle = txtMoreAppsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMoreAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root because no parent is given, so the caller must add getRoot() to a
    // view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMoreAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and attaching below keeps the returned view as the layout root while still
    // letting the parent supply LayoutParams. If attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_more_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMoreAppsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    missingId: {
      // The root is cast rather than looked up, so a root that is not a LinearLayout fails with
      // ClassCastException before any id check.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.moreAppsContainer;
      LinearLayout moreAppsContainer = ViewBindings.findChildViewById(rootView, id);
      if (moreAppsContainer == null) {
        break missingId;
      }

      id = R.id.txtMoreAppsDescription;
      TextView txtMoreAppsDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtMoreAppsDescription == null) {
        break missingId;
      }

      id = R.id.txtMoreAppsTitle;
      TextView txtMoreAppsTitle = ViewBindings.findChildViewById(rootView, id);
      // The last required lookup; it is checked only after the container and the description have
      // both been found.
      if (txtMoreAppsTitle == null) {
        break missingId;
      }

      return new ActivityMoreAppsBinding((LinearLayout) rootView, main, moreAppsContainer,
          txtMoreAppsDescription, txtMoreAppsTitle);
    }
    // Reached only through a break, so id names the first view in lookup order that was not found
    // under rootView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

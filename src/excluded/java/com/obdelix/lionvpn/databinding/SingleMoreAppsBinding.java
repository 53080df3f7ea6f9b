/*
 * Binds the single_more_apps layout, whose root is a LinearLayout. bind finds three TextViews and
 * a CircleImageView by ID, takes moreAppsRoot as the root itself, and the private constructor
 * stores all of them. A missing child makes bind throw a NullPointerException naming its ID.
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

import de.hdodenhof.circleimageview.CircleImageView;

public final class SingleMoreAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageMoreApps;

  @NonNull
  public final CircleImageView moreApps;

  /**
   * Holds the same reference as rootView, as bind passes the root for both.
   */
  @NonNull
  public final LinearLayout moreAppsRoot;

  @NonNull
  public final TextView tapToOpen;

  @NonNull
  public final TextView titleMoreApps;

  private SingleMoreAppsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageMoreApps, @NonNull CircleImageView moreApps,
      @NonNull LinearLayout moreAppsRoot, @NonNull TextView tapToOpen,
      @NonNull TextView titleMoreApps) {
    this.rootView = rootView;
    this.messageMoreApps = messageMoreApps;
    this.moreApps = moreApps;
    this.moreAppsRoot = moreAppsRoot;
    this.tapToOpen = tapToOpen;
    this.titleMoreApps = titleMoreApps;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleMoreAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SingleMoreAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout params and the inflater returns the
    // layout's root.
    View root = inflater.inflate(R.layout.single_more_apps, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleMoreAppsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Trace: if tapToOpen is absent, messageMoreApps and moreApps are found, the root cast for
    // moreAppsRoot succeeds, and id becomes R.id.tapToOpen, which the throw names. titleMoreApps
    // is never searched.
    missingId: {
      id = R.id.messageMoreApps;
      TextView messageMoreApps = (TextView) ViewBindings.a(rootView, id);
      if (messageMoreApps == null) {
        break missingId;
      }

      id = R.id.moreApps;
      // A plain ImageView carrying this ID would throw ClassCastException at this cast.
      CircleImageView moreApps = (CircleImageView) ViewBindings.a(rootView, id);
      if (moreApps == null) {
        break missingId;
      }

      // The root is cast in the middle of the sequence, so a non-LinearLayout root throws
      // ClassCastException before tapToOpen and titleMoreApps are checked.
      LinearLayout moreAppsRoot = (LinearLayout) rootView;

      id = R.id.tapToOpen;
      TextView tapToOpen = (TextView) ViewBindings.a(rootView, id);
      if (tapToOpen == null) {
        break missingId;
      }

      id = R.id.titleMoreApps;
      TextView titleMoreApps = (TextView) ViewBindings.a(rootView, id);
      if (titleMoreApps == null) {
        break missingId;
      }

      return new SingleMoreAppsBinding((LinearLayout) rootView, messageMoreApps, moreApps,
          moreAppsRoot, tapToOpen, titleMoreApps);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

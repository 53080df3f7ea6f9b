/*
 * Binds the popup_layout_no_internet layout. inflate builds the tree, bind finds four required
 * TextViews by ID, and the private constructor keeps them beside the FrameLayout root. An absent
 * child stops bind with a NullPointerException naming its ID, so no instance is built with a
 * missing view.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class PopupLayoutNoInternetBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView descriptionNoInternet;

  @NonNull
  public final TextView exitDialogue;

  @NonNull
  public final TextView retryDialogue;

  @NonNull
  public final TextView titleNoInternet;

  /**
   * Only bind calls this, once all four lookups have returned non-null.
   */
  private PopupLayoutNoInternetBinding(@NonNull FrameLayout rootView,
      @NonNull TextView descriptionNoInternet, @NonNull TextView exitDialogue,
      @NonNull TextView retryDialogue, @NonNull TextView titleNoInternet) {
    this.rootView = rootView;
    this.descriptionNoInternet = descriptionNoInternet;
    this.exitDialogue = exitDialogue;
    this.retryDialogue = retryDialogue;
    this.titleNoInternet = titleNoInternet;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLayoutNoInternetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the root carries no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLayoutNoInternetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, parent only supplies layout params and the inflater returns
    // the layout's root rather than parent.
    View root = inflater.inflate(R.layout.popup_layout_no_internet, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLayoutNoInternetBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The field descriptionNoInternet comes from the underscored ID description_no_internet, so
      // an error message shows the underscored name.
      id = R.id.description_no_internet;
      TextView descriptionNoInternet = (TextView) ViewBindings.a(rootView, id);
      if (descriptionNoInternet == null) {
        break missingId;
      }

      id = R.id.exitDialogue;
      TextView exitDialogue = (TextView) ViewBindings.a(rootView, id);
      if (exitDialogue == null) {
        break missingId;
      }

      id = R.id.retryDialogue;
      TextView retryDialogue = (TextView) ViewBindings.a(rootView, id);
      if (retryDialogue == null) {
        break missingId;
      }

      id = R.id.titleNoInternet;
      TextView titleNoInternet = (TextView) ViewBindings.a(rootView, id);
      if (titleNoInternet == null) {
        break missingId;
      }

      // The root is cast last. A root that is not a FrameLayout throws ClassCastException even
      // when all four children exist.
      return new PopupLayoutNoInternetBinding((FrameLayout) rootView, descriptionNoInternet,
          exitDialogue, retryDialogue, titleNoInternet);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

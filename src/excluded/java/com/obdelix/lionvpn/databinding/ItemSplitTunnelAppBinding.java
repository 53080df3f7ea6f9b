/*
 * Inflates or wraps the split-tunnel app row layout and hands back typed references to its app
 * name text, image icon, text icon and selection image. Both inflate overloads end in bind, which
 * checks each required child in a fixed order and throws NullPointerException naming the first
 * absent id. The row's root must be a FrameLayout, and itemRoot is that same root.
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

public final class ItemSplitTunnelAppBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final ImageView imageIcon;

  @NonNull
  public final FrameLayout itemRoot;

  @NonNull
  public final ImageView selection;

  @NonNull
  public final TextView textIcon;

  private ItemSplitTunnelAppBinding(@NonNull FrameLayout rootView, @NonNull TextView appName,
      @NonNull ImageView imageIcon, @NonNull FrameLayout itemRoot, @NonNull ImageView selection,
      @NonNull TextView textIcon) {
    this.rootView = rootView;
    this.appName = appName;
    this.imageIcon = imageIcon;
    // itemRoot is the same FrameLayout as rootView, so getRoot() and itemRoot refer to one object.
    this.itemRoot = itemRoot;
    this.selection = selection;
    this.textIcon = textIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSplitTunnelAppBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSplitTunnelAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout's own root, which bind needs.
    // Attaching is done by addView below, and a true flag with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.item_split_tunnel_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSplitTunnelAppBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leads to the error below.
    int id;
    missingId: {
      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.image_icon;
      ImageView imageIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageIcon == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root that is not a FrameLayout fails with
      // ClassCastException only after app_name and image_icon were found.
      FrameLayout itemRoot = (FrameLayout) rootView;

      id = R.id.selection;
      ImageView selection = ViewBindings.findChildViewById(rootView, id);
      if (selection == null) {
        break missingId;
      }

      id = R.id.text_icon;
      TextView textIcon = ViewBindings.findChildViewById(rootView, id);
      if (textIcon == null) {
        break missingId;
      }

      return new ItemSplitTunnelAppBinding((FrameLayout) rootView, appName, imageIcon, itemRoot,
          selection, textIcon);
    }
    // The full resource name is reported, for example "com.obdelix.lionvpn:id/app_name".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

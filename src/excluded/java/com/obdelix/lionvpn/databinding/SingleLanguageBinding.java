/*
 * Binds the single_language layout. bind collects the itemSelection ImageView, the logo
 * CircleImageView from the circleimageview library, and the name TextView, while main is the
 * FrameLayout root itself. The private constructor stores them, so main and getRoot() return one
 * object. A missing child ends bind with a NullPointerException naming its ID.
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

import de.hdodenhof.circleimageview.CircleImageView;

public final class SingleLanguageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView itemSelection;

  @NonNull
  public final CircleImageView logo;

  @NonNull
  public final FrameLayout main;

  @NonNull
  public final TextView name;

  /**
   * bind passes the same reference as both rootView and main.
   */
  private SingleLanguageBinding(@NonNull FrameLayout rootView, @NonNull ImageView itemSelection,
      @NonNull CircleImageView logo, @NonNull FrameLayout main, @NonNull TextView name) {
    this.rootView = rootView;
    this.itemSelection = itemSelection;
    this.logo = logo;
    this.main = main;
    this.name = name;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SingleLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params. attachToRoot is false, so the inflater returns the
    // layout's own root.
    View root = inflater.inflate(R.layout.single_language, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleLanguageBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.itemSelection;
      ImageView itemSelection = (ImageView) ViewBindings.a(rootView, id);
      if (itemSelection == null) {
        break missingId;
      }

      id = R.id.logo;
      // A plain ImageView with this ID would throw ClassCastException at this cast.
      CircleImageView logo = (CircleImageView) ViewBindings.a(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // main is not looked up by ID, so it can never be null. However, a root of another type
      // throws ClassCastException here, before name is checked.
      FrameLayout main = (FrameLayout) rootView;

      id = R.id.name;
      TextView name = (TextView) ViewBindings.a(rootView, id);
      if (name == null) {
        break missingId;
      }

      // All three lookups have succeeded by this point. The root is cast again for the rootView
      // field.
      return new SingleLanguageBinding((FrameLayout) rootView, itemSelection, logo, main, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

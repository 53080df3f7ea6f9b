/*
 * Binds the terms layout, whose LinearLayout root is exposed as both rootView and main and must
 * contain a WebView with id webView. The inflate overloads inflate R.layout.activity_terms, attach
 * it only when attachToParent is true, and call bind. bind throws a NullPointerException naming
 * the resource if the webView result is null.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class ActivityTermsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final WebView webView;

  private ActivityTermsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout main,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.main = main;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root and not parent; a null parent with
    // attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.activity_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTermsBinding bind(@NonNull View rootView) {
    // A root of any type other than LinearLayout throws ClassCastException here, before the
    // webView check.
    LinearLayout main = (LinearLayout) rootView;

    int id = R.id.webView;
    WebView webView = ViewBindings.a(rootView, id);
    if (webView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ActivityTermsBinding((LinearLayout) rootView, main, webView);
  }
}

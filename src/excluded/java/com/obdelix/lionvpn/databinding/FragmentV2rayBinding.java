/*
 * Binds the search EditText and the ListView of the fragment_v2ray layout to typed fields. Both
 * inflate overloads pass the built tree to bind. bind creates the holder only when both ids
 * resolve and otherwise throws a NullPointerException naming the failing id. The top LinearLayout
 * is kept only as the private root.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class FragmentV2rayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText search;

  @NonNull
  public final ListView v2rayList;

  private FragmentV2rayBinding(@NonNull LinearLayout rootView, @NonNull EditText search,
      @NonNull ListView v2rayList) {
    this.rootView = rootView;
    this.search = search;
    this.v2rayList = v2rayList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentV2rayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentV2rayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach false so the root gets layout params from it, and any
    // attach happens below. When attachToParent is true the parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_v2ray, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentV2rayBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // search is checked before v2ray_list, so if both are absent the error names search.
    missingId: {
      id = R.id.search;
      EditText search = ViewBindings.a(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.v2ray_list;
      ListView v2rayList = ViewBindings.a(rootView, id);
      if (v2rayList == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a layout with a different top element fails with
      // a ClassCastException.
      return new FragmentV2rayBinding((LinearLayout) rootView, search, v2rayList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

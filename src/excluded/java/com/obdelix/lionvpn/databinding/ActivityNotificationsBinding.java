/*
 * Gives typed access to the notifications layout: a root LinearLayout that holds a ListView.
 * inflate builds the tree and passes the root to bind. bind resolves the single list by id and
 * throws a NullPointerException naming that id if it is absent.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class ActivityNotificationsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final ListView notificationList;

  private ActivityNotificationsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout main,
      @NonNull ListView notificationList) {
    this.rootView = rootView;
    this.main = main;
    this.notificationList = notificationList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root comes back detached and no parent LayoutParams are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and calling addView keeps the returned view as the layout root; parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotificationsBinding bind(@NonNull View rootView) {
    // Assigned before the lookup so that the code after the block can name the missing view.
    int id;
    missingId: {
      // main is the root cast, not a searched child, so it needs no null check.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.notificationList;
      ListView notificationList = ViewBindings.findChildViewById(rootView, id);
      if (notificationList == null) {
        break missingId;
      }

      return new ActivityNotificationsBinding((LinearLayout) rootView, main, notificationList);
    }
    // Only one lookup can fail here, so the message always names the notification list id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

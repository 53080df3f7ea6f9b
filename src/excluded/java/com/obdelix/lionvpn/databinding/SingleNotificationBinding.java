/*
 * Gives typed access to the views of the single_notification layout: the CoordinatorLayout root
 * and its message and title TextViews. Both inflate overloads create the layout and hand its root
 * to bind. bind looks up the two children by id and either returns a binding or throws, naming the
 * first id it could not find.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class SingleNotificationBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Same object as rootView, because bind passes the cast root for both arguments.
   */
  @NonNull
  public final CoordinatorLayout main;

  @NonNull
  public final TextView messageNotification;

  @NonNull
  public final TextView titleNotification;

  private SingleNotificationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout main, @NonNull TextView messageNotification,
      @NonNull TextView titleNotification) {
    this.rootView = rootView;
    this.main = main;
    this.messageNotification = messageNotification;
    this.titleNotification = titleNotification;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SingleNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach false, so the parent still supplies layout params;
    // it is added below only on request, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.single_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleNotificationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int globalId;
    // globalId holds the id of the latest lookup, so breaking out of this block lets the exception
    // name that view; message_notification is checked before title_notification.
    missingId: {
      // The given root must itself be a CoordinatorLayout, or this cast throws.
      CoordinatorLayout main = (CoordinatorLayout) rootView;

      globalId = R.id.message_notification;
      TextView messageNotification = ViewBindings.a(rootView, globalId);
      if (messageNotification == null) {
        break missingId;
      }

      globalId = R.id.title_notification;
      TextView titleNotification = ViewBindings.a(rootView, globalId);
      if (titleNotification == null) {
        break missingId;
      }

      return new SingleNotificationBinding((CoordinatorLayout) rootView, main,
          messageNotification, titleNotification);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(globalId)));
  }
}

/*
 * Holds typed references to the views of the fragment_settings layout. These are four
 * CupertinoSwitch toggles, a set of title and description TextViews, and several LinearLayouts,
 * two of them named as buttons. The inflate overloads only create the tree and delegate to bind.
 * bind resolves every id in alphabetical order and only then calls the private constructor. Any id
 * that yields null stops the build with a NullPointerException naming that id, so no holder exists
 * with a field unset. The top LinearLayout is kept both as the private root and as main.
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
import com.obdelix.lionvpn.others.CupertinoSwitch;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts it to LinearLayout, so a layout whose top element is another
   * type fails with a ClassCastException rather than the missing-id error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CupertinoSwitch boostConnectionSwitch;

  @NonNull
  public final LinearLayout languageBtn;

  /**
   * Same object as rootView. It is taken from the root by cast rather than by an id lookup, so it
   * can never be the view reported missing.
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final CupertinoSwitch rememberServerSwitch;

  @NonNull
  public final LinearLayout rootBoostNetwork;

  @NonNull
  public final LinearLayout rootRememberServer;

  @NonNull
  public final LinearLayout rootStartupConnection;

  @NonNull
  public final TextView splitTunnelingDescription;

  /**
   * The name follows the id splittunnel_btn. The related txtSplitTunneling and
   * splitTunnelingDescription come from split_tunneling ids, so a search for one spelling misses
   * the other.
   */
  @NonNull
  public final LinearLayout splittunnelBtn;

  @NonNull
  public final CupertinoSwitch startupConnectionSwitch;

  @NonNull
  public final TextView txtBoostNetwork;

  @NonNull
  public final TextView txtBoostNetworkDescription;

  @NonNull
  public final TextView txtLanguage;

  @NonNull
  public final TextView txtLanguageDescription;

  @NonNull
  public final TextView txtRememberServer;

  @NonNull
  public final TextView txtRememberServerDescription;

  @NonNull
  public final TextView txtSplitTunneling;

  @NonNull
  public final TextView txtStartupConnection;

  @NonNull
  public final TextView txtStartupConnectionDescription;

  @NonNull
  public final TextView txtWhiteMode;

  @NonNull
  public final TextView txtWhiteModeDescription;

  @NonNull
  public final CupertinoSwitch whiteModeSwitch;

  private FragmentSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull CupertinoSwitch boostConnectionSwitch, @NonNull LinearLayout languageBtn,
      @NonNull LinearLayout main, @NonNull CupertinoSwitch rememberServerSwitch,
      @NonNull LinearLayout rootBoostNetwork, @NonNull LinearLayout rootRememberServer,
      @NonNull LinearLayout rootStartupConnection, @NonNull TextView splitTunnelingDescription,
      @NonNull LinearLayout splittunnelBtn, @NonNull CupertinoSwitch startupConnectionSwitch,
      @NonNull TextView txtBoostNetwork, @NonNull TextView txtBoostNetworkDescription,
      @NonNull TextView txtLanguage, @NonNull TextView txtLanguageDescription,
      @NonNull TextView txtRememberServer, @NonNull TextView txtRememberServerDescription,
      @NonNull TextView txtSplitTunneling, @NonNull TextView txtStartupConnection,
      @NonNull TextView txtStartupConnectionDescription, @NonNull TextView txtWhiteMode,
      @NonNull TextView txtWhiteModeDescription, @NonNull CupertinoSwitch whiteModeSwitch) {
    this.rootView = rootView;
    this.boostConnectionSwitch = boostConnectionSwitch;
    this.languageBtn = languageBtn;
    this.main = main;
    this.rememberServerSwitch = rememberServerSwitch;
    this.rootBoostNetwork = rootBoostNetwork;
    this.rootRememberServer = rootRememberServer;
    this.rootStartupConnection = rootStartupConnection;
    this.splitTunnelingDescription = splitTunnelingDescription;
    this.splittunnelBtn = splittunnelBtn;
    this.startupConnectionSwitch = startupConnectionSwitch;
    this.txtBoostNetwork = txtBoostNetwork;
    this.txtBoostNetworkDescription = txtBoostNetworkDescription;
    this.txtLanguage = txtLanguage;
    this.txtLanguageDescription = txtLanguageDescription;
    this.txtRememberServer = txtRememberServer;
    this.txtRememberServerDescription = txtRememberServerDescription;
    this.txtSplitTunneling = txtSplitTunneling;
    this.txtStartupConnection = txtStartupConnection;
    this.txtStartupConnectionDescription = txtStartupConnectionDescription;
    this.txtWhiteMode = txtWhiteMode;
    this.txtWhiteModeDescription = txtWhiteModeDescription;
    this.whiteModeSwitch = whiteModeSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same top view for the whole life of the holder; it is the view to attach or hand
    // back to the caller.
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach. Without a parent, LayoutInflater cannot build layout params
    // for the root from its layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. The parent is passed only so LayoutInflater can build suitable
    // layout params for the root. Attaching with true would make inflate return the parent, and
    // bind would then search from the wrong view.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // The label lets every failed check skip the return and reach the shared error code, with id
    // still holding the failing id. Lookups follow alphabetical id order. If both txt_language and
    // white_mode_switch were absent, only txt_language would be named.
    missingId: {
      id = R.id.boost_connection_switch;
      CupertinoSwitch boostConnectionSwitch = ViewBindings.a(rootView, id);
      if (boostConnectionSwitch == null) {
        break missingId;
      }

      id = R.id.language_btn;
      LinearLayout languageBtn = ViewBindings.a(rootView, id);
      if (languageBtn == null) {
        break missingId;
      }

      // Taken by cast instead of by lookup. id still holds language_btn, which is harmless because
      // the next line reassigns it before any break can occur.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.remember_server_switch;
      CupertinoSwitch rememberServerSwitch = ViewBindings.a(rootView, id);
      if (rememberServerSwitch == null) {
        break missingId;
      }

      id = R.id.root_boost_network;
      LinearLayout rootBoostNetwork = ViewBindings.a(rootView, id);
      if (rootBoostNetwork == null) {
        break missingId;
      }

      id = R.id.root_remember_server;
      LinearLayout rootRememberServer = ViewBindings.a(rootView, id);
      if (rootRememberServer == null) {
        break missingId;
      }

      id = R.id.root_startup_connection;
      LinearLayout rootStartupConnection = ViewBindings.a(rootView, id);
      if (rootStartupConnection == null) {
        break missingId;
      }

      // split_tunneling_description sorts before splittunnel_btn because '_' comes before 't'. So
      // this id is checked, and reported if missing, before the button.
      id = R.id.split_tunneling_description;
      TextView splitTunnelingDescription = ViewBindings.a(rootView, id);
      if (splitTunnelingDescription == null) {
        break missingId;
      }

      id = R.id.splittunnel_btn;
      LinearLayout splittunnelBtn = ViewBindings.a(rootView, id);
      if (splittunnelBtn == null) {
        break missingId;
      }

      id = R.id.startup_connection_switch;
      CupertinoSwitch startupConnectionSwitch = ViewBindings.a(rootView, id);
      if (startupConnectionSwitch == null) {
        break missingId;
      }

      id = R.id.txt_boost_network;
      TextView txtBoostNetwork = ViewBindings.a(rootView, id);
      if (txtBoostNetwork == null) {
        break missingId;
      }

      id = R.id.txt_boost_network_description;
      TextView txtBoostNetworkDescription = ViewBindings.a(rootView, id);
      if (txtBoostNetworkDescription == null) {
        break missingId;
      }

      id = R.id.txt_language;
      TextView txtLanguage = ViewBindings.a(rootView, id);
      if (txtLanguage == null) {
        break missingId;
      }

      id = R.id.txt_language_description;
      TextView txtLanguageDescription = ViewBindings.a(rootView, id);
      if (txtLanguageDescription == null) {
        break missingId;
      }

      id = R.id.txt_remember_server;
      TextView txtRememberServer = ViewBindings.a(rootView, id);
      if (txtRememberServer == null) {
        break missingId;
      }

      id = R.id.txt_remember_server_description;
      TextView txtRememberServerDescription = ViewBindings.a(rootView, id);
      if (txtRememberServerDescription == null) {
        break missingId;
      }

      id = R.id.txt_split_tunneling;
      TextView txtSplitTunneling = ViewBindings.a(rootView, id);
      if (txtSplitTunneling == null) {
        break missingId;
      }

      id = R.id.txt_startup_connection;
      TextView txtStartupConnection = ViewBindings.a(rootView, id);
      if (txtStartupConnection == null) {
        break missingId;
      }

      id = R.id.txt_startup_connection_description;
      TextView txtStartupConnectionDescription = ViewBindings.a(rootView, id);
      if (txtStartupConnectionDescription == null) {
        break missingId;
      }

      id = R.id.txt_white_mode;
      TextView txtWhiteMode = ViewBindings.a(rootView, id);
      if (txtWhiteMode == null) {
        break missingId;
      }

      id = R.id.txt_white_mode_description;
      TextView txtWhiteModeDescription = ViewBindings.a(rootView, id);
      if (txtWhiteModeDescription == null) {
        break missingId;
      }

      id = R.id.white_mode_switch;
      CupertinoSwitch whiteModeSwitch = ViewBindings.a(rootView, id);
      if (whiteModeSwitch == null) {
        break missingId;
      }

      // The root is cast again and passed as main too, so getRoot() and main return one object.
      // The argument order must match the constructor's parameter list exactly, since several
      // neighbours share a type and a swap would still compile.
      return new FragmentSettingsBinding((LinearLayout) rootView, boostConnectionSwitch,
          languageBtn, main, rememberServerSwitch, rootBoostNetwork, rootRememberServer,
          rootStartupConnection, splitTunnelingDescription, splittunnelBtn, startupConnectionSwitch,
          txtBoostNetwork, txtBoostNetworkDescription, txtLanguage, txtLanguageDescription,
          txtRememberServer, txtRememberServerDescription, txtSplitTunneling, txtStartupConnection,
          txtStartupConnectionDescription, txtWhiteMode, txtWhiteModeDescription,
          whiteModeSwitch);
    }
    // getResourceName gives the package:type/entry form. A missing white_mode_switch is reported
    // as "Missing required view with ID: <package>:id/white_mode_switch". The exception type is
    // NullPointerException, so a catch for other types will not see it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the fragment_profile layout to typed fields so callers reach each view
 * without repeated id lookups. Both inflate overloads build the view tree and pass it to bind.
 * bind checks each required id in a fixed order and only then creates the holder through the
 * private constructor. A failed check ends in a NullPointerException naming the absent id. The
 * outer LinearLayout is stored twice: as the private root returned by getRoot and as the public
 * field main.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * bind casts the outer view to LinearLayout. If the layout's top element is another type,
   * binding fails with a ClassCastException instead of the missing-id error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final Button btnWithdraw;

  @NonNull
  public final TextView deviceId;

  @NonNull
  public final TextView etInfoReferCode;

  @NonNull
  public final EditText etLastRefer;

  @NonNull
  public final EditText etReferCode;

  @NonNull
  public final EditText etTotalClaimed;

  @NonNull
  public final EditText etTotalRefer;

  @NonNull
  public final TextView frameLiveChat;

  @NonNull
  public final TextView haveAReferCode;

  /**
   * Same object as rootView. bind takes it from the root by cast instead of looking it up by id,
   * so it can never be the view reported missing.
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final LinearLayout sectionMyReferDetails;

  @NonNull
  public final LinearLayout sectionRefer;

  @NonNull
  public final LinearLayout sectionWithdraw;

  @NonNull
  public final EditText txtProfileRegistration;

  @NonNull
  public final EditText txtProfileUserType;

  @NonNull
  public final TextView withdrawDetails;

  private FragmentProfileBinding(@NonNull LinearLayout rootView, @NonNull Button btnSubmit,
      @NonNull Button btnWithdraw, @NonNull TextView deviceId, @NonNull TextView etInfoReferCode,
      @NonNull EditText etLastRefer, @NonNull EditText etReferCode, @NonNull EditText etTotalClaimed,
      @NonNull EditText etTotalRefer, @NonNull TextView frameLiveChat,
      @NonNull TextView haveAReferCode, @NonNull LinearLayout main,
      @NonNull LinearLayout sectionMyReferDetails, @NonNull LinearLayout sectionRefer,
      @NonNull LinearLayout sectionWithdraw, @NonNull EditText txtProfileRegistration,
      @NonNull EditText txtProfileUserType, @NonNull TextView withdrawDetails) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.btnWithdraw = btnWithdraw;
    this.deviceId = deviceId;
    this.etInfoReferCode = etInfoReferCode;
    this.etLastRefer = etLastRefer;
    this.etReferCode = etReferCode;
    this.etTotalClaimed = etTotalClaimed;
    this.etTotalRefer = etTotalRefer;
    this.frameLiveChat = frameLiveChat;
    this.haveAReferCode = haveAReferCode;
    this.main = main;
    this.sectionMyReferDetails = sectionMyReferDetails;
    this.sectionRefer = sectionRefer;
    this.sectionWithdraw = sectionWithdraw;
    this.txtProfileRegistration = txtProfileRegistration;
    this.txtProfileUserType = txtProfileUserType;
    this.withdrawDetails = withdrawDetails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach. Without a parent, LayoutInflater has no parent to build
    // layout params for the root from its layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. The parent is still passed so LayoutInflater can build matching
    // layout params for the root. Attaching is done separately below, because inflating with
    // attach true would return the parent rather than the inflated root, and bind would then get
    // the wrong view.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // The label lets any failed check jump past the return to the shared error path, with id still
    // holding the id that failed. Checks run top to bottom, so if several views are absent only
    // the first in this order is named.
    missingId: {
      id = R.id.btn_submit;
      Button btnSubmit = ViewBindings.a(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btn_withdraw;
      Button btnWithdraw = ViewBindings.a(rootView, id);
      if (btnWithdraw == null) {
        break missingId;
      }

      id = R.id.device_id;
      TextView deviceId = ViewBindings.a(rootView, id);
      if (deviceId == null) {
        break missingId;
      }

      id = R.id.et_info_refer_code;
      TextView etInfoReferCode = ViewBindings.a(rootView, id);
      if (etInfoReferCode == null) {
        break missingId;
      }

      id = R.id.et_last_refer;
      EditText etLastRefer = ViewBindings.a(rootView, id);
      if (etLastRefer == null) {
        break missingId;
      }

      id = R.id.et_refer_code;
      EditText etReferCode = ViewBindings.a(rootView, id);
      if (etReferCode == null) {
        break missingId;
      }

      id = R.id.et_total_claimed;
      EditText etTotalClaimed = ViewBindings.a(rootView, id);
      if (etTotalClaimed == null) {
        break missingId;
      }

      id = R.id.et_total_refer;
      EditText etTotalRefer = ViewBindings.a(rootView, id);
      if (etTotalRefer == null) {
        break missingId;
      }

      id = R.id.frame_live_chat;
      TextView frameLiveChat = ViewBindings.a(rootView, id);
      if (frameLiveChat == null) {
        break missingId;
      }

      id = R.id.have_a_refer_code;
      TextView haveAReferCode = ViewBindings.a(rootView, id);
      if (haveAReferCode == null) {
        break missingId;
      }

      // Taken by cast, not looked up. id is left unchanged here, which is harmless because the
      // next line assigns it before any break can happen.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.section_my_refer_details;
      LinearLayout sectionMyReferDetails = ViewBindings.a(rootView, id);
      if (sectionMyReferDetails == null) {
        break missingId;
      }

      id = R.id.section_refer;
      LinearLayout sectionRefer = ViewBindings.a(rootView, id);
      if (sectionRefer == null) {
        break missingId;
      }

      id = R.id.section_withdraw;
      LinearLayout sectionWithdraw = ViewBindings.a(rootView, id);
      if (sectionWithdraw == null) {
        break missingId;
      }

      id = R.id.txt_profile_registration;
      EditText txtProfileRegistration = ViewBindings.a(rootView, id);
      if (txtProfileRegistration == null) {
        break missingId;
      }

      id = R.id.txt_profile_user_type;
      EditText txtProfileUserType = ViewBindings.a(rootView, id);
      if (txtProfileUserType == null) {
        break missingId;
      }

      id = R.id.withdraw_details;
      TextView withdrawDetails = ViewBindings.a(rootView, id);
      if (withdrawDetails == null) {
        break missingId;
      }

      // The root is cast again and also passed as main, so getRoot() and main return the same
      // view.
      return new FragmentProfileBinding((LinearLayout) rootView, btnSubmit, btnWithdraw, deviceId,
          etInfoReferCode, etLastRefer, etReferCode, etTotalClaimed, etTotalRefer, frameLiveChat,
          haveAReferCode, main, sectionMyReferDetails, sectionRefer, sectionWithdraw,
          txtProfileRegistration, txtProfileUserType, withdrawDetails);
    }
    // getResourceName returns the package:type/entry form. A missing btn_withdraw is therefore
    // reported as "Missing required view with ID: <package>:id/btn_withdraw". The error is a
    // NullPointerException, so a catch for other exception types will not see it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

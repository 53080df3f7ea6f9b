/*
 * Inflates or binds a popup layout with a FrameLayout root and exposes four text views:
 * contactDialogue, dialogueMessage, exitDialogue and titleDebugger. inflate always hands its view
 * to bind, which resolves the four children in a fixed order and throws NullPointerException
 * naming the first one missing, so every id used here must exist in the layout.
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

public final class PopupLayoutBanBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView contactDialogue;

  @NonNull
  public final TextView dialogueMessage;

  @NonNull
  public final TextView exitDialogue;

  @NonNull
  public final TextView titleDebugger;

  private PopupLayoutBanBinding(@NonNull FrameLayout rootView, @NonNull TextView contactDialogue,
      @NonNull TextView dialogueMessage, @NonNull TextView exitDialogue,
      @NonNull TextView titleDebugger) {
    this.rootView = rootView;
    this.contactDialogue = contactDialogue;
    this.dialogueMessage = dialogueMessage;
    this.exitDialogue = exitDialogue;
    this.titleDebugger = titleDebugger;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLayoutBanBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the popup root comes back detached and without layout parameters
    // derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLayoutBanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returning the inflated root rather than the parent depends on attachToRoot being false.
    // Attaching happens at addView, which throws NullPointerException if attachToParent is true
    // and parent is null.
    View root = inflater.inflate(R.layout.popup_layout_ban, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLayoutBanBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leads to the error below.
    int id;
    // The lookups run contact, message, exit, title. With contact_dialogue found but
    // dialogue_message missing, id is R.id.dialogue_message when the block exits, and the later
    // two are not checked.
    missingId: {
      id = R.id.contact_dialogue;
      TextView contactDialogue = ViewBindings.findChildViewById(rootView, id);
      if (contactDialogue == null) {
        break missingId;
      }

      id = R.id.dialogue_message;
      TextView dialogueMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogueMessage == null) {
        break missingId;
      }

      id = R.id.exit_dialogue;
      TextView exitDialogue = ViewBindings.findChildViewById(rootView, id);
      if (exitDialogue == null) {
        break missingId;
      }

      id = R.id.title_debugger;
      TextView titleDebugger = ViewBindings.findChildViewById(rootView, id);
      if (titleDebugger == null) {
        break missingId;
      }

      // This line is reached only with all four children found; a root of another type throws
      // ClassCastException at this cast.
      return new PopupLayoutBanBinding((FrameLayout) rootView, contactDialogue, dialogueMessage,
          exitDialogue, titleDebugger);
    }
    // The message ends with the full resource name, for example
    // "com.obdelix.lionvpn:id/exit_dialogue".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_message_incoming layout: a LinearLayout root with a message TextView and a peer
 * avatar wrapped in a nested ViewAvatarBinding. inflate creates the tree and passes it to bind.
 * bind looks up messageText, then peerAvatar, and throws a NullPointerException naming the first
 * one that is missing.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;

public final class ItemMessageIncomingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageText;

  /**
   * A nested binding built from the child view found under the peerAvatar ID.
   */
  @NonNull
  public final ViewAvatarBinding peerAvatar;

  private ItemMessageIncomingBinding(@NonNull LinearLayout rootView, @NonNull TextView messageText,
      @NonNull ViewAvatarBinding peerAvatar) {
    this.rootView = rootView;
    this.messageText = messageText;
    this.peerAvatar = peerAvatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from returning parent instead of the layout root. attachToParent is
    // handled by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageIncomingBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.peerAvatar;
      // Taken as a plain View because ViewAvatarBinding.bind receives it on the next step.
      View peerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (peerAvatar == null) {
        break missingId;
      }
      ViewAvatarBinding binding_peerAvatar = ViewAvatarBinding.bind(peerAvatar);

      return new ItemMessageIncomingBinding((LinearLayout) rootView, messageText,
          binding_peerAvatar);
    }
    // If messageText is missing, id still holds messageText's ID, and peerAvatar is never looked
    // up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

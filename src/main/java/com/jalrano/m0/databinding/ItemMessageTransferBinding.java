/*
 * Exposes the views of the item_message_transfer layout as typed final fields: a bubble with
 * amount, time and title texts plus avatar bindings for both peer and self. inflate builds the
 * layout without attaching it, optionally adds it to the parent, and passes the root to bind. bind
 * checks the six children in a fixed order and turns each avatar view into a ViewAvatarBinding
 * right after finding it. On the first absent child it throws a NullPointerException carrying that
 * child's resource name.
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

public final class ItemMessageTransferBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewAvatarBinding peerAvatar;

  @NonNull
  public final ViewAvatarBinding selfAvatar;

  @NonNull
  public final TextView transferAmountText;

  @NonNull
  public final LinearLayout transferBubble;

  @NonNull
  public final TextView transferTimeText;

  @NonNull
  public final TextView transferTitleText;

  private ItemMessageTransferBinding(@NonNull LinearLayout rootView,
      @NonNull ViewAvatarBinding peerAvatar, @NonNull ViewAvatarBinding selfAvatar,
      @NonNull TextView transferAmountText, @NonNull LinearLayout transferBubble,
      @NonNull TextView transferTimeText, @NonNull TextView transferTitleText) {
    this.rootView = rootView;
    this.peerAvatar = peerAvatar;
    this.selfAvatar = selfAvatar;
    this.transferAmountText = transferAmountText;
    this.transferBubble = transferBubble;
    this.transferTimeText = transferTimeText;
    this.transferTitleText = transferTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached row with no container layout params; the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_message_transfer, parent, false);
    if (attachToParent) {
      // parent is dereferenced only when attachToParent is true, so a null parent is accepted only
      // with false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageTransferBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Assigning id ahead of each lookup lets the error path report exactly which view broke the
      // chain.
      id = R.id.peerAvatar;
      View peerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (peerAvatar == null) {
        break missingId;
      }
      // The field receives this wrapper, not the raw avatar view.
      ViewAvatarBinding binding_peerAvatar = ViewAvatarBinding.bind(peerAvatar);

      id = R.id.selfAvatar;
      View selfAvatar = ViewBindings.findChildViewById(rootView, id);
      if (selfAvatar == null) {
        break missingId;
      }
      ViewAvatarBinding binding_selfAvatar = ViewAvatarBinding.bind(selfAvatar);

      id = R.id.transferAmountText;
      TextView transferAmountText = ViewBindings.findChildViewById(rootView, id);
      if (transferAmountText == null) {
        break missingId;
      }

      id = R.id.transferBubble;
      LinearLayout transferBubble = ViewBindings.findChildViewById(rootView, id);
      if (transferBubble == null) {
        break missingId;
      }

      id = R.id.transferTimeText;
      TextView transferTimeText = ViewBindings.findChildViewById(rootView, id);
      if (transferTimeText == null) {
        break missingId;
      }

      id = R.id.transferTitleText;
      TextView transferTitleText = ViewBindings.findChildViewById(rootView, id);
      if (transferTitleText == null) {
        break missingId;
      }

      // All six lookups succeeded; the cast requires the layout root to be a LinearLayout.
      return new ItemMessageTransferBinding((LinearLayout) rootView, binding_peerAvatar,
          binding_selfAvatar, transferAmountText, transferBubble, transferTimeText,
          transferTitleText);
    }
    // Only the first gap is reported: with selfAvatar and transferTimeText both absent, the
    // message names selfAvatar, the earlier of the two.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

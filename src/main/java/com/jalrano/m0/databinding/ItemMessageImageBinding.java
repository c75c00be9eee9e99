/*
 * Binds the item_message_image layout: a LinearLayout root with an ImageView, an inner
 * LinearLayout, a time TextView and two avatar children. peerAvatar and selfAvatar are each found
 * as a plain View and wrapped in its own ViewAvatarBinding, so the binding holds two independent
 * nested bindings. inflate builds the tree and hands it to bind. bind checks IDs in field-name
 * order and throws a NullPointerException naming the first one that is missing.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;

public final class ItemMessageImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView chatImageView;

  @NonNull
  public final LinearLayout imageBubble;

  @NonNull
  public final TextView imageTimeText;

  /**
   * Each avatar field is a separate ViewAvatarBinding over its own view, and both are non-null
   * once bind returns.
   */
  @NonNull
  public final ViewAvatarBinding peerAvatar;

  @NonNull
  public final ViewAvatarBinding selfAvatar;

  private ItemMessageImageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView chatImageView, @NonNull LinearLayout imageBubble,
      @NonNull TextView imageTimeText, @NonNull ViewAvatarBinding peerAvatar,
      @NonNull ViewAvatarBinding selfAvatar) {
    this.rootView = rootView;
    this.chatImageView = chatImageView;
    this.imageBubble = imageBubble;
    this.imageTimeText = imageTimeText;
    this.peerAvatar = peerAvatar;
    this.selfAvatar = selfAvatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent provides layout params only. The addView below is the one place where the root gets
    // attached, and it requires a non-null parent.
    View root = inflater.inflate(R.layout.item_message_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageImageBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.chatImageView;
      ImageView chatImageView = ViewBindings.findChildViewById(rootView, id);
      if (chatImageView == null) {
        break missingId;
      }

      id = R.id.imageBubble;
      LinearLayout imageBubble = ViewBindings.findChildViewById(rootView, id);
      if (imageBubble == null) {
        break missingId;
      }

      id = R.id.imageTimeText;
      TextView imageTimeText = ViewBindings.findChildViewById(rootView, id);
      if (imageTimeText == null) {
        break missingId;
      }

      id = R.id.peerAvatar;
      // peerAvatar is checked and wrapped before selfAvatar, so when both are absent the error
      // names peerAvatar.
      View peerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (peerAvatar == null) {
        break missingId;
      }
      // The nested bind runs before the selfAvatar lookup, so an exception it throws surfaces
      // before selfAvatar is checked.
      ViewAvatarBinding binding_peerAvatar = ViewAvatarBinding.bind(peerAvatar);

      id = R.id.selfAvatar;
      View selfAvatar = ViewBindings.findChildViewById(rootView, id);
      if (selfAvatar == null) {
        break missingId;
      }
      ViewAvatarBinding binding_selfAvatar = ViewAvatarBinding.bind(selfAvatar);

      // Both nested bindings are stored, not the raw avatar views.
      return new ItemMessageImageBinding((LinearLayout) rootView, chatImageView, imageBubble,
          imageTimeText, binding_peerAvatar, binding_selfAvatar);
    }
    // Reached only through a break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed, non-null access to the views of the item_message_order layout, so a caller can fill
 * and wire an order message row without looking up ids itself. An instance comes either from
 * inflate, which builds the layout and passes its root to bind, or from bind on a view inflated
 * elsewhere. bind finds each required child by id and stops with the missing view's resource name
 * if one is absent. Otherwise it hands the views to the private constructor, which keeps them in
 * final fields. The peer and self avatar slots are exposed as nested ViewAvatarBinding objects
 * rather than raw views.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;

public final class ItemMessageOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button orderAcceptButton;

  @NonNull
  public final LinearLayout orderActionRow;

  @NonNull
  public final TextView orderAmountText;

  @NonNull
  public final LinearLayout orderBubble;

  @NonNull
  public final TextView orderNoteText;

  @NonNull
  public final Button orderRejectButton;

  @NonNull
  public final TextView orderTimeText;

  @NonNull
  public final TextView orderTitleText;

  @NonNull
  public final ViewAvatarBinding peerAvatar;

  @NonNull
  public final ViewAvatarBinding selfAvatar;

  private ItemMessageOrderBinding(@NonNull LinearLayout rootView, @NonNull Button orderAcceptButton,
      @NonNull LinearLayout orderActionRow, @NonNull TextView orderAmountText,
      @NonNull LinearLayout orderBubble, @NonNull TextView orderNoteText,
      @NonNull Button orderRejectButton, @NonNull TextView orderTimeText,
      @NonNull TextView orderTitleText, @NonNull ViewAvatarBinding peerAvatar,
      @NonNull ViewAvatarBinding selfAvatar) {
    this.rootView = rootView;
    this.orderAcceptButton = orderAcceptButton;
    this.orderActionRow = orderActionRow;
    this.orderAmountText = orderAmountText;
    this.orderBubble = orderBubble;
    this.orderNoteText = orderNoteText;
    this.orderRejectButton = orderRejectButton;
    this.orderTimeText = orderTimeText;
    this.orderTitleText = orderTitleText;
    this.peerAvatar = peerAvatar;
    this.selfAvatar = selfAvatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no layout params from a container and stays detached; the
    // caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the layout's own root, which bind needs; the
    // parent, when given, only supplies layout params, and attaching happens by hand below.
    View root = inflater.inflate(R.layout.item_message_order, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must not be null, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageOrderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before every lookup so that after a break it still holds the id that failed.
      id = R.id.orderAcceptButton;
      Button orderAcceptButton = ViewBindings.findChildViewById(rootView, id);
      if (orderAcceptButton == null) {
        break missingId;
      }

      id = R.id.orderActionRow;
      LinearLayout orderActionRow = ViewBindings.findChildViewById(rootView, id);
      if (orderActionRow == null) {
        break missingId;
      }

      id = R.id.orderAmountText;
      TextView orderAmountText = ViewBindings.findChildViewById(rootView, id);
      if (orderAmountText == null) {
        break missingId;
      }

      id = R.id.orderBubble;
      LinearLayout orderBubble = ViewBindings.findChildViewById(rootView, id);
      if (orderBubble == null) {
        break missingId;
      }

      id = R.id.orderNoteText;
      TextView orderNoteText = ViewBindings.findChildViewById(rootView, id);
      if (orderNoteText == null) {
        break missingId;
      }

      id = R.id.orderRejectButton;
      Button orderRejectButton = ViewBindings.findChildViewById(rootView, id);
      if (orderRejectButton == null) {
        break missingId;
      }

      id = R.id.orderTimeText;
      TextView orderTimeText = ViewBindings.findChildViewById(rootView, id);
      if (orderTimeText == null) {
        break missingId;
      }

      id = R.id.orderTitleText;
      TextView orderTitleText = ViewBindings.findChildViewById(rootView, id);
      if (orderTitleText == null) {
        break missingId;
      }

      id = R.id.peerAvatar;
      View peerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (peerAvatar == null) {
        break missingId;
      }
      // The raw avatar view becomes a nested binding here; the field exposes this wrapper, not the
      // view.
      ViewAvatarBinding binding_peerAvatar = ViewAvatarBinding.bind(peerAvatar);

      id = R.id.selfAvatar;
      View selfAvatar = ViewBindings.findChildViewById(rootView, id);
      if (selfAvatar == null) {
        break missingId;
      }
      ViewAvatarBinding binding_selfAvatar = ViewAvatarBinding.bind(selfAvatar);

      // Reached only when all ten lookups found a view; the cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new ItemMessageOrderBinding((LinearLayout) rootView, orderAcceptButton,
          orderActionRow, orderAmountText, orderBubble, orderNoteText, orderRejectButton,
          orderTimeText, orderTitleText, binding_peerAvatar, binding_selfAvatar);
    }
    // Lookups run in the order above, so the first gap wins: with both orderNoteText and
    // selfAvatar absent, the message names orderNoteText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

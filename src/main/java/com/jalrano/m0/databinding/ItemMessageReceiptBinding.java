/*
 * Holds typed references to the views of the item_message_receipt layout: a bubble with amount,
 * summary and time texts, two icon texts, and avatar bindings for both peer and self. A caller
 * either inflates the layout through inflate, which ends in bind, or calls bind on an existing
 * root. bind resolves the eight children one by one in a fixed order and wraps each avatar view
 * through ViewAvatarBinding.bind as soon as it is found. At the first absent id it stops and
 * reports that id by its resource name. All fields are final and set once by the private
 * constructor, so the binding never changes which views it points to.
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

public final class ItemMessageReceiptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewAvatarBinding peerAvatar;

  @NonNull
  public final TextView receiptAmountText;

  @NonNull
  public final LinearLayout receiptBubble;

  @NonNull
  public final TextView receiptIcon;

  @NonNull
  public final TextView receiptShieldIcon;

  @NonNull
  public final TextView receiptSummaryText;

  @NonNull
  public final TextView receiptTimeText;

  @NonNull
  public final ViewAvatarBinding selfAvatar;

  private ItemMessageReceiptBinding(@NonNull LinearLayout rootView,
      @NonNull ViewAvatarBinding peerAvatar, @NonNull TextView receiptAmountText,
      @NonNull LinearLayout receiptBubble, @NonNull TextView receiptIcon,
      @NonNull TextView receiptShieldIcon, @NonNull TextView receiptSummaryText,
      @NonNull TextView receiptTimeText, @NonNull ViewAvatarBinding selfAvatar) {
    this.rootView = rootView;
    this.peerAvatar = peerAvatar;
    this.receiptAmountText = receiptAmountText;
    this.receiptBubble = receiptBubble;
    this.receiptIcon = receiptIcon;
    this.receiptShieldIcon = receiptShieldIcon;
    this.receiptSummaryText = receiptSummaryText;
    this.receiptTimeText = receiptTimeText;
    this.selfAvatar = selfAvatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, giving a detached root without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root rather than the parent, which is what
    // bind must receive.
    View root = inflater.inflate(R.layout.item_message_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageReceiptBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.peerAvatar;
      View peerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (peerAvatar == null) {
        break missingId;
      }
      // peerAvatar is found as a plain View and wrapped at once; the field keeps the wrapper.
      ViewAvatarBinding binding_peerAvatar = ViewAvatarBinding.bind(peerAvatar);

      id = R.id.receiptAmountText;
      TextView receiptAmountText = ViewBindings.findChildViewById(rootView, id);
      if (receiptAmountText == null) {
        break missingId;
      }

      id = R.id.receiptBubble;
      LinearLayout receiptBubble = ViewBindings.findChildViewById(rootView, id);
      if (receiptBubble == null) {
        break missingId;
      }

      id = R.id.receiptIcon;
      TextView receiptIcon = ViewBindings.findChildViewById(rootView, id);
      if (receiptIcon == null) {
        break missingId;
      }

      id = R.id.receiptShieldIcon;
      TextView receiptShieldIcon = ViewBindings.findChildViewById(rootView, id);
      if (receiptShieldIcon == null) {
        break missingId;
      }

      id = R.id.receiptSummaryText;
      TextView receiptSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (receiptSummaryText == null) {
        break missingId;
      }

      id = R.id.receiptTimeText;
      TextView receiptTimeText = ViewBindings.findChildViewById(rootView, id);
      if (receiptTimeText == null) {
        break missingId;
      }

      id = R.id.selfAvatar;
      View selfAvatar = ViewBindings.findChildViewById(rootView, id);
      if (selfAvatar == null) {
        break missingId;
      }
      ViewAvatarBinding binding_selfAvatar = ViewAvatarBinding.bind(selfAvatar);

      // Every one of the eight lookups succeeded to get here; the root cast expects a
      // LinearLayout.
      return new ItemMessageReceiptBinding((LinearLayout) rootView, binding_peerAvatar,
          receiptAmountText, receiptBubble, receiptIcon, receiptShieldIcon, receiptSummaryText,
          receiptTimeText, binding_selfAvatar);
    }
    // id still holds the last value assigned, the failing one: if receiptIcon is absent,
    // receiptShieldIcon and later views are never checked and the message names receiptIcon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

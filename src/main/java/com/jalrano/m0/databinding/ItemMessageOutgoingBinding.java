/*
 * Binds the item_message_outgoing layout to typed fields: a delivery status text, the message text
 * and a nested binding for the selfAvatar slot. inflate builds the layout and delegates to bind.
 * bind finds those three children in order and throws with the first missing one's resource name.
 * If all are present, it casts the root to LinearLayout and stores everything in final fields.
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

public final class ItemMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deliveryStatus;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ViewAvatarBinding selfAvatar;

  private ItemMessageOutgoingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView deliveryStatus, @NonNull TextView messageText,
      @NonNull ViewAvatarBinding selfAvatar) {
    this.rootView = rootView;
    this.deliveryStatus = deliveryStatus;
    this.messageText = messageText;
    this.selfAvatar = selfAvatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params; attaching is left to the line below so the returned
    // view is the layout root that bind expects.
    View root = inflater.inflate(R.layout.item_message_outgoing, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageOutgoingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.deliveryStatus;
      TextView deliveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (deliveryStatus == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.selfAvatar;
      View selfAvatar = ViewBindings.findChildViewById(rootView, id);
      if (selfAvatar == null) {
        break missingId;
      }
      ViewAvatarBinding binding_selfAvatar = ViewAvatarBinding.bind(selfAvatar);

      // Only reached after all three lookups found a view; a root that is not a LinearLayout would
      // throw ClassCastException at this cast.
      return new ItemMessageOutgoingBinding((LinearLayout) rootView, deliveryStatus, messageText,
          binding_selfAvatar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

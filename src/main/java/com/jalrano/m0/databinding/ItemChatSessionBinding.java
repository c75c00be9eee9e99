/*
 * Binds the item_chat_session layout: a LinearLayout root with three TextViews and a nested
 * avatar. The avatar child is looked up as a plain View and wrapped in a ViewAvatarBinding, so its
 * inner views are reached through that nested object rather than through fields here. inflate
 * creates the tree and calls bind, which checks each ID in turn and throws a NullPointerException
 * naming the first one that is missing.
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

public final class ItemChatSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding, not a View, built from the child found under the sessionAvatar ID.
   */
  @NonNull
  public final ViewAvatarBinding sessionAvatar;

  @NonNull
  public final TextView sessionNameText;

  @NonNull
  public final TextView sessionPreviewText;

  @NonNull
  public final TextView sessionTimeText;

  private ItemChatSessionBinding(@NonNull LinearLayout rootView,
      @NonNull ViewAvatarBinding sessionAvatar, @NonNull TextView sessionNameText,
      @NonNull TextView sessionPreviewText, @NonNull TextView sessionTimeText) {
    this.rootView = rootView;
    this.sessionAvatar = sessionAvatar;
    this.sessionNameText = sessionNameText;
    this.sessionPreviewText = sessionPreviewText;
    this.sessionTimeText = sessionTimeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching gives the root layout params from parent, and attachment
    // only happens below when attachToParent is true.
    View root = inflater.inflate(R.layout.item_chat_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatSessionBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.sessionAvatar;
      // Looked up as a plain View because it goes straight to ViewAvatarBinding.bind on the next
      // step.
      View sessionAvatar = ViewBindings.findChildViewById(rootView, id);
      if (sessionAvatar == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so any exception from the nested bind surfaces ahead of
      // a missing sessionNameText, sessionPreviewText or sessionTimeText.
      ViewAvatarBinding binding_sessionAvatar = ViewAvatarBinding.bind(sessionAvatar);

      id = R.id.sessionNameText;
      TextView sessionNameText = ViewBindings.findChildViewById(rootView, id);
      if (sessionNameText == null) {
        break missingId;
      }

      id = R.id.sessionPreviewText;
      TextView sessionPreviewText = ViewBindings.findChildViewById(rootView, id);
      if (sessionPreviewText == null) {
        break missingId;
      }

      id = R.id.sessionTimeText;
      TextView sessionTimeText = ViewBindings.findChildViewById(rootView, id);
      if (sessionTimeText == null) {
        break missingId;
      }

      // Stores the nested binding rather than the raw avatar view, so callers reach the avatar's
      // parts through sessionAvatar.
      return new ItemChatSessionBinding((LinearLayout) rootView, binding_sessionAvatar,
          sessionNameText, sessionPreviewText, sessionTimeText);
    }
    // id holds the ID of the failed lookup. The nested bind never assigns it, and any exception it
    // throws propagates without reaching this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

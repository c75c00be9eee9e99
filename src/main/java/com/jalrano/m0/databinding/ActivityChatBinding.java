/*
 * Gives the chat screen layout a typed wrapper whose final fields point straight at its views, so
 * callers avoid repeated id lookups. Both inflate overloads build the view tree and hand it to
 * bind. bind finds each named child by id and then either builds the binding or throws an
 * exception naming the first id it could not find. The root view is cast rather than searched for,
 * and the same object is exposed both through getRoot and through the chatRoot field.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;

public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backButton;

  /**
   * Same object as rootView, because bind passes the cast root for both constructor arguments.
   */
  @NonNull
  public final LinearLayout chatRoot;

  @NonNull
  public final TextView contactInfoEntry;

  @NonNull
  public final TextView creditBanner;

  @NonNull
  public final TextView emojiButton;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final RecyclerView messagesRecyclerView;

  @NonNull
  public final TextView peerNameText;

  @NonNull
  public final TextView plusButton;

  @NonNull
  public final TextView secureChannelHint;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final TextView voiceButton;

  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull TextView backButton,
      @NonNull LinearLayout chatRoot, @NonNull TextView contactInfoEntry,
      @NonNull TextView creditBanner, @NonNull TextView emojiButton,
      @NonNull EditText messageInput, @NonNull RecyclerView messagesRecyclerView,
      @NonNull TextView peerNameText, @NonNull TextView plusButton,
      @NonNull TextView secureChannelHint, @NonNull Button sendButton,
      @NonNull TextView voiceButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.chatRoot = chatRoot;
    this.contactInfoEntry = contactInfoEntry;
    this.creditBanner = creditBanner;
    this.emojiButton = emojiButton;
    this.messageInput = messageInput;
    this.messagesRecyclerView = messagesRecyclerView;
    this.peerNameText = peerNameText;
    this.plusButton = plusButton;
    this.secureChannelHint = secureChannelHint;
    this.sendButton = sendButton;
    this.voiceButton = voiceButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and is not attached anywhere.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets attachToRoot false but still receives parent, so it can build layout
   * params from parent without adding the view. The view is added by hand only when attachToParent
   * is true, so parent must be non-null in that case.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException when a required child is absent, and ClassCastException if the
   * root is not a LinearLayout or a found view does not match its field's type.
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Holds the id of the view being looked up, so a missing one can be reported by name.
    int id;
    // Each lookup sets id before searching and breaks out of this block on a miss, which skips the
    // return and reaches the throw with id naming the absent view. Lookups run in a fixed order,
    // so only the first missing id is reported.
    missingId: {
      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // findChildViewById searches only the root's descendants and never the root itself, so the
      // root is cast here instead.
      LinearLayout chatRoot = (LinearLayout) rootView;

      id = R.id.contactInfoEntry;
      TextView contactInfoEntry = ViewBindings.findChildViewById(rootView, id);
      if (contactInfoEntry == null) {
        break missingId;
      }

      id = R.id.creditBanner;
      TextView creditBanner = ViewBindings.findChildViewById(rootView, id);
      if (creditBanner == null) {
        break missingId;
      }

      id = R.id.emojiButton;
      TextView emojiButton = ViewBindings.findChildViewById(rootView, id);
      if (emojiButton == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messagesRecyclerView;
      RecyclerView messagesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (messagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.peerNameText;
      TextView peerNameText = ViewBindings.findChildViewById(rootView, id);
      if (peerNameText == null) {
        break missingId;
      }

      id = R.id.plusButton;
      TextView plusButton = ViewBindings.findChildViewById(rootView, id);
      if (plusButton == null) {
        break missingId;
      }

      id = R.id.secureChannelHint;
      TextView secureChannelHint = ViewBindings.findChildViewById(rootView, id);
      if (secureChannelHint == null) {
        break missingId;
      }

      id = R.id.sendButton;
      Button sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.voiceButton;
      TextView voiceButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceButton == null) {
        break missingId;
      }

      // chatRoot appears twice: once as the value getRoot returns and once as the public chatRoot
      // field.
      return new ActivityChatBinding(chatRoot, backButton, chatRoot, contactInfoEntry,
          creditBanner, emojiButton, messageInput, messagesRecyclerView, peerNameText,
          plusButton, secureChannelHint, sendButton, voiceButton);
    }
    // getResourceName turns the integer id into its resource name, so the exception message shows
    // a readable name rather than a number.
    String missingName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}

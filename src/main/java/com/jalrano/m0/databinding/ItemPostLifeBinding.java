/*
 * Binds the item_post_life layout to two typed text fields, an author line and a content line,
 * plus the LinearLayout root. inflate creates the layout and hands it to bind, which looks up both
 * texts in order and throws with the first missing one's resource name.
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

public final class ItemPostLifeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lifeAuthorText;

  @NonNull
  public final TextView lifeContentText;

  private ItemPostLifeBinding(@NonNull LinearLayout rootView, @NonNull TextView lifeAuthorText,
      @NonNull TextView lifeContentText) {
    this.rootView = rootView;
    this.lifeAuthorText = lifeAuthorText;
    this.lifeContentText = lifeContentText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPostLifeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostLifeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the inflated root as the return value; adding to the parent, when asked,
    // happens next and needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_post_life, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPostLifeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.lifeAuthorText;
      TextView lifeAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (lifeAuthorText == null) {
        break missingId;
      }

      // Only reached when lifeAuthorText was found, so a missing author hides whether the content
      // text is present.
      id = R.id.lifeContentText;
      TextView lifeContentText = ViewBindings.findChildViewById(rootView, id);
      if (lifeContentText == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout.
      return new ItemPostLifeBinding((LinearLayout) rootView, lifeAuthorText, lifeContentText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the item_post_shop layout: an order button and author, content and credit
 * texts under a LinearLayout root. A caller gets an instance through inflate, which inflates
 * detached, adds to the parent if asked, and then binds, or through bind on a view it already has.
 * bind searches for the four children in order and, at the first one absent, throws a
 * NullPointerException naming that id's resource.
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

public final class ItemPostShopBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button orderFromShopButton;

  @NonNull
  public final TextView shopAuthorText;

  @NonNull
  public final TextView shopContentText;

  @NonNull
  public final TextView shopCreditText;

  private ItemPostShopBinding(@NonNull LinearLayout rootView, @NonNull Button orderFromShopButton,
      @NonNull TextView shopAuthorText, @NonNull TextView shopContentText,
      @NonNull TextView shopCreditText) {
    this.rootView = rootView;
    this.orderFromShopButton = orderFromShopButton;
    this.shopAuthorText = shopAuthorText;
    this.shopContentText = shopContentText;
    this.shopCreditText = shopCreditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPostShopBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields a detached root built without a parent's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostShopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_post_shop, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPostShopBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Setting id before the search keeps it pointing at the failing view once the block is left.
      id = R.id.orderFromShopButton;
      Button orderFromShopButton = ViewBindings.findChildViewById(rootView, id);
      if (orderFromShopButton == null) {
        break missingId;
      }

      id = R.id.shopAuthorText;
      TextView shopAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (shopAuthorText == null) {
        break missingId;
      }

      id = R.id.shopContentText;
      TextView shopContentText = ViewBindings.findChildViewById(rootView, id);
      if (shopContentText == null) {
        break missingId;
      }

      id = R.id.shopCreditText;
      TextView shopCreditText = ViewBindings.findChildViewById(rootView, id);
      if (shopCreditText == null) {
        break missingId;
      }

      // Reached only when all four views exist; a non-LinearLayout root throws ClassCastException
      // here.
      return new ItemPostShopBinding((LinearLayout) rootView, orderFromShopButton, shopAuthorText,
          shopContentText, shopCreditText);
    }
    // If shopContentText and shopCreditText are both absent, shopContentText is checked first and
    // is the one named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

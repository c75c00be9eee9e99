/*
 * Maps the item_shop_card layout onto typed final fields: seven TextViews, among them
 * cardImageBlock, and an order Button. inflate builds the layout detached, optionally adds it to a
 * parent and passes its root to bind; bind can also be called on a root inflated elsewhere. bind
 * resolves the eight children in alphabetical id order and stops at the first one absent, throwing
 * a NullPointerException that carries its resource name. If none are absent, it hands all eight to
 * the private constructor.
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

public final class ItemShopCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cardDescText;

  /**
   * Declared and looked up as a TextView, so the layout must give this id a TextView or a
   * subclass, else the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView cardImageBlock;

  @NonNull
  public final TextView cardMetaText;

  @NonNull
  public final Button cardOrderButton;

  @NonNull
  public final TextView cardPriceText;

  @NonNull
  public final TextView cardSecondPriceText;

  @NonNull
  public final TextView cardShopNameText;

  @NonNull
  public final TextView cardTitleText;

  private ItemShopCardBinding(@NonNull LinearLayout rootView, @NonNull TextView cardDescText,
      @NonNull TextView cardImageBlock, @NonNull TextView cardMetaText,
      @NonNull Button cardOrderButton, @NonNull TextView cardPriceText,
      @NonNull TextView cardSecondPriceText, @NonNull TextView cardShopNameText,
      @NonNull TextView cardTitleText) {
    this.rootView = rootView;
    this.cardDescText = cardDescText;
    this.cardImageBlock = cardImageBlock;
    this.cardMetaText = cardMetaText;
    this.cardOrderButton = cardOrderButton;
    this.cardPriceText = cardPriceText;
    this.cardSecondPriceText = cardSecondPriceText;
    this.cardShopNameText = cardShopNameText;
    this.cardTitleText = cardTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemShopCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Neither a parent nor attaching: the row comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemShopCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching stays false so the returned view is the card's root, not the parent; the parent
    // only informs layout params.
    View root = inflater.inflate(R.layout.item_shop_card, parent, false);
    if (attachToParent) {
      // Needs parent to be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemShopCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is reassigned before each search so the error path can name the exact view that was
      // absent.
      id = R.id.cardDescText;
      TextView cardDescText = ViewBindings.findChildViewById(rootView, id);
      if (cardDescText == null) {
        break missingId;
      }

      id = R.id.cardImageBlock;
      TextView cardImageBlock = ViewBindings.findChildViewById(rootView, id);
      if (cardImageBlock == null) {
        break missingId;
      }

      id = R.id.cardMetaText;
      TextView cardMetaText = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaText == null) {
        break missingId;
      }

      id = R.id.cardOrderButton;
      Button cardOrderButton = ViewBindings.findChildViewById(rootView, id);
      if (cardOrderButton == null) {
        break missingId;
      }

      id = R.id.cardPriceText;
      TextView cardPriceText = ViewBindings.findChildViewById(rootView, id);
      if (cardPriceText == null) {
        break missingId;
      }

      id = R.id.cardSecondPriceText;
      TextView cardSecondPriceText = ViewBindings.findChildViewById(rootView, id);
      if (cardSecondPriceText == null) {
        break missingId;
      }

      id = R.id.cardShopNameText;
      TextView cardShopNameText = ViewBindings.findChildViewById(rootView, id);
      if (cardShopNameText == null) {
        break missingId;
      }

      id = R.id.cardTitleText;
      TextView cardTitleText = ViewBindings.findChildViewById(rootView, id);
      if (cardTitleText == null) {
        break missingId;
      }

      // Reached only when all eight views were found; the root cast expects a LinearLayout.
      return new ItemShopCardBinding((LinearLayout) rootView, cardDescText, cardImageBlock,
          cardMetaText, cardOrderButton, cardPriceText, cardSecondPriceText, cardShopNameText,
          cardTitleText);
    }
    // If cardOrderButton and cardTitleText were both absent, cardOrderButton, checked fourth, is
    // the one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

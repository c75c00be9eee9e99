/*
 * Binds the fragment_vaid_delivery_map layout, rooted at a CoordinatorLayout, to nine child views:
 * a LinearLayout, a FrameLayout, six TextViews and a MaterialButton. The inflate overloads create
 * the tree and feed it to bind. bind resolves each child by ID and throws a NullPointerException
 * naming the first ID that is absent; otherwise it returns an instance whose fields are all
 * non-null. The fields are public and final, so callers work with the views directly through them,
 * and the binding keeps no other state.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalrano.m0.R;

public final class FragmentVaidDeliveryMapBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout checkoutSheet;

  @NonNull
  public final TextView deliveryFeeText;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final TextView dragHintText;

  @NonNull
  public final TextView goodsFeeText;

  /**
   * Bound as a plain FrameLayout; any view added into it at runtime cannot be reached through this
   * binding.
   */
  @NonNull
  public final FrameLayout mapContainer;

  @NonNull
  public final TextView outOfRangeText;

  @NonNull
  public final MaterialButton payButton;

  @NonNull
  public final TextView totalPriceText;

  /**
   * Takes the views in field-name order, the same order in which bind finds them.
   */
  private FragmentVaidDeliveryMapBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout checkoutSheet, @NonNull TextView deliveryFeeText,
      @NonNull TextView distanceText, @NonNull TextView dragHintText,
      @NonNull TextView goodsFeeText, @NonNull FrameLayout mapContainer,
      @NonNull TextView outOfRangeText, @NonNull MaterialButton payButton,
      @NonNull TextView totalPriceText) {
    this.rootView = rootView;
    this.checkoutSheet = checkoutSheet;
    this.deliveryFeeText = deliveryFeeText;
    this.distanceText = distanceText;
    this.dragHintText = dragHintText;
    this.goodsFeeText = goodsFeeText;
    this.mapContainer = mapContainer;
    this.outOfRangeText = outOfRangeText;
    this.payButton = payButton;
    this.totalPriceText = totalPriceText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVaidDeliveryMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is left detached and gets no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVaidDeliveryMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent only for layout params. Attaching is deferred to the check below so
    // that the returned binding wraps the layout's root, not the parent.
    View root = inflater.inflate(R.layout.fragment_vaid_delivery_map, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVaidDeliveryMapBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.checkout_sheet;
      LinearLayout checkoutSheet = ViewBindings.findChildViewById(rootView, id);
      if (checkoutSheet == null) {
        break missingId;
      }

      id = R.id.delivery_fee_text;
      TextView deliveryFeeText = ViewBindings.findChildViewById(rootView, id);
      if (deliveryFeeText == null) {
        break missingId;
      }

      id = R.id.distance_text;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = R.id.drag_hint_text;
      TextView dragHintText = ViewBindings.findChildViewById(rootView, id);
      if (dragHintText == null) {
        break missingId;
      }

      id = R.id.goods_fee_text;
      TextView goodsFeeText = ViewBindings.findChildViewById(rootView, id);
      if (goodsFeeText == null) {
        break missingId;
      }

      id = R.id.map_container;
      // The cast implied on assignment enforces the FrameLayout type; another view type under
      // map_container throws ClassCastException.
      FrameLayout mapContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapContainer == null) {
        break missingId;
      }

      id = R.id.out_of_range_text;
      TextView outOfRangeText = ViewBindings.findChildViewById(rootView, id);
      if (outOfRangeText == null) {
        break missingId;
      }

      id = R.id.pay_button;
      MaterialButton payButton = ViewBindings.findChildViewById(rootView, id);
      if (payButton == null) {
        break missingId;
      }

      id = R.id.total_price_text;
      TextView totalPriceText = ViewBindings.findChildViewById(rootView, id);
      if (totalPriceText == null) {
        break missingId;
      }

      // The CoordinatorLayout cast is the only check on the root's type, and it runs only after
      // all nine children are found.
      return new FragmentVaidDeliveryMapBinding((CoordinatorLayout) rootView, checkoutSheet,
          deliveryFeeText, distanceText, dragHintText, goodsFeeText, mapContainer, outOfRangeText,
          payButton, totalPriceText);
    }
    // For example, if pay_button is absent but every earlier ID is present, id holds pay_button's
    // ID here and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

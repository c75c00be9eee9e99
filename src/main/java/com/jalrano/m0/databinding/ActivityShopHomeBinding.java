/*
 * Holds typed references to the root LinearLayout of the activity_shop_home layout and to six
 * views inside it, so callers can reach them without their own lookups. Callers either inflate the
 * layout through one of the inflate overloads, which both end in bind, or call bind directly on a
 * view tree they already have. bind resolves each child by resource ID. It fails fast with a
 * NullPointerException naming the first ID it cannot find, so an instance only exists when every
 * field is non-null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;

public final class ActivityShopHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView shopCreditText;

  /**
   * Not a child lookup: bind fills this by casting the root itself, so it can never be the ID
   * reported as missing.
   */
  @NonNull
  public final LinearLayout shopHomeRoot;

  @NonNull
  public final RecyclerView shopItemsRecycler;

  @NonNull
  public final TextView shopNameText;

  @NonNull
  public final Button shopOrderButton;

  @NonNull
  public final TextView shopRefText;

  @NonNull
  public final TextView shopStatusText;

  private ActivityShopHomeBinding(@NonNull LinearLayout rootView, @NonNull TextView shopCreditText,
      @NonNull LinearLayout shopHomeRoot, @NonNull RecyclerView shopItemsRecycler,
      @NonNull TextView shopNameText, @NonNull Button shopOrderButton,
      @NonNull TextView shopRefText, @NonNull TextView shopStatusText) {
    this.rootView = rootView;
    this.shopCreditText = shopCreditText;
    this.shopHomeRoot = shopHomeRoot;
    this.shopItemsRecycler = shopItemsRecycler;
    this.shopNameText = shopNameText;
    this.shopOrderButton = shopOrderButton;
    this.shopRefText = shopRefText;
    this.shopStatusText = shopStatusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShopHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShopHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root from it, while false keeps
    // the inflater from attaching. Attaching happens explicitly below, and attachToParent true
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_shop_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShopHomeBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.shopCreditText;
      // findChildViewById is generic, so this assignment casts the result. A view of another type
      // under this ID throws ClassCastException rather than being reported as missing.
      TextView shopCreditText = ViewBindings.findChildViewById(rootView, id);
      if (shopCreditText == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout's top-level view is not a
      // LinearLayout; no ID check is done for this field.
      LinearLayout shopHomeRoot = (LinearLayout) rootView;

      id = R.id.shopItemsRecycler;
      RecyclerView shopItemsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (shopItemsRecycler == null) {
        break missingId;
      }

      id = R.id.shopNameText;
      TextView shopNameText = ViewBindings.findChildViewById(rootView, id);
      if (shopNameText == null) {
        break missingId;
      }

      id = R.id.shopOrderButton;
      Button shopOrderButton = ViewBindings.findChildViewById(rootView, id);
      if (shopOrderButton == null) {
        break missingId;
      }

      id = R.id.shopRefText;
      TextView shopRefText = ViewBindings.findChildViewById(rootView, id);
      if (shopRefText == null) {
        break missingId;
      }

      id = R.id.shopStatusText;
      TextView shopStatusText = ViewBindings.findChildViewById(rootView, id);
      if (shopStatusText == null) {
        break missingId;
      }

      return new ActivityShopHomeBinding((LinearLayout) rootView, shopCreditText, shopHomeRoot,
          shopItemsRecycler, shopNameText, shopOrderButton, shopRefText, shopStatusText);
    }
    // id still holds the last ID assigned before the break. For example, if shopNameText and
    // shopStatusText are both absent, the message names shopNameText because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds a receipt sheet with a LinearLayout root to eight typed child views: seven TextViews and
 * one Button. inflate builds the layout and passes its root to bind, while bind alone works on a
 * view tree that already exists. bind looks up each child in a fixed order and either returns a
 * fully populated binding or throws, naming the first view it could not find. All fields are final
 * and are assigned only in the private constructor.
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

public final class SheetPayeeReceiptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView rather than Button, so callers get only TextView methods here unless they
   * cast.
   */
  @NonNull
  public final TextView payeeCloseButton;

  @NonNull
  public final TextView payeeDisclaimerText;

  /**
   * The only Button among the children; if the view with this id is some other type, assigning it
   * to the Button local in bind throws ClassCastException.
   */
  @NonNull
  public final Button payeeDoneButton;

  @NonNull
  public final TextView payeeFeeValue;

  @NonNull
  public final TextView payeeNetAmountText;

  @NonNull
  public final TextView payeeSellerValue;

  @NonNull
  public final TextView payeeTimeText;

  @NonNull
  public final TextView payeeTotalValue;

  private SheetPayeeReceiptBinding(@NonNull LinearLayout rootView,
      @NonNull TextView payeeCloseButton, @NonNull TextView payeeDisclaimerText,
      @NonNull Button payeeDoneButton, @NonNull TextView payeeFeeValue,
      @NonNull TextView payeeNetAmountText, @NonNull TextView payeeSellerValue,
      @NonNull TextView payeeTimeText, @NonNull TextView payeeTotalValue) {
    this.rootView = rootView;
    this.payeeCloseButton = payeeCloseButton;
    this.payeeDisclaimerText = payeeDisclaimerText;
    this.payeeDoneButton = payeeDoneButton;
    this.payeeFeeValue = payeeFeeValue;
    this.payeeNetAmountText = payeeNetAmountText;
    this.payeeSellerValue = payeeSellerValue;
    this.payeeTimeText = payeeTimeText;
    this.payeeTotalValue = payeeTotalValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPayeeReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPayeeReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. When attachToParent is true, the
    // root is added afterwards with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_payee_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPayeeReceiptBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; id holds the first one that is missing.
    int id;
    // Lookups run in the order of the fields below, and the first null stops the search, so only
    // one missing view is ever reported. For example, if payeeFeeValue and payeeTimeText are both
    // absent, the message names payeeFeeValue, because it is checked first.
    missingId: {
      id = R.id.payeeCloseButton;
      TextView payeeCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (payeeCloseButton == null) {
        break missingId;
      }

      id = R.id.payeeDisclaimerText;
      TextView payeeDisclaimerText = ViewBindings.findChildViewById(rootView, id);
      if (payeeDisclaimerText == null) {
        break missingId;
      }

      id = R.id.payeeDoneButton;
      Button payeeDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (payeeDoneButton == null) {
        break missingId;
      }

      id = R.id.payeeFeeValue;
      TextView payeeFeeValue = ViewBindings.findChildViewById(rootView, id);
      if (payeeFeeValue == null) {
        break missingId;
      }

      id = R.id.payeeNetAmountText;
      TextView payeeNetAmountText = ViewBindings.findChildViewById(rootView, id);
      if (payeeNetAmountText == null) {
        break missingId;
      }

      id = R.id.payeeSellerValue;
      TextView payeeSellerValue = ViewBindings.findChildViewById(rootView, id);
      if (payeeSellerValue == null) {
        break missingId;
      }

      id = R.id.payeeTimeText;
      TextView payeeTimeText = ViewBindings.findChildViewById(rootView, id);
      if (payeeTimeText == null) {
        break missingId;
      }

      id = R.id.payeeTotalValue;
      TextView payeeTotalValue = ViewBindings.findChildViewById(rootView, id);
      if (payeeTotalValue == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned views. The cast requires the root to be a
      // LinearLayout, or it throws ClassCastException.
      return new SheetPayeeReceiptBinding((LinearLayout) rootView, payeeCloseButton,
          payeeDisclaimerText, payeeDoneButton, payeeFeeValue, payeeNetAmountText,
          payeeSellerValue, payeeTimeText, payeeTotalValue);
    }
    // Converts the id left by the break into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds a payment sheet with a FrameLayout root to ten typed children: text views, a radio button,
 * two LinearLayout panels, and the CheckmarkView and PayButton view classes imported from another
 * package. inflate builds the layout and passes its root to bind, and bind can also be called
 * directly on a view tree that already exists. bind either finds every child and returns a binding
 * whose final fields are all non-null, or throws and names the first child it could not find.
 * Instances hold references only and add no behaviour of their own.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;
import com.jalrano.m3.pay.ui.CheckmarkView;
import com.jalrano.m3.pay.ui.PayButton;

public final class SheetPaymentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView amountText;

  /**
   * Declared with a view class from another package, so bind's lookup for this id yields that
   * type. A view of another class under this id throws ClassCastException there.
   */
  @NonNull
  public final CheckmarkView checkmarkView;

  @NonNull
  public final TextView closeButton;

  /**
   * Also uses the imported view class, so the view under this id must be a PayButton or a subclass
   * for bind to succeed.
   */
  @NonNull
  public final PayButton confirmButton;

  /**
   * A RadioButton field, so callers can read and set its checked state directly.
   */
  @NonNull
  public final RadioButton ecnyRadio;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView feeHintText;

  /**
   * payPanel and successPanel are both bound at once, and each field stays valid for as long as
   * the binding exists.
   */
  @NonNull
  public final LinearLayout payPanel;

  @NonNull
  public final TextView sellerNameText;

  @NonNull
  public final LinearLayout successPanel;

  private SheetPaymentBinding(@NonNull FrameLayout rootView, @NonNull TextView amountText,
      @NonNull CheckmarkView checkmarkView, @NonNull TextView closeButton,
      @NonNull PayButton confirmButton, @NonNull RadioButton ecnyRadio, @NonNull TextView errorText,
      @NonNull TextView feeHintText, @NonNull LinearLayout payPanel,
      @NonNull TextView sellerNameText, @NonNull LinearLayout successPanel) {
    this.rootView = rootView;
    this.amountText = amountText;
    this.checkmarkView = checkmarkView;
    this.closeButton = closeButton;
    this.confirmButton = confirmButton;
    this.ecnyRadio = ecnyRadio;
    this.errorText = errorText;
    this.feeHintText = feeHintText;
    this.payPanel = payPanel;
    this.sellerNameText = sellerNameText;
    this.successPanel = successPanel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent gives the root no container layout params and leaves it detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout params during inflation only. Attaching happens
    // afterwards through addView, which requires parent to be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.sheet_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPaymentBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; id holds the first one that is missing.
    int id;
    // The ten lookups run in field order, and any null breaks to the error path below. For
    // example, if the first nine views are found but successPanel is missing, nine lookups succeed
    // and the message still names successPanel.
    missingId: {
      id = R.id.amountText;
      TextView amountText = ViewBindings.findChildViewById(rootView, id);
      if (amountText == null) {
        break missingId;
      }

      id = R.id.checkmarkView;
      CheckmarkView checkmarkView = ViewBindings.findChildViewById(rootView, id);
      if (checkmarkView == null) {
        break missingId;
      }

      id = R.id.closeButton;
      TextView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      PayButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.ecnyRadio;
      RadioButton ecnyRadio = ViewBindings.findChildViewById(rootView, id);
      if (ecnyRadio == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.feeHintText;
      TextView feeHintText = ViewBindings.findChildViewById(rootView, id);
      if (feeHintText == null) {
        break missingId;
      }

      id = R.id.payPanel;
      LinearLayout payPanel = ViewBindings.findChildViewById(rootView, id);
      if (payPanel == null) {
        break missingId;
      }

      id = R.id.sellerNameText;
      TextView sellerNameText = ViewBindings.findChildViewById(rootView, id);
      if (sellerNameText == null) {
        break missingId;
      }

      id = R.id.successPanel;
      LinearLayout successPanel = ViewBindings.findChildViewById(rootView, id);
      if (successPanel == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed. Any other type throws
      // ClassCastException after all ten children were found.
      return new SheetPaymentBinding((FrameLayout) rootView, amountText, checkmarkView, closeButton,
          confirmButton, ecnyRadio, errorText, feeHintText, payPanel, sellerNameText,
          successPanel);
    }
    // getResourceName gives the full name of the id held at the break, so the error points at the
    // exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

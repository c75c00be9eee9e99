/*
 * Binds the fragment_merchant_pricing_rule layout, whose root is a ScrollView, to ten typed
 * fields: four EditTexts, a RadioGroup, two RadioButtons, two TextViews and a MaterialButton.
 * Callers get an instance through inflate, which creates the tree and passes it to bind, or by
 * calling bind on an existing tree. bind checks every child ID in a fixed sequence and throws a
 * NullPointerException with the resource name of the first one not found, so a constructed binding
 * never holds a null view. Unlike the LinearLayout-rooted bindings in this package, no field here
 * aliases the root.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalrano.m0.R;

public final class FragmentMerchantPricingRuleBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText baseFeeInput;

  @NonNull
  public final EditText baseKmInput;

  /**
   * modeLinear and modeStepped are bound as their own fields and looked up from the root, so bind
   * does not check that they sit inside this group.
   */
  @NonNull
  public final RadioGroup billingModeGroup;

  @NonNull
  public final TextView currentRuleText;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final EditText maxRadiusInput;

  @NonNull
  public final RadioButton modeLinear;

  @NonNull
  public final RadioButton modeStepped;

  @NonNull
  public final EditText perKmFeeInput;

  @NonNull
  public final MaterialButton saveButton;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded.
   */
  private FragmentMerchantPricingRuleBinding(@NonNull ScrollView rootView,
      @NonNull EditText baseFeeInput, @NonNull EditText baseKmInput,
      @NonNull RadioGroup billingModeGroup, @NonNull TextView currentRuleText,
      @NonNull TextView errorText, @NonNull EditText maxRadiusInput,
      @NonNull RadioButton modeLinear, @NonNull RadioButton modeStepped,
      @NonNull EditText perKmFeeInput, @NonNull MaterialButton saveButton) {
    this.rootView = rootView;
    this.baseFeeInput = baseFeeInput;
    this.baseKmInput = baseKmInput;
    this.billingModeGroup = billingModeGroup;
    this.currentRuleText = currentRuleText;
    this.errorText = errorText;
    this.maxRadiusInput = maxRadiusInput;
    this.modeLinear = modeLinear;
    this.modeStepped = modeStepped;
    this.perKmFeeInput = perKmFeeInput;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMerchantPricingRuleBinding inflate(@NonNull LayoutInflater inflater) {
    // For callers with no container: no layout params come from a parent and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMerchantPricingRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot true the inflater would return parent instead of the layout's root, and
    // bind would search the wrong tree. So false is passed here, and attachToParent is honoured by
    // the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_merchant_pricing_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMerchantPricingRuleBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      // Lookups run in field-name order. For example, if both base_km_input and save_button are
      // absent, base_km_input is the one reported.
      id = R.id.base_fee_input;
      EditText baseFeeInput = ViewBindings.findChildViewById(rootView, id);
      if (baseFeeInput == null) {
        break missingId;
      }

      id = R.id.base_km_input;
      EditText baseKmInput = ViewBindings.findChildViewById(rootView, id);
      if (baseKmInput == null) {
        break missingId;
      }

      id = R.id.billing_mode_group;
      RadioGroup billingModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (billingModeGroup == null) {
        break missingId;
      }

      id = R.id.current_rule_text;
      TextView currentRuleText = ViewBindings.findChildViewById(rootView, id);
      if (currentRuleText == null) {
        break missingId;
      }

      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.max_radius_input;
      EditText maxRadiusInput = ViewBindings.findChildViewById(rootView, id);
      if (maxRadiusInput == null) {
        break missingId;
      }

      id = R.id.mode_linear;
      // A view with ID mode_linear that is not a RadioButton causes ClassCastException on this
      // assignment instead of the missing-view error.
      RadioButton modeLinear = ViewBindings.findChildViewById(rootView, id);
      if (modeLinear == null) {
        break missingId;
      }

      id = R.id.mode_stepped;
      RadioButton modeStepped = ViewBindings.findChildViewById(rootView, id);
      if (modeStepped == null) {
        break missingId;
      }

      id = R.id.per_km_fee_input;
      EditText perKmFeeInput = ViewBindings.findChildViewById(rootView, id);
      if (perKmFeeInput == null) {
        break missingId;
      }

      id = R.id.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The root is cast to ScrollView only here, after all ten lookups pass, so a wrong root type
      // surfaces as ClassCastException only when every child exists.
      return new FragmentMerchantPricingRuleBinding((ScrollView) rootView, baseFeeInput, baseKmInput,
          billingModeGroup, currentRuleText, errorText, maxRadiusInput, modeLinear, modeStepped,
          perKmFeeInput, saveButton);
    }
    // getResourceName turns the int ID back into its full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives the moments screen layout a typed wrapper holding its compose button and post list. The
 * inflate overloads build the layout and pass it to bind, which looks up both children by id. bind
 * returns the binding only when both are found and otherwise throws an exception naming the
 * missing id.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;

public final class ActivityMomentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button composeButton;

  @NonNull
  public final RecyclerView momentsRecyclerView;

  private ActivityMomentsBinding(@NonNull LinearLayout rootView, @NonNull Button composeButton,
      @NonNull RecyclerView momentsRecyclerView) {
    this.rootView = rootView;
    this.composeButton = composeButton;
    this.momentsRecyclerView = momentsRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMomentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * addView runs only when attachToParent is true, so parent must then be non-null.
   */
  @NonNull
  public static ActivityMomentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_moments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMomentsBinding bind(@NonNull View rootView) {
    // Holds the id of the view being looked up, so a missing one can be reported by name.
    int id;
    // A missing view breaks to the throw with id still set to its lookup. composeButton is checked
    // first.
    missingId: {
      id = R.id.composeButton;
      Button composeButton = ViewBindings.findChildViewById(rootView, id);
      if (composeButton == null) {
        break missingId;
      }

      id = R.id.momentsRecyclerView;
      RecyclerView momentsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (momentsRecyclerView == null) {
        break missingId;
      }

      // The root is cast rather than looked up, since child lookups skip the root itself. A
      // non-LinearLayout root fails here with ClassCastException.
      return new ActivityMomentsBinding((LinearLayout) rootView, composeButton,
          momentsRecyclerView);
    }
    String missingName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}

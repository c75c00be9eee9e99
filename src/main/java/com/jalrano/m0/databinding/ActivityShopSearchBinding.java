/*
 * Gives typed access to the root LinearLayout of the activity_shop_search layout and to its search
 * input, two buttons, result list and status text. Both inflate overloads create the view tree and
 * pass it to bind. bind looks up the five children by ID in a fixed order and throws a
 * NullPointerException naming the first one that is absent. All fields are final, so the
 * references set by bind never change afterwards.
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

public final class ActivityShopSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button publishButton;

  @NonNull
  public final RecyclerView resultRecycler;

  @NonNull
  public final Button searchButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView searchStatusText;

  /**
   * The same view as rootView; bind assigns it by casting the root, not by searching for an ID.
   */
  @NonNull
  public final LinearLayout shopSearchRoot;

  private ActivityShopSearchBinding(@NonNull LinearLayout rootView,
      @NonNull Button publishButton, @NonNull RecyclerView resultRecycler,
      @NonNull Button searchButton, @NonNull EditText searchInput,
      @NonNull TextView searchStatusText, @NonNull LinearLayout shopSearchRoot) {
    this.rootView = rootView;
    this.publishButton = publishButton;
    this.resultRecycler = resultRecycler;
    this.searchButton = searchButton;
    this.searchInput = searchInput;
    this.searchStatusText = searchStatusText;
    this.shopSearchRoot = shopSearchRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShopSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShopSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params for the root, while attachment is left to the addView call
    // below. This means bind always runs on the layout's own root, whether or not it gets
    // attached.
    View root = inflater.inflate(R.layout.activity_shop_search, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, otherwise this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShopSearchBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.publishButton;
      Button publishButton = ViewBindings.findChildViewById(rootView, id);
      if (publishButton == null) {
        break missingId;
      }

      id = R.id.resultRecycler;
      RecyclerView resultRecycler = ViewBindings.findChildViewById(rootView, id);
      if (resultRecycler == null) {
        break missingId;
      }

      id = R.id.searchButton;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchInput;
      // A view with this ID that is not an EditText fails here with ClassCastException, since the
      // generic lookup casts on assignment; only a null result counts as missing.
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchStatusText;
      TextView searchStatusText = ViewBindings.findChildViewById(rootView, id);
      if (searchStatusText == null) {
        break missingId;
      }

      // Done after all lookups, so a root that is not a LinearLayout is only detected once every
      // child has been found.
      LinearLayout shopSearchRoot = (LinearLayout) rootView;

      return new ActivityShopSearchBinding((LinearLayout) rootView, publishButton, resultRecycler,
          searchButton, searchInput, searchStatusText, shopSearchRoot);
    }
    // Reports the ID last stored in id, which belongs to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

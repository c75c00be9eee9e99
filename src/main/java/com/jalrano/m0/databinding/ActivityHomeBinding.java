/*
 * Gives the home screen layout a typed wrapper whose final fields hold its title, search bar,
 * session list, empty-state text, plus button and four tab containers. Either inflate overload
 * builds the view tree and passes it to bind. bind resolves each named child by id and either
 * returns a binding or throws an exception naming the first missing id. The root view is cast
 * rather than searched for, and it is exposed both through getRoot and through homeRoot.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView homeEmptyText;

  @NonNull
  public final TextView homePlusButton;

  /**
   * Same object as rootView, since bind passes the cast root for both constructor arguments.
   */
  @NonNull
  public final LinearLayout homeRoot;

  @NonNull
  public final LinearLayout homeSearchBar;

  @NonNull
  public final TextView homeTitleText;

  @NonNull
  public final RecyclerView sessionRecycler;

  @NonNull
  public final LinearLayout tabContacts;

  @NonNull
  public final LinearLayout tabDiscover;

  @NonNull
  public final LinearLayout tabHome;

  @NonNull
  public final LinearLayout tabMe;

  private ActivityHomeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView homeEmptyText, @NonNull TextView homePlusButton,
      @NonNull LinearLayout homeRoot, @NonNull LinearLayout homeSearchBar,
      @NonNull TextView homeTitleText, @NonNull RecyclerView sessionRecycler,
      @NonNull LinearLayout tabContacts, @NonNull LinearLayout tabDiscover,
      @NonNull LinearLayout tabHome, @NonNull LinearLayout tabMe) {
    this.rootView = rootView;
    this.homeEmptyText = homeEmptyText;
    this.homePlusButton = homePlusButton;
    this.homeRoot = homeRoot;
    this.homeSearchBar = homeSearchBar;
    this.homeTitleText = homeTitleText;
    this.sessionRecycler = sessionRecycler;
    this.tabContacts = tabContacts;
    this.tabDiscover = tabDiscover;
    this.tabHome = tabHome;
    this.tabMe = tabMe;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a container, so the root is neither attached nor given parent-derived layout
   * params.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Supplying parent while keeping attachToRoot false lets the inflater size the root for that
   * container. addView runs only when attachToParent is true, and it needs a non-null parent.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException for an absent child, and ClassCastException if the root is not a
   * LinearLayout or a child has an unexpected view type.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Holds the id of the view being looked up, so a missing one can be reported by name.
    int id;
    // A miss breaks out of this block before the return, leaving id set to the lookup that failed.
    // Lookups stop at the first miss.
    missingId: {
      id = R.id.homeEmptyText;
      TextView homeEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (homeEmptyText == null) {
        break missingId;
      }

      id = R.id.homePlusButton;
      TextView homePlusButton = ViewBindings.findChildViewById(rootView, id);
      if (homePlusButton == null) {
        break missingId;
      }

      // The root is not among its own descendants as findChildViewById sees them, so it is cast
      // directly. Casting it between lookups has no effect on their results.
      LinearLayout homeRoot = (LinearLayout) rootView;

      id = R.id.homeSearchBar;
      LinearLayout homeSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (homeSearchBar == null) {
        break missingId;
      }

      id = R.id.homeTitleText;
      TextView homeTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeTitleText == null) {
        break missingId;
      }

      id = R.id.sessionRecycler;
      RecyclerView sessionRecycler = ViewBindings.findChildViewById(rootView, id);
      if (sessionRecycler == null) {
        break missingId;
      }

      id = R.id.tabContacts;
      LinearLayout tabContacts = ViewBindings.findChildViewById(rootView, id);
      if (tabContacts == null) {
        break missingId;
      }

      id = R.id.tabDiscover;
      LinearLayout tabDiscover = ViewBindings.findChildViewById(rootView, id);
      if (tabDiscover == null) {
        break missingId;
      }

      id = R.id.tabHome;
      LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tabMe;
      LinearLayout tabMe = ViewBindings.findChildViewById(rootView, id);
      if (tabMe == null) {
        break missingId;
      }

      // homeRoot is passed as both the root and the homeRoot field.
      return new ActivityHomeBinding(homeRoot, homeEmptyText, homePlusButton, homeRoot,
          homeSearchBar, homeTitleText, sessionRecycler, tabContacts, tabDiscover, tabHome,
          tabMe);
    }
    // The exception message carries the resource name of the missing id instead of its raw integer
    // value.
    String missingName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}

/*
 * Wraps a sheet whose GridLayout root holds six LinearLayout panels and exposes each panel as a
 * typed final field. Callers get an instance either from inflate, which builds the layout and
 * passes its root to bind, or from bind on a view tree that already exists. Both paths end in the
 * private constructor, so every field is set once and never changes after that. bind throws
 * instead of returning a partial object when any panel is absent.
 */
package com.jalrano.m0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrano.m0.R;

public final class SheetChatAttachBinding implements ViewBinding {
  @NonNull
  private final GridLayout rootView;

  @NonNull
  public final LinearLayout panelAlbum;

  @NonNull
  public final LinearLayout panelCamera;

  @NonNull
  public final LinearLayout panelLocation;

  @NonNull
  public final LinearLayout panelRedPacket;

  @NonNull
  public final LinearLayout panelShopOrder;

  @NonNull
  public final LinearLayout panelTransfer;

  private SheetChatAttachBinding(@NonNull GridLayout rootView, @NonNull LinearLayout panelAlbum,
      @NonNull LinearLayout panelCamera, @NonNull LinearLayout panelLocation,
      @NonNull LinearLayout panelRedPacket, @NonNull LinearLayout panelShopOrder,
      @NonNull LinearLayout panelTransfer) {
    this.rootView = rootView;
    this.panelAlbum = panelAlbum;
    this.panelCamera = panelCamera;
    this.panelLocation = panelLocation;
    this.panelRedPacket = panelRedPacket;
    this.panelShopOrder = panelShopOrder;
    this.panelTransfer = panelTransfer;
  }

  @Override
  @NonNull
  public GridLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetChatAttachBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetChatAttachBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and then adds the root by hand when attachToParent is
    // true; parent must be non-null in that case, because addView is called on it.
    View root = inflater.inflate(R.layout.sheet_chat_attach, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetChatAttachBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; id holds the first one that is missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path below, and the return
    // inside the block is reached only when all six panels were found. For example, if panelAlbum
    // and panelCamera exist but panelLocation does not, id still holds R.id.panelLocation at the
    // break.
    missingId: {
      id = R.id.panelAlbum;
      LinearLayout panelAlbum = ViewBindings.findChildViewById(rootView, id);
      if (panelAlbum == null) {
        break missingId;
      }

      id = R.id.panelCamera;
      LinearLayout panelCamera = ViewBindings.findChildViewById(rootView, id);
      if (panelCamera == null) {
        break missingId;
      }

      id = R.id.panelLocation;
      LinearLayout panelLocation = ViewBindings.findChildViewById(rootView, id);
      if (panelLocation == null) {
        break missingId;
      }

      id = R.id.panelRedPacket;
      LinearLayout panelRedPacket = ViewBindings.findChildViewById(rootView, id);
      if (panelRedPacket == null) {
        break missingId;
      }

      id = R.id.panelShopOrder;
      LinearLayout panelShopOrder = ViewBindings.findChildViewById(rootView, id);
      if (panelShopOrder == null) {
        break missingId;
      }

      id = R.id.panelTransfer;
      LinearLayout panelTransfer = ViewBindings.findChildViewById(rootView, id);
      if (panelTransfer == null) {
        break missingId;
      }

      // The cast requires the given root to be a GridLayout; any other root type throws
      // ClassCastException here, even after every child lookup has succeeded.
      return new SheetChatAttachBinding((GridLayout) rootView, panelAlbum, panelCamera,
          panelLocation, panelRedPacket, panelShopOrder, panelTransfer);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception message
    // names the view that is missing rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

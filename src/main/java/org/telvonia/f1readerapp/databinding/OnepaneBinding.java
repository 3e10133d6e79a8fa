/*
 * Binds the onepane layout, whose root is a DrawerLayout, exposing one required LinearLayout and
 * two TextViews that may be absent. inflate builds the tree, optionally attaches it and calls
 * bind. bind fails only when the adLayout child is missing and stores null for any TextView it
 * does not find. Code using lastUpdated or lastUpdated1 must check them for null, while adLayout
 * and drawerLayout are always set.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.telvonia.f1readerapp.R;

public final class OnepaneBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout adLayout;

  /**
   * Same object as rootView, assigned by casting the root.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @Nullable
  public final TextView lastUpdated;

  @Nullable
  public final TextView lastUpdated1;

  private OnepaneBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout adLayout,
      @NonNull DrawerLayout drawerLayout, @Nullable TextView lastUpdated,
      @Nullable TextView lastUpdated1) {
    this.rootView = rootView;
    this.adLayout = adLayout;
    this.drawerLayout = drawerLayout;
    this.lastUpdated = lastUpdated;
    this.lastUpdated1 = lastUpdated1;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnepaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnepaneBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attachment happens in a separate step, so the returned root is the layout's own root view; a
    // null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.onepane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnepaneBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.adLayout;
      LinearLayout adLayout = ViewBindings.findChildViewById(rootView, id);
      if (adLayout == null) {
        break missingId;
      }

      // A root that is not a DrawerLayout throws ClassCastException here.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // Optional views, each looked up by its own id; either may be null.
      TextView lastUpdated = ViewBindings.findChildViewById(rootView, R.id.lastUpdated);

      TextView lastUpdated1 = ViewBindings.findChildViewById(rootView, R.id.lastUpdated1);

      return new OnepaneBinding((DrawerLayout) rootView, adLayout, drawerLayout, lastUpdated,
          lastUpdated1);
    }
    // Only a missing adLayout can lead here, since the optional lookups never break out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

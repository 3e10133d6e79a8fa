/*
 * Wraps the item layout's views, a LinearLayout root with three TextViews and two ImageViews, so a
 * row can be filled through final fields. inflate creates the row detached unless attachToParent
 * asks otherwise, then bind checks that all five children exist, looking them up by id from date
 * through text. If any is missing, bind throws instead of returning a partial binding, so every
 * field of a returned instance is non-null.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.telvonia.f1readerapp.R;

public final class ItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView date;

  @NonNull
  public final ImageView favMark;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView site;

  @NonNull
  public final TextView text;

  private ItemBinding(@NonNull LinearLayout rootView, @NonNull TextView date,
      @NonNull ImageView favMark, @NonNull ImageView image, @NonNull TextView site,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.date = date;
    this.favMark = favMark;
    this.image = image;
    this.site = site;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attach set to false lets the root take layout params from it, while
    // attachment is left to the check below; attachToParent true with a null parent throws there.
    View root = inflater.inflate(R.layout.item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.favMark;
      ImageView favMark = ViewBindings.findChildViewById(rootView, id);
      if (favMark == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.site;
      TextView site = ViewBindings.findChildViewById(rootView, id);
      if (site == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root is cast, not looked up, and must be a LinearLayout or a ClassCastException is
      // thrown.
      return new ItemBinding((LinearLayout) rootView, date, favMark, image, site, text);
    }
    // If date and image are both absent, only date is reported, because the break comes at the
    // first failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

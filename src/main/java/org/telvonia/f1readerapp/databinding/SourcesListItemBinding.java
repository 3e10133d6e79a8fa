/*
 * Binds one row of the sources_list_item layout: a LinearLayout root with a required CheckBox and
 * TextView. inflate builds the row, attaches it only on request, and passes it to bind. bind finds
 * the CheckBox and then the TextView by id, and throws naming the first one that is absent.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.telvonia.f1readerapp.R;

public final class SourcesListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox sourceCheckBox;

  @NonNull
  public final TextView sourceName;

  private SourcesListItemBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox sourceCheckBox, @NonNull TextView sourceName) {
    this.rootView = rootView;
    this.sourceCheckBox = sourceCheckBox;
    this.sourceName = sourceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SourcesListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SourcesListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params at this point; attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.sources_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SourcesListItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.source_checkBox;
      CheckBox sourceCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (sourceCheckBox == null) {
        break missingId;
      }

      id = R.id.source_name;
      TextView sourceName = ViewBindings.findChildViewById(rootView, id);
      if (sourceName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, throwing ClassCastException for any other root type.
      return new SourcesListItemBinding((LinearLayout) rootView, sourceCheckBox, sourceName);
    }
    // If both children are missing, the message names source_checkBox, the first lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

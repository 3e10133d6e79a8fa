/*
 * Wraps the sources layout, a LinearLayout root with no bound children; the binding only holds
 * that root and returns it from getRoot.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.telvonia.f1readerapp.R;

public final class SourcesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private SourcesBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SourcesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SourcesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated detached and added to parent only if attachToParent is true, which then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.sources, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SourcesBinding bind(@NonNull View rootView) {
    // A null root would otherwise reach the cast, which accepts null, and would be stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SourcesBinding((LinearLayout) rootView);
  }
}

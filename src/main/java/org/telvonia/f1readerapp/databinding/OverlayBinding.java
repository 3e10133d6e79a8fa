/*
 * Wraps the overlay layout, whose root is a FrameLayout with no bound children. bind needs no id
 * lookups: it checks the root for null and exposes it both through getRoot and as fsOverlay.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.telvonia.f1readerapp.R;

public final class OverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fsOverlay;

  private OverlayBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fsOverlay) {
    this.rootView = rootView;
    this.fsOverlay = fsOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the cast silently, since casting null does not
    // throw, and would be stored in the binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // fsOverlay is the root itself, so both fields refer to one FrameLayout.
    FrameLayout fsOverlay = (FrameLayout) rootView;

    return new OverlayBinding((FrameLayout) rootView, fsOverlay);
  }
}

/*
 * Binds the image layout into one immutable object of typed fields: a RelativeLayout root holding
 * an ImageView, a LinearLayout, a TextView and a ProgressBar. inflate builds the view tree
 * detached, attaches it only on request, and passes the root to bind. bind resolves each required
 * child by id in a fixed order and throws on the first one it cannot find. Callers then use the
 * public fields and getRoot instead of repeated findViewById calls.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.telvonia.f1readerapp.R;

public final class ImageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView enlargedImage;

  /**
   * Refers to the same RelativeLayout as rootView.
   */
  @NonNull
  public final RelativeLayout imageRoot;

  @NonNull
  public final LinearLayout imagebackground;

  @NonNull
  public final TextView imageloadertext;

  @NonNull
  public final ProgressBar imageprogress;

  private ImageBinding(@NonNull RelativeLayout rootView, @NonNull ImageView enlargedImage,
      @NonNull RelativeLayout imageRoot, @NonNull LinearLayout imagebackground,
      @NonNull TextView imageloadertext, @NonNull ProgressBar imageprogress) {
    this.rootView = rootView;
    this.enlargedImage = enlargedImage;
    this.imageRoot = imageRoot;
    this.imagebackground = imagebackground;
    this.imageloadertext = imageloadertext;
    this.imageprogress = imageprogress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent, when given, only supplies layout params at this point. The view is attached in
    // the next step and only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.enlarged_image;
      ImageView enlargedImage = ViewBindings.findChildViewById(rootView, id);
      if (enlargedImage == null) {
        break missingId;
      }

      // Taken from the root by cast, not by lookup; a root that is not a RelativeLayout throws
      // ClassCastException here.
      RelativeLayout imageRoot = (RelativeLayout) rootView;

      id = R.id.imagebackground;
      LinearLayout imagebackground = ViewBindings.findChildViewById(rootView, id);
      if (imagebackground == null) {
        break missingId;
      }

      id = R.id.imageloadertext;
      TextView imageloadertext = ViewBindings.findChildViewById(rootView, id);
      if (imageloadertext == null) {
        break missingId;
      }

      id = R.id.imageprogress;
      ProgressBar imageprogress = ViewBindings.findChildViewById(rootView, id);
      if (imageprogress == null) {
        break missingId;
      }

      return new ImageBinding((RelativeLayout) rootView, enlargedImage, imageRoot, imagebackground,
          imageloadertext, imageprogress);
    }
    // id still holds the last id tried, so the message names the first missing view. For example,
    // if enlarged_image and imagebackground were found but imageloadertext was not, the message
    // names imageloadertext.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

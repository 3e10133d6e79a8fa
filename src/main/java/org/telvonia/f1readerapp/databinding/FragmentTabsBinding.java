/*
 * Holds typed references to the views of the fragment_tabs layout: a LinearLayout root with a
 * CoordinatorLayout, a TabLayout and a ViewPager beneath it. Both inflate overloads build the
 * layout detached, add it to the parent only on request, and hand the root to bind. bind looks up
 * each required child by id and throws if one is absent. A returned binding is immutable, so
 * callers read its public fields directly.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.telvonia.f1readerapp.R;

public final class FragmentTabsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CoordinatorLayout cooLayout;

  /**
   * Same object as the root view; bind assigns it by casting the root rather than by an id lookup.
   */
  @NonNull
  public final LinearLayout rootArticle;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ViewPager viewpager;

  private FragmentTabsBinding(@NonNull LinearLayout rootView,
      @NonNull CoordinatorLayout cooLayout, @NonNull LinearLayout rootArticle,
      @NonNull TabLayout tabs, @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.cooLayout = cooLayout;
    this.rootArticle = rootArticle;
    this.tabs = tabs;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the returned view is the layout root itself and attaching
    // happens as a separate step. When attachToParent is true, parent must be non-null, or the
    // addView call throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.cooLayout;
      CoordinatorLayout cooLayout = ViewBindings.findChildViewById(rootView, id);
      if (cooLayout == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a view with another root type throws
      // ClassCastException.
      LinearLayout rootArticle = (LinearLayout) rootView;

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      // Lookups run in the order cooLayout, tabs, viewpager, so if both tabs and viewpager are
      // absent the exception names tabs.
      return new FragmentTabsBinding((LinearLayout) rootView, cooLayout, rootArticle, tabs,
          viewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the twopanes layout, rooted at a DrawerLayout, to fields for its adLayout, lastUpdated,
 * tabs and viewpager children. The inflate methods build the layout and pass the root to bind.
 * bind looks up each child once and throws a NullPointerException naming the first id it cannot
 * find.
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.telvonia.f1readerapp.R;

public final class TwopanesBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final LinearLayout adLayout;

    /**
     * Same object as the root; bind takes it from rootView instead of searching for it.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final TextView lastUpdated;

    @NonNull
    public final TabLayout tabs;

    @NonNull
    public final ViewPager viewpager;

    private TwopanesBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout adLayout,
            @NonNull DrawerLayout drawerLayout, @NonNull TextView lastUpdated,
            @NonNull TabLayout tabs, @NonNull ViewPager viewpager) {
        this.rootView = rootView;
        this.adLayout = adLayout;
        this.drawerLayout = drawerLayout;
        this.lastUpdated = lastUpdated;
        this.tabs = tabs;
        this.viewpager = viewpager;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TwopanesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TwopanesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent only supplies layout params here. Attaching happens below when asked, which needs
        // a non-null parent.
        View root = inflater.inflate(R.layout.twopanes, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TwopanesBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order, and each sets id before searching. A break out of this
        // block therefore leaves id at the first view that was not found.
        missingId: {
            id = R.id.adLayout;
            LinearLayout adLayout = ViewBindings.findChildViewById(rootView, id);
            if (adLayout == null) {
                break missingId;
            }

            // No lookup here: the root must itself be a DrawerLayout. Otherwise this cast throws
            // ClassCastException before the later views are checked.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.lastUpdated;
            TextView lastUpdated = ViewBindings.findChildViewById(rootView, id);
            if (lastUpdated == null) {
                break missingId;
            }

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

            return new TwopanesBinding((DrawerLayout) rootView, adLayout, drawerLayout, lastUpdated,
                    tabs, viewpager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

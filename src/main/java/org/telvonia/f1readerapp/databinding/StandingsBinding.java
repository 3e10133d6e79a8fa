/*
 * Binds the views of the standings layout to typed fields, so callers reach the two tables, their
 * headlines and the enclosing layouts without repeated lookups. Both inflate methods build the
 * layout and then pass its root to bind, which does each lookup once. bind can also wrap a view
 * that was inflated elsewhere. All fields are final and are set only in the constructor, so each
 * keeps pointing at the same view for the life of the binding.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.telvonia.f1readerapp.R;

public final class StandingsBinding implements ViewBinding {
    /**
     * The inflated root. standingsLayout holds the same object, because bind takes both from the
     * one view.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ScrollView ScrollView01;

    @NonNull
    public final TableLayout TableConstructors;

    @NonNull
    public final TableLayout TableDrivers;

    @NonNull
    public final TextView constructorHeadline;

    @NonNull
    public final TextView driverHeadline;

    @NonNull
    public final LinearLayout standingsLayout;

    @NonNull
    public final LinearLayout standingsRoot;

    private StandingsBinding(@NonNull LinearLayout rootView, @NonNull ScrollView ScrollView01,
            @NonNull TableLayout TableConstructors, @NonNull TableLayout TableDrivers,
            @NonNull TextView constructorHeadline, @NonNull TextView driverHeadline,
            @NonNull LinearLayout standingsLayout, @NonNull LinearLayout standingsRoot) {
        this.rootView = rootView;
        this.ScrollView01 = ScrollView01;
        this.TableConstructors = TableConstructors;
        this.TableDrivers = TableDrivers;
        this.constructorHeadline = constructorHeadline;
        this.driverHeadline = driverHeadline;
        this.standingsLayout = standingsLayout;
        this.standingsRoot = standingsRoot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static StandingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static StandingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params from parent
        // without attaching the view. Attaching happens below, so bind always receives the
        // layout's own root. When attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.standings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static StandingsBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its id before searching, so a break leaves id holding the first
        // required view that was not found. The lookups run in this fixed order.
        missingId: {
            id = R.id.ScrollView01;
            ScrollView ScrollView01 = ViewBindings.findChildViewById(rootView, id);
            if (ScrollView01 == null) {
                break missingId;
            }

            id = R.id.TableConstructors;
            TableLayout TableConstructors = ViewBindings.findChildViewById(rootView, id);
            if (TableConstructors == null) {
                break missingId;
            }

            id = R.id.TableDrivers;
            TableLayout TableDrivers = ViewBindings.findChildViewById(rootView, id);
            if (TableDrivers == null) {
                break missingId;
            }

            id = R.id.constructorHeadline;
            TextView constructorHeadline = ViewBindings.findChildViewById(rootView, id);
            if (constructorHeadline == null) {
                break missingId;
            }

            id = R.id.driverHeadline;
            TextView driverHeadline = ViewBindings.findChildViewById(rootView, id);
            if (driverHeadline == null) {
                break missingId;
            }

            // The root is itself the standings layout, so it needs no lookup. rootView must be a
            // LinearLayout, or this cast throws ClassCastException.
            LinearLayout standingsLayout = (LinearLayout) rootView;

            id = R.id.standingsRoot;
            LinearLayout standingsRoot = ViewBindings.findChildViewById(rootView, id);
            if (standingsRoot == null) {
                break missingId;
            }

            return new StandingsBinding((LinearLayout) rootView, ScrollView01, TableConstructors,
                    TableDrivers, constructorHeadline, driverHeadline, standingsLayout,
                    standingsRoot);
        }
        // Reached only through a break. The id is turned into its resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

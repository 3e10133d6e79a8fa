/*
 * Wraps the toolbar layout, whose root is an AppBarLayout, and holds its one Toolbar child so
 * callers can use it directly. inflate builds the view tree and hands the root to bind. bind finds
 * the toolbar by id, or throws a NullPointerException naming the missing id's resource.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import org.telvonia.f1readerapp.R;

public final class ToolbarBinding implements ViewBinding {
    @NonNull
    private final AppBarLayout rootView;

    @NonNull
    public final Toolbar f1ractionbar;

    private ToolbarBinding(@NonNull AppBarLayout rootView, @NonNull Toolbar f1ractionbar) {
        this.rootView = rootView;
        this.f1ractionbar = f1ractionbar;
    }

    @Override
    @NonNull
    public AppBarLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToolbarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater only borrows parent for layout params here. attachToParent true needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.f1ractionbar;
            Toolbar f1ractionbar = ViewBindings.findChildViewById(rootView, id);
            if (f1ractionbar == null) {
                break missingId;
            }

            // The cast requires the root to be an AppBarLayout; any other root throws
            // ClassCastException.
            return new ToolbarBinding((AppBarLayout) rootView, f1ractionbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

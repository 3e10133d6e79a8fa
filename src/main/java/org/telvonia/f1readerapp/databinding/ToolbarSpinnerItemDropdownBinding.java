/*
 * Wraps the spinner dropdown row layout, whose single view is a TextView that also serves as the
 * root. There are no child fields, so callers reach the text view through getRoot.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.telvonia.f1readerapp.R;

public final class ToolbarSpinnerItemDropdownBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private ToolbarSpinnerItemDropdownBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarSpinnerItemDropdownBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToolbarSpinnerItemDropdownBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, parent must be non-null; otherwise the view is returned
        // unattached.
        View root = inflater.inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarSpinnerItemDropdownBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Only the root's type is checked, by this cast; a root that is not a TextView throws
        // ClassCastException.
        return new ToolbarSpinnerItemDropdownBinding((TextView) rootView);
    }
}

/*
 * Wraps a spinner item layout whose root is itself a TextView, and exposes it both as the root and
 * as spinnerText. No child lookup is needed, so bind only checks for null and casts.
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

public final class ToolbarSpinnerItemBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    /**
     * Same object as rootView; bind assigns both from the one view.
     */
    @NonNull
    public final TextView spinnerText;

    private ToolbarSpinnerItemBinding(@NonNull TextView rootView, @NonNull TextView spinnerText) {
        this.rootView = rootView;
        this.spinnerText = spinnerText;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarSpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToolbarSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.toolbar_spinner_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarSpinnerItemBinding bind(@NonNull View rootView) {
        // The explicit check turns a null root into a NullPointerException that names rootView,
        // before the cast is reached.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a TextView throws ClassCastException here, not a missing-view error.
        TextView spinnerText = (TextView) rootView;

        return new ToolbarSpinnerItemBinding((TextView) rootView, spinnerText);
    }
}

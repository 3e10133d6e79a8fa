/*
 * Inflates the toolbar spinner layout straight into a given parent and binds its Spinner. Unlike
 * the other bindings, it has no detached inflate: the parent is required and becomes the binding's
 * root.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.telvonia.f1readerapp.R;

public final class ToolbarSpinnerBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final Spinner toolbarSpinner;

    private ToolbarSpinnerBinding(@NonNull View rootView, @NonNull Spinner toolbarSpinner) {
        this.rootView = rootView;
        this.toolbarSpinner = toolbarSpinner;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarSpinnerBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // inflate(int, ViewGroup) attaches the inflated views to parent. So bind searches parent,
        // and the binding's root is parent itself.
        inflater.inflate(R.layout.toolbar_spinner, parent);
        return bind(parent);
    }

    @NonNull
    public static ToolbarSpinnerBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.toolbar_spinner;
            Spinner toolbarSpinner = ViewBindings.findChildViewById(rootView, id);
            if (toolbarSpinner == null) {
                break missingId;
            }

            return new ToolbarSpinnerBinding(rootView, toolbarSpinner);
        }
        // id can only hold the spinner's id here, since that is the only lookup, and its resource
        // name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

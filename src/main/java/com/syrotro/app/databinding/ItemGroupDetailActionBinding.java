/*
 * Gives typed access to one action button of the item_group_detail_action layout: a FrameLayout
 * named btnAction and its icon. The root is also a FrameLayout, and btnAction is looked up as a
 * descendant of it. Both inflate overloads end in bind, which either returns a complete binding or
 * throws, naming the first missing ID.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ItemGroupDetailActionBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout btnAction;

    @NonNull
    public final ImageView ivActionIcon;

    private ItemGroupDetailActionBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnAction,
            @NonNull ImageView ivActionIcon) {
        this.rootView = rootView;
        this.btnAction = btnAction;
        this.ivActionIcon = ivActionIcon;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGroupDetailActionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGroupDetailActionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent only supplies layout params here. Attachment happens through the addView below
        // when attachToParent is true.
        View view = inflater.inflate(R.layout.item_group_detail_action, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemGroupDetailActionBinding bind(@NonNull View rootView) {
        // Tracks the ID being searched, so the exception names btnAction if that lookup fails, or
        // ivActionIcon if btnAction was found and the icon was not.
        int viewId;
        viewId = R.id.btnAction;
        FrameLayout btnAction = ViewBindings.findChildViewById(rootView, viewId);
        if (btnAction != null) {
            viewId = R.id.ivActionIcon;
            ImageView ivActionIcon = ViewBindings.findChildViewById(rootView, viewId);
            if (ivActionIcon != null) {
                // Casting requires the layout root to be a FrameLayout, or this throws
                // ClassCastException.
                return new ItemGroupDetailActionBinding((FrameLayout) rootView, btnAction, ivActionIcon);
            }
        }
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

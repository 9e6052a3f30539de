/*
 * Gives typed access to the avatar and name views of the item_group_detail_member layout. The
 * inflate overloads differ only in whether a parent supplies layout params and receives the view.
 * Both hand the tree to bind, which returns a binding only when both children are found and
 * otherwise throws.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ItemGroupDetailMemberBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivAvatar;

    @NonNull
    public final TextView tvName;

    private ItemGroupDetailMemberBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAvatar,
            @NonNull TextView tvName) {
        this.rootView = rootView;
        this.ivAvatar = ivAvatar;
        this.tvName = tvName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGroupDetailMemberBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGroupDetailMemberBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // False keeps the inflater from attaching the view, so the inflate result is the layout
        // root itself and addView controls attachment.
        View view = inflater.inflate(R.layout.item_group_detail_member, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemGroupDetailMemberBinding bind(@NonNull View rootView) {
        // Updated before each lookup. On failure it holds the ID of the view that could not be
        // found, and getResourceName turns that ID into a readable name for the message.
        int viewId;
        viewId = R.id.ivAvatar;
        ImageView ivAvatar = ViewBindings.findChildViewById(rootView, viewId);
        if (ivAvatar != null) {
            viewId = R.id.tvName;
            TextView tvName = ViewBindings.findChildViewById(rootView, viewId);
            if (tvName != null) {
                // The root must be a LinearLayout, or this cast throws ClassCastException.
                return new ItemGroupDetailMemberBinding((LinearLayout) rootView, ivAvatar, tvName);
            }
        }
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

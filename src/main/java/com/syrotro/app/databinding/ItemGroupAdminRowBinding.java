/*
 * Gives typed access to the remove button, avatar and name views of the item_group_admin_row
 * layout. Both inflate overloads inflate the layout and pass the tree to bind. bind looks the
 * children up in a fixed order and either returns a binding holding all three or throws, naming
 * the first ID it could not find.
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

public final class ItemGroupAdminRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView btnRemove;

    @NonNull
    public final ImageView ivAvatar;

    @NonNull
    public final TextView tvName;

    private ItemGroupAdminRowBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView btnRemove,
            @NonNull ImageView ivAvatar,
            @NonNull TextView tvName) {
        this.rootView = rootView;
        this.btnRemove = btnRemove;
        this.ivAvatar = ivAvatar;
        this.tvName = tvName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGroupAdminRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGroupAdminRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false so that parent only supplies layout params, and
        // attachment is left to the addView call below.
        View view = inflater.inflate(R.layout.item_group_admin_row, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemGroupAdminRowBinding bind(@NonNull View rootView) {
        // Set to each ID just before it is searched, so on failure it still holds the ID of the
        // missing view. If btnRemove is absent, the loop stops at once and the message ends in
        // id/btnRemove.
        int viewId;
        viewId = R.id.btnRemove;
        ImageView btnRemove = ViewBindings.findChildViewById(rootView, viewId);
        if (btnRemove != null) {
            viewId = R.id.ivAvatar;
            ImageView ivAvatar = ViewBindings.findChildViewById(rootView, viewId);
            if (ivAvatar != null) {
                viewId = R.id.tvName;
                TextView tvName = ViewBindings.findChildViewById(rootView, viewId);
                if (tvName != null) {
                    // The root must be a LinearLayout for this cast to succeed, or it throws
                    // ClassCastException.
                    return new ItemGroupAdminRowBinding((LinearLayout) rootView, btnRemove, ivAvatar, tvName);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

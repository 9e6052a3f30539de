/*
 * Gives typed access to the avatar and name views of the item_group_chat_list layout. Inflating
 * goes through bind, which requires both views to be present beneath the root. If either one is
 * missing, bind throws NullPointerException with that view's resource name instead of returning a
 * binding with gaps.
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

public final class ItemGroupChatListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivAvatar;

    @NonNull
    public final TextView tvName;

    private ItemGroupChatListBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAvatar,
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
    public static ItemGroupChatListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGroupChatListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Reads layout params from parent but never attaches here. The optional addView below
        // keeps the returned root equal to the inflated layout.
        View view = inflater.inflate(R.layout.item_group_chat_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemGroupChatListBinding bind(@NonNull View rootView) {
        // ivAvatar is checked before tvName, so when both are missing only ivAvatar is reported,
        // because viewId still holds its ID at the throw.
        int viewId;
        viewId = R.id.ivAvatar;
        ImageView ivAvatar = ViewBindings.findChildViewById(rootView, viewId);
        if (ivAvatar != null) {
            viewId = R.id.tvName;
            TextView tvName = ViewBindings.findChildViewById(rootView, viewId);
            if (tvName != null) {
                // The root must be a LinearLayout for this cast to succeed, or it throws
                // ClassCastException.
                return new ItemGroupChatListBinding((LinearLayout) rootView, ivAvatar, tvName);
            }
        }
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

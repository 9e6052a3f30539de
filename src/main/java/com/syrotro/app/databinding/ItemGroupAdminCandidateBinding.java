/*
 * Gives typed access to the avatar, check mark, inner row and name views of the
 * item_group_admin_candidate layout. Both inflate overloads build the view tree and pass it to
 * bind, which looks up every required child and returns a binding that holds them. bind can also
 * be called on a tree inflated elsewhere, and each field is set once in the private constructor.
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

public final class ItemGroupAdminCandidateBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivAvatar;

    @NonNull
    public final ImageView ivCheck;

    @NonNull
    public final LinearLayout layoutRow;

    @NonNull
    public final TextView tvName;

    private ItemGroupAdminCandidateBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView ivAvatar,
            @NonNull ImageView ivCheck,
            @NonNull LinearLayout layoutRow,
            @NonNull TextView tvName) {
        this.rootView = rootView;
        this.ivAvatar = ivAvatar;
        this.ivCheck = ivCheck;
        this.layoutRow = layoutRow;
        this.tvName = tvName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGroupAdminCandidateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGroupAdminCandidateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // False is passed here so the inflater takes layout params from parent without attaching
        // the view, and attachment happens only through the explicit addView below. That way the
        // returned root is always the layout's own view, never the parent.
        View view = inflater.inflate(R.layout.item_group_admin_candidate, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemGroupAdminCandidateBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so when a lookup fails the message names the
        // first missing view. For example, a tree without ivCheck yields a resource name ending in
        // id/ivCheck.
        int viewId;
        viewId = R.id.ivAvatar;
        ImageView ivAvatar = ViewBindings.findChildViewById(rootView, viewId);
        if (ivAvatar != null) {
            viewId = R.id.ivCheck;
            ImageView ivCheck = ViewBindings.findChildViewById(rootView, viewId);
            if (ivCheck != null) {
                viewId = R.id.layoutRow;
                LinearLayout layoutRow = ViewBindings.findChildViewById(rootView, viewId);
                if (layoutRow != null) {
                    viewId = R.id.tvName;
                    TextView tvName = ViewBindings.findChildViewById(rootView, viewId);
                    if (tvName != null) {
                        // rootView must be a LinearLayout, or this cast throws ClassCastException
                        // even when all four children are found.
                        return new ItemGroupAdminCandidateBinding((LinearLayout) rootView, ivAvatar, ivCheck,
                                layoutRow, tvName);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

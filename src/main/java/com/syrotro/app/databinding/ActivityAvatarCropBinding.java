/*
 * Binds the avatar-crop screen's layout: a CropImageView from the canhub cropper library and an
 * included toolbar layout. inflate builds the view tree, bind finds both children, wrapping the
 * toolbar in its own binding class, and the private constructor stores them.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.canhub.cropper.CropImageView;
import com.syrotro.app.R;

public final class ActivityAvatarCropBinding implements ViewBinding {
    @NonNull
    public final CropImageView cropImageView;
    /**
     * A nested binding for the included toolbar; the toolbar's own views are reached through this
     * object.
     */
    @NonNull
    public final LayoutMineEditToolbarBinding toolbar;
    @NonNull
    private final LinearLayout rootView;

    private ActivityAvatarCropBinding(@NonNull LinearLayout rootView, @NonNull CropImageView cropImageView, @NonNull LayoutMineEditToolbarBinding toolbar) {
        this.rootView = rootView;
        this.cropImageView = cropImageView;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityAvatarCropBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAvatarCropBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The inflater always gets false; attaching is done by addView, so attachToRoot true needs
        // a non-null root.
        View view = inflater.inflate(R.layout.activity_avatar_crop, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityAvatarCropBinding bind(@NonNull View rootView) {
        int id = R.id.cropImageView;
        CropImageView cropImageView = (CropImageView) ViewBindings.findChildViewById(rootView, id);
        if (cropImageView != null) {
            id = R.id.toolbar;
            // Fetched as a plain View, because LayoutMineEditToolbarBinding.bind decides its type
            // and finds its inner views.
            View itoolbar = ViewBindings.findChildViewById(rootView, id);
            if (itoolbar != null) {
                // If the child bind throws, that exception leaves this method directly instead of
                // reaching the message below.
                LayoutMineEditToolbarBinding toolbarBinding = LayoutMineEditToolbarBinding.bind(itoolbar);
                return new ActivityAvatarCropBinding((LinearLayout) rootView, cropImageView, toolbarBinding);
            }
        }
        // id still holds cropImageView or toolbar, whichever lookup returned null first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Gives typed access to the two text views of the item_login_device_record layout: the device name
 * and a second line named tvMeta. Inflating leads to bind, which finds both TextViews beneath the
 * root. The binding is returned only if both exist; otherwise bind throws with the missing view's
 * resource name.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ItemLoginDeviceRecordBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvDeviceName;

    @NonNull
    public final TextView tvMeta;

    private ItemLoginDeviceRecordBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDeviceName,
            @NonNull TextView tvMeta) {
        this.rootView = rootView;
        this.tvDeviceName = tvDeviceName;
        this.tvMeta = tvMeta;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLoginDeviceRecordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLoginDeviceRecordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent supplies layout params without attachment, so the returned root is the inflated
        // layout and not the parent.
        View view = inflater.inflate(R.layout.item_login_device_record, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemLoginDeviceRecordBinding bind(@NonNull View rootView) {
        // Holds the current lookup's ID. If tvDeviceName is found but tvMeta is not, the message
        // names tvMeta.
        int viewId;
        viewId = R.id.tvDeviceName;
        TextView tvDeviceName = ViewBindings.findChildViewById(rootView, viewId);
        if (tvDeviceName != null) {
            viewId = R.id.tvMeta;
            TextView tvMeta = ViewBindings.findChildViewById(rootView, viewId);
            if (tvMeta != null) {
                // The root must be a LinearLayout for this cast, or it throws ClassCastException.
                return new ItemLoginDeviceRecordBinding((LinearLayout) rootView, tvDeviceName, tvMeta);
            }
        }
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the activity-message detail layout to typed references. inflate builds the view tree, bind
 * finds a back button, a RecyclerView and three text views beneath the root, and the private
 * constructor stores them as public final fields. bind only builds an instance after every lookup
 * has returned non-null, so callers get either a fully populated object or an exception, never a
 * partly filled one.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityActivityMsgDetailBinding implements ViewBinding {
    @NonNull
    public final ImageButton btnBack;
    @NonNull
    public final RecyclerView rvList;
    @NonNull
    public final TextView tvFooter;
    @NonNull
    public final TextView tvHint;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    private final LinearLayout rootView;

    private ActivityActivityMsgDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack, @NonNull RecyclerView rvList, @NonNull TextView tvFooter, @NonNull TextView tvHint, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.rvList = rvList;
        this.tvFooter = tvFooter;
        this.tvHint = tvHint;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityActivityMsgDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent and no attach, so the root comes back detached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityActivityMsgDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The inflater always gets false; root, if given, only supplies layout params, and the
        // attach is done by addView, so attachToRoot true requires a non-null root.
        View view = inflater.inflate(R.layout.activity_activity_msg_detail, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityActivityMsgDetailBinding bind(@NonNull View rootView) {
        // Lookups run in this order and each one overwrites id first, so if both tvFooter and
        // tvTitle are absent, the message names tvFooter.
        int id = R.id.btnBack;
        ImageButton btnBack = (ImageButton) ViewBindings.findChildViewById(rootView, id);
        if (btnBack != null) {
            id = R.id.rvList;
            RecyclerView rvList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (rvList != null) {
                id = R.id.tvFooter;
                TextView tvFooter = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (tvFooter != null) {
                    id = R.id.tvHint;
                    TextView tvHint = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (tvHint != null) {
                        id = R.id.tvTitle;
                        TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (tvTitle != null) {
                            // The root cast requires the layout's top element to be a
                            // LinearLayout, or a ClassCastException is thrown here.
                            return new ActivityActivityMsgDetailBinding((LinearLayout) rootView, btnBack, rvList, tvFooter, tvHint, tvTitle);
                        }
                    }
                }
            }
        }
        // Builds the message from the full resource name of the first missing id, not just its
        // number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

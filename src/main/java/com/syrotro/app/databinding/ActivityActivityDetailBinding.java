/*
 * Binds the activity-detail screen's layout to typed references. inflate builds the view tree,
 * bind resolves seven required children in a fixed order, and the private constructor keeps them
 * as public final fields, with the LinearLayout root reached through getRoot. One child is an
 * included layout, so it is exposed as an ItemActivityBinding built from that subtree rather than
 * as a raw view, and callers reach the item's inner views through it.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityActivityDetailBinding implements ViewBinding {
    @NonNull
    public final ImageButton btnBack;
    @NonNull
    public final ImageButton btnCancelActivity;
    @NonNull
    public final Button btnSendActivityComment;
    @NonNull
    public final EditText etActivityComment;
    /**
     * Wraps the included item layout; its inner views are reached through this object, not through
     * fields of this class.
     */
    @NonNull
    public final ItemActivityBinding includeActivityItem;
    @NonNull
    public final LinearLayout layoutActivityCommentBar;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    private final LinearLayout rootView;

    private ActivityActivityDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack, @NonNull ImageButton btnCancelActivity, @NonNull Button btnSendActivityComment, @NonNull EditText etActivityComment, @NonNull ItemActivityBinding includeActivityItem, @NonNull LinearLayout layoutActivityCommentBar, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnCancelActivity = btnCancelActivity;
        this.btnSendActivityComment = btnSendActivityComment;
        this.etActivityComment = etActivityComment;
        this.includeActivityItem = includeActivityItem;
        this.layoutActivityCommentBar = layoutActivityCommentBar;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the result is detached and has no layout params derived from
        // a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityActivityDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // false is always passed so root only supplies layout params; the attach is done by
        // addView below, so attachToRoot true needs a non-null root.
        View view = inflater.inflate(R.layout.activity_activity_detail, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityActivityDetailBinding bind(@NonNull View rootView) {
        // Each lookup overwrites id before searching, so whichever check fails first leaves its id
        // in place for the message built after the nested blocks.
        int id = R.id.btnBack;
        ImageButton btnBack = (ImageButton) ViewBindings.findChildViewById(rootView, id);
        if (btnBack != null) {
            id = R.id.btnCancelActivity;
            ImageButton btnCancelActivity = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnCancelActivity != null) {
                id = R.id.btnSendActivityComment;
                Button btnSendActivityComment = (Button) ViewBindings.findChildViewById(rootView, id);
                if (btnSendActivityComment != null) {
                    id = R.id.etActivityComment;
                    EditText etActivityComment = (EditText) ViewBindings.findChildViewById(rootView, id);
                    if (etActivityComment != null) {
                        id = R.id.includeActivityItem;
                        // The include's root is fetched as a plain View because the child binding,
                        // not this class, decides its type and finds its inner views.
                        View iincludeActivityItem = ViewBindings.findChildViewById(rootView, id);
                        if (iincludeActivityItem != null) {
                            // This runs before layoutActivityCommentBar and tvTitle are checked,
                            // so if the child bind throws, that exception leaves this method and
                            // the later ids are never looked up.
                            ItemActivityBinding includeActivityItemBinding = ItemActivityBinding.bind(iincludeActivityItem);
                            id = R.id.layoutActivityCommentBar;
                            LinearLayout layoutActivityCommentBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (layoutActivityCommentBar != null) {
                                id = R.id.tvTitle;
                                TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (tvTitle != null) {
                                    // Reached only after every lookup returned non-null; the root
                                    // cast requires the layout's top element to be a LinearLayout.
                                    return new ActivityActivityDetailBinding((LinearLayout) rootView, btnBack, btnCancelActivity, btnSendActivityComment, etActivityComment, includeActivityItemBinding, layoutActivityCommentBar, tvTitle);
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the failing id into its full resource name, so the message
        // identifies which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

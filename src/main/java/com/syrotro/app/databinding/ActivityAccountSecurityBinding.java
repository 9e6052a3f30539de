/*
 * Binds the account-security screen's layout to typed references. inflate creates the view tree
 * from the layout resource, bind looks up a back control and two row containers beneath it, and
 * the private constructor stores them as public final fields, with the root reachable only through
 * getRoot.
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

public final class ActivityAccountSecurityBinding implements ViewBinding {
    @NonNull
    public final TextView btnBack;
    @NonNull
    public final LinearLayout rowDeleteAccount;
    @NonNull
    public final LinearLayout rowLoginHistory;
    @NonNull
    private final LinearLayout rootView;

    private ActivityAccountSecurityBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack, @NonNull LinearLayout rowDeleteAccount, @NonNull LinearLayout rowLoginHistory) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.rowDeleteAccount = rowDeleteAccount;
        this.rowLoginHistory = rowLoginHistory;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the returned root is detached and gets no
        // parent-derived layout params; the caller must add getRoot() somewhere itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The inflater is always given false, so root only supplies layout params; attaching
        // happens through addView, which means attachToRoot true requires a non-null root.
        View view = inflater.inflate(R.layout.activity_account_security, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityAccountSecurityBinding bind(@NonNull View rootView) {
        // id is overwritten before each lookup, so the first lookup that returns null leaves its
        // own id behind for the error message; a layout lacking only rowLoginHistory reaches the
        // throw with id equal to R.id.rowLoginHistory.
        int id = R.id.btnBack;
        TextView btnBack = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (btnBack != null) {
            id = R.id.rowDeleteAccount;
            LinearLayout rowDeleteAccount = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (rowDeleteAccount != null) {
                id = R.id.rowLoginHistory;
                LinearLayout rowLoginHistory = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (rowLoginHistory != null) {
                    // The cast requires the layout's root element to be a LinearLayout, otherwise
                    // a ClassCastException is thrown here.
                    return new ActivityAccountSecurityBinding((LinearLayout) rootView, btnBack, rowDeleteAccount, rowLoginHistory);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

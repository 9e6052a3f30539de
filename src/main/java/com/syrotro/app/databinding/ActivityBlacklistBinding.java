/*
 * Gives typed access to the three child views of the activity_blacklist layout. The inflate
 * overloads build the view tree and pass it to bind, which finds each required child once and
 * returns a new instance through the private constructor. bind can also wrap a tree inflated
 * elsewhere, as long as its root is a LinearLayout.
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

/**
 * 黑名单页面ViewBinding
 */
public final class ActivityBlacklistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final RecyclerView rvBlacklist;

  @NonNull
  public final TextView tvBlacklistTip;

  private ActivityBlacklistBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack,
      @NonNull RecyclerView rvBlacklist,
      @NonNull TextView tvBlacklistTip) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.rvBlacklist = rvBlacklist;
    this.tvBlacklistTip = tvBlacklistTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBlacklistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBlacklistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view explicitly below, so if attachToParent is
    // true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.activity_blacklist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBlacklistBinding bind(@NonNull View rootView) {
    // id always holds the ID being looked up, so the failure path after the nested checks names
    // the first view that came back null.
    int id = R.id.btnBack;
    ImageButton btnBack = (ImageButton) ViewBindings.findChildViewById(rootView, id);
    if (btnBack != null) {
      id = R.id.rvBlacklist;
      RecyclerView rvBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (rvBlacklist != null) {
        id = R.id.tvBlacklistTip;
        TextView tvBlacklistTip = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvBlacklistTip != null) {
          return new ActivityBlacklistBinding((LinearLayout) rootView, btnBack, rvBlacklist,
              tvBlacklistTip);
        }
      }
    }
    // getResourceName gives the full resource name, for example com.syrotro.app:id/btnBack, so the
    // message names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

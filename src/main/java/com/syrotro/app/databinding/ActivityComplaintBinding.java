/*
 * Gives typed access to the six child views of the activity_complaint layout, including a
 * RecyclerView, a CheckBox and a Button. The inflate overloads create the tree and delegate to
 * bind. bind resolves each child by ID and either builds the binding through the private
 * constructor or throws a NullPointerException naming the first view it cannot find.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * 投诉反馈页面ViewBinding
 */
public final class ActivityComplaintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView tvEmptyTip;

  @NonNull
  public final RecyclerView rvComplaintOptions;

  @NonNull
  public final TextView tvComplaintNotice;

  @NonNull
  public final CheckBox cbNotice;

  @NonNull
  public final Button btnConfirmComplaint;

  private ActivityComplaintBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnBack,
      @NonNull TextView tvEmptyTip,
      @NonNull RecyclerView rvComplaintOptions,
      @NonNull TextView tvComplaintNotice,
      @NonNull CheckBox cbNotice,
      @NonNull Button btnConfirmComplaint) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.tvEmptyTip = tvEmptyTip;
    this.rvComplaintOptions = rvComplaintOptions;
    this.tvComplaintNotice = tvComplaintNotice;
    this.cbNotice = cbNotice;
    this.btnConfirmComplaint = btnConfirmComplaint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComplaintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComplaintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is created unattached; when attachToParent is true it is added to parent, which
    // must then be non-null.
    View root = inflater.inflate(R.layout.activity_complaint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComplaintBinding bind(@NonNull View rootView) {
    // Views are checked in alphabetical ID order, not constructor order. A missing cbNotice is
    // reported even if tvEmptyTip is also missing, because the chain stops at the first null.
    int id = R.id.btnBack;
    ImageView btnBack = (ImageView) ViewBindings.findChildViewById(rootView, id);
    if (btnBack != null) {
      id = R.id.btnConfirmComplaint;
      Button btnConfirmComplaint = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmComplaint != null) {
        id = R.id.cbNotice;
        CheckBox cbNotice = (CheckBox) ViewBindings.findChildViewById(rootView, id);
        if (cbNotice != null) {
          id = R.id.rvComplaintOptions;
          // The RecyclerView type comes from inference on findChildViewById's generic result, so
          // there is no explicit cast as in the other lookups.
          RecyclerView rvComplaintOptions = ViewBindings.findChildViewById(rootView, id);
          if (rvComplaintOptions != null) {
            id = R.id.tvComplaintNotice;
            TextView tvComplaintNotice = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvComplaintNotice != null) {
              id = R.id.tvEmptyTip;
              TextView tvEmptyTip = (TextView) ViewBindings.findChildViewById(rootView, id);
              if (tvEmptyTip != null) {
                // The root cast to LinearLayout throws ClassCastException if bind is given a tree
                // with a different root type.
                return new ActivityComplaintBinding((LinearLayout) rootView, btnBack,
                    tvEmptyTip, rvComplaintOptions, tvComplaintNotice, cbNotice,
                    btnConfirmComplaint);
              }
            }
          }
        }
      }
    }
    // id holds the ID of the failed lookup; its resource name, for example
    // com.syrotro.app:id/cbNotice, completes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds R.layout.activity_group_admin, exposing its back and done buttons, the add header with its
 * toggle icon, and two lists. inflate creates the view tree and passes it to bind. bind looks up
 * six ids in order and returns an instance only when all six are present; otherwise it throws
 * naming the first missing id.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityGroupAdminBinding implements ViewBinding {
  /**
   * bind casts the received view to LinearLayout, so the layout's root must be a LinearLayout or
   * binding fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final ImageView ivAddToggle;

  @NonNull
  public final LinearLayout layoutAddHeader;

  @NonNull
  public final RecyclerView rvAdmins;

  @NonNull
  public final RecyclerView rvCandidates;

  private ActivityGroupAdminBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnDone, @NonNull ImageView ivAddToggle,
      @NonNull LinearLayout layoutAddHeader, @NonNull RecyclerView rvAdmins,
      @NonNull RecyclerView rvCandidates) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDone = btnDone;
    this.ivAddToggle = ivAddToggle;
    this.layoutAddHeader = layoutAddHeader;
    this.rvAdmins = rvAdmins;
    this.rvCandidates = rvCandidates;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupAdminBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null or addView throws. Inflation itself always
   * uses false so the method returns the new root, not the parent.
   */
  @NonNull
  public static ActivityGroupAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_group_admin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupAdminBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the failure path can report exactly which view was absent.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDone;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.ivAddToggle;
      ImageView ivAddToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivAddToggle == null) {
        break missingId;
      }

      id = R.id.layoutAddHeader;
      LinearLayout layoutAddHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutAddHeader == null) {
        break missingId;
      }

      id = R.id.rvAdmins;
      // Both list fields rely on the generic return of findChildViewById; a view under this id
      // that is not a RecyclerView fails with ClassCastException here rather than returning null.
      RecyclerView rvAdmins = ViewBindings.findChildViewById(rootView, id);
      if (rvAdmins == null) {
        break missingId;
      }

      id = R.id.rvCandidates;
      RecyclerView rvCandidates = ViewBindings.findChildViewById(rootView, id);
      if (rvCandidates == null) {
        break missingId;
      }

      // Only reachable once every lookup in the block has succeeded.
      return new ActivityGroupAdminBinding((LinearLayout) rootView, btnBack, btnDone, ivAddToggle,
          layoutAddHeader, rvAdmins, rvCandidates);
    }
    // The first absent id in lookup order is reported; for example, if btnDone and rvCandidates
    // were both missing, only btnDone is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

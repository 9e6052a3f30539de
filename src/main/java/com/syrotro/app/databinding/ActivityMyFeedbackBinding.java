/*
 * Connects the layout R.layout.activity_my_feedback, rooted at a LinearLayout, to an ImageView, a
 * RecyclerView and two TextViews. inflate builds the tree, adds it to a parent when asked, and
 * passes the root to bind. bind looks up the four IDs in order and creates the binding only when
 * all are found; the first one absent is named in a NullPointerException.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityMyFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as ImageView here, so the view at this ID must be an ImageView or a subclass, or the
   * lookup fails with ClassCastException.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final RecyclerView rvMyFeedback;

  @NonNull
  public final TextView tvEmptyTip;

  @NonNull
  public final TextView tvNoMore;

  /**
   * Private, so the only path to an instance is bind after all four lookups succeed.
   */
  private ActivityMyFeedbackBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull RecyclerView rvMyFeedback, @NonNull TextView tvEmptyTip,
      @NonNull TextView tvNoMore) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.rvMyFeedback = rvMyFeedback;
    this.tvEmptyTip = tvEmptyTip;
    this.tvNoMore = tvNoMore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; when attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_my_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyFeedbackBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first miss: with both tvEmptyTip and tvNoMore absent, only tvEmptyTip is
    // reported.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.rvMyFeedback;
      RecyclerView rvMyFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rvMyFeedback == null) {
        break missingId;
      }

      id = R.id.tvEmptyTip;
      TextView tvEmptyTip = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyTip == null) {
        break missingId;
      }

      id = R.id.tvNoMore;
      TextView tvNoMore = ViewBindings.findChildViewById(rootView, id);
      if (tvNoMore == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other class throws ClassCastException here
      // after every child was found.
      return new ActivityMyFeedbackBinding((LinearLayout) rootView, btnBack, rvMyFeedback,
          tvEmptyTip, tvNoMore);
    }
    // getResourceName turns the ID into its package:type/entry form for the message; an ID with no
    // resource entry throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

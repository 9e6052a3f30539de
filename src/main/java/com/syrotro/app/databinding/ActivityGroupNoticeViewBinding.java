/*
 * Binds R.layout.activity_group_notice_view, which holds a back button and a notice text view.
 * inflate creates the view tree and passes it to bind. bind checks the two ids in order and either
 * returns an instance or throws naming the first id it could not find.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityGroupNoticeViewBinding implements ViewBinding {
  /**
   * bind casts the received view to LinearLayout, so another root type fails with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView tvNotice;

  private ActivityGroupNoticeViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView tvNotice) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.tvNotice = tvNotice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupNoticeViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since the attach step calls addView on
   * it directly.
   */
  @NonNull
  public static ActivityGroupNoticeViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_group_notice_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupNoticeViewBinding bind(@NonNull View rootView) {
    // Holds the id under lookup so the failure path below can name the missing view.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.tvNotice;
      TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvNotice == null) {
        break missingId;
      }

      return new ActivityGroupNoticeViewBinding((LinearLayout) rootView, btnBack, tvNotice);
    }
    // getResourceName converts the id to its package:type/entry name for the message, throwing
    // Resources.NotFoundException if the id is not known to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

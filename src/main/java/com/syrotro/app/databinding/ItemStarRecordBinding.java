/*
 * Holds typed references to the three text views of item_star_record: amount, time and type. Both
 * inflate overloads end in bind, which looks the views up by id in that order and keeps the
 * LinearLayout root for getRoot. On the first absent view it throws a NullPointerException
 * carrying that view's resource name, so the later lookups are never tried.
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

/**
 * Binding for item_star_record: the record type, its time and the amount.
 */
public final class ItemStarRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvRecordAmount;

  @NonNull
  public final TextView tvRecordTime;

  @NonNull
  public final TextView tvRecordType;

  private ItemStarRecordBinding(@NonNull LinearLayout rootView, @NonNull TextView tvRecordAmount,
      @NonNull TextView tvRecordTime, @NonNull TextView tvRecordType) {
    this.rootView = rootView;
    this.tvRecordAmount = tvRecordAmount;
    this.tvRecordTime = tvRecordTime;
    this.tvRecordType = tvRecordType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStarRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the caller adds the returned root to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStarRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so inflate returns the item root, not the parent, for
    // bind to search.
    View root = inflater.inflate(R.layout.item_star_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStarRecordBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block lets each failed lookup break straight to the shared error path after it.
    missingId: {
      id = R.id.tvRecordAmount;
      TextView tvRecordAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordAmount == null) {
        break missingId;
      }

      id = R.id.tvRecordTime;
      TextView tvRecordTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTime == null) {
        break missingId;
      }

      id = R.id.tvRecordType;
      TextView tvRecordType = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordType == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemStarRecordBinding((LinearLayout) rootView, tvRecordAmount, tvRecordTime,
          tvRecordType);
    }
    // id still holds the lookup that failed. For example, if tvRecordTime is absent, the amount
    // was already found and the type is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

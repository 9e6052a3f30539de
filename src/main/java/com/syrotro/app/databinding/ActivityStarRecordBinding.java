/*
 * Holds typed references to the star-record screen: a back button, two tab labels with their
 * indicator views, the list and the star count text. Either inflate path builds the view tree from
 * R.layout.activity_star_record and passes it to bind. bind looks up seven ids in order and
 * constructs the binding only when all of them resolve; the first absent id is turned into a
 * resource name and thrown as a NullPointerException.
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

public final class ActivityStarRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as a plain View, so the lookup accepts a view of any class that has this id.
   */
  @NonNull
  public final View indicatorRedeemRecord;

  @NonNull
  public final View indicatorStarRecord;

  @NonNull
  public final RecyclerView rvStarRecord;

  @NonNull
  public final TextView tabRedeemRecord;

  @NonNull
  public final TextView tabStarRecord;

  @NonNull
  public final TextView tvStarCount;

  /**
   * Private; bind is the only caller and passes views it has already checked for null.
   */
  private ActivityStarRecordBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull View indicatorRedeemRecord, @NonNull View indicatorStarRecord,
      @NonNull RecyclerView rvStarRecord, @NonNull TextView tabRedeemRecord,
      @NonNull TextView tabStarRecord, @NonNull TextView tvStarCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.indicatorRedeemRecord = indicatorRedeemRecord;
    this.indicatorStarRecord = indicatorStarRecord;
    this.rvStarRecord = rvStarRecord;
    this.tabRedeemRecord = tabRedeemRecord;
    this.tabStarRecord = tabStarRecord;
    this.tvStarCount = tvStarCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStarRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attaching, so the root carries no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStarRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, and attaching happens by hand afterwards. attachToParent true
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_star_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStarRecordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // Tabs and indicators are looked up separately. This class keeps no link between a tab and
      // its indicator other than their names.
      id = R.id.indicatorRedeemRecord;
      View indicatorRedeemRecord = ViewBindings.findChildViewById(rootView, id);
      if (indicatorRedeemRecord == null) {
        break missingId;
      }

      id = R.id.indicatorStarRecord;
      View indicatorStarRecord = ViewBindings.findChildViewById(rootView, id);
      if (indicatorStarRecord == null) {
        break missingId;
      }

      id = R.id.rvStarRecord;
      RecyclerView rvStarRecord = ViewBindings.findChildViewById(rootView, id);
      if (rvStarRecord == null) {
        break missingId;
      }

      id = R.id.tabRedeemRecord;
      TextView tabRedeemRecord = ViewBindings.findChildViewById(rootView, id);
      if (tabRedeemRecord == null) {
        break missingId;
      }

      id = R.id.tabStarRecord;
      TextView tabStarRecord = ViewBindings.findChildViewById(rootView, id);
      if (tabStarRecord == null) {
        break missingId;
      }

      id = R.id.tvStarCount;
      TextView tvStarCount = ViewBindings.findChildViewById(rootView, id);
      if (tvStarCount == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout, even though every lookup above has
      // passed.
      return new ActivityStarRecordBinding((LinearLayout) rootView, btnBack, indicatorRedeemRecord,
          indicatorStarRecord, rvStarRecord, tabRedeemRecord, tabStarRecord, tvStarCount);
    }
    // If the layout had no tvStarCount, the six earlier lookups pass, id is R.id.tvStarCount at
    // the break, and its name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

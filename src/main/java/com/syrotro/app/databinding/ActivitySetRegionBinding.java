/*
 * Binds the set-region layout: a back button, a confirm text, a country list and the
 * current-region text, each exposed as a typed final field. inflate creates the view tree from
 * R.layout.activity_set_region and hands it to bind. bind checks the four ids in order and builds
 * the instance only if all are present; otherwise it throws with the name of the first missing id.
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

public final class ActivitySetRegionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final RecyclerView rvCountries;

  @NonNull
  public final TextView tvCurrentRegionValue;

  private ActivitySetRegionBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnConfirm, @NonNull RecyclerView rvCountries,
      @NonNull TextView tvCurrentRegionValue) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
    this.rvCountries = rvCountries;
    this.tvCurrentRegionValue = tvCurrentRegionValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetRegionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetRegionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. When attachToParent is true, the root is added by
    // hand, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_set_region, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetRegionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.rvCountries;
      // The lookup's type is inferred from the variable. If a view with this id is not a
      // RecyclerView, the assignment throws ClassCastException rather than yielding null.
      RecyclerView rvCountries = ViewBindings.findChildViewById(rootView, id);
      if (rvCountries == null) {
        break missingId;
      }

      id = R.id.tvCurrentRegionValue;
      TextView tvCurrentRegionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentRegionValue == null) {
        break missingId;
      }

      // Requires rootView to be a LinearLayout. The binding's getRoot later returns that same
      // object.
      return new ActivitySetRegionBinding((LinearLayout) rootView, btnBack, btnConfirm, rvCountries,
          tvCurrentRegionValue);
    }
    // Reached only by a break, when id holds the first of btnBack, btnConfirm, rvCountries and
    // tvCurrentRegionValue that was not found. Its resource name fills the NullPointerException
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

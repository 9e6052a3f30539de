/*
 * Binds the activity_my_planet_join layout: two text buttons, a code entry field and a nested
 * toolbar binding, all reached from a LinearLayout root. The inflate overloads create the tree and
 * pass its root to bind, which checks the four children in a fixed order and throws on the first
 * one that is absent.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityMyPlanetJoinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnJoinWithCode;

  @NonNull
  public final TextView btnStartJourney;

  @NonNull
  public final EditText etPlanetCode;

  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  private ActivityMyPlanetJoinBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnJoinWithCode, @NonNull TextView btnStartJourney,
      @NonNull EditText etPlanetCode, @NonNull LayoutFriendSubpageToolbarBinding toolbar) {
    this.rootView = rootView;
    this.btnJoinWithCode = btnJoinWithCode;
    this.btnStartJourney = btnStartJourney;
    this.etPlanetCode = etPlanetCode;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyPlanetJoinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyPlanetJoinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflation so that bind receives the root, not the
    // parent; a true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_my_planet_join, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyPlanetJoinBinding bind(@NonNull View rootView) {
    int id;
    // The first failed lookup breaks out with id still set to that view's id; if btnJoinWithCode
    // is present but btnStartJourney is missing, etPlanetCode and toolbar are never searched.
    missingId: {
      id = R.id.btnJoinWithCode;
      TextView btnJoinWithCode = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinWithCode == null) {
        break missingId;
      }

      id = R.id.btnStartJourney;
      TextView btnStartJourney = ViewBindings.findChildViewById(rootView, id);
      if (btnStartJourney == null) {
        break missingId;
      }

      id = R.id.etPlanetCode;
      EditText etPlanetCode = ViewBindings.findChildViewById(rootView, id);
      if (etPlanetCode == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar view becomes its own binding only after it has passed the null check.
      LayoutFriendSubpageToolbarBinding binding_toolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      // The cast requires the bound root to be a LinearLayout; any other root throws
      // ClassCastException here.
      return new ActivityMyPlanetJoinBinding((LinearLayout) rootView, btnJoinWithCode,
          btnStartJourney, etPlanetCode, binding_toolbar);
    }
    // The message names the entry, e.g. "com.syrotro.app:id/etPlanetCode".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

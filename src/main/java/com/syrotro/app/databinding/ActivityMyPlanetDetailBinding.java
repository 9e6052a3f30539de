/*
 * Binds the views of the activity_my_planet_detail layout to typed fields: four text buttons, two
 * images, two rows, two switches, four text labels and a nested toolbar binding. Either inflate
 * overload builds the view tree with LayoutInflater and hands its root to bind. bind looks up each
 * required child by id in a fixed order and stops at the first one it cannot find. A binding
 * object exists only when every lookup succeeded, so each view field is non-null and refers to a
 * view inside the tree returned by getRoot.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityMyPlanetDetailBinding implements ViewBinding {
  /**
   * Kept private and typed as LinearLayout because bind casts the view it was given to that class;
   * getRoot is the only way to reach it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnGoMigrate;

  @NonNull
  public final TextView btnLeavePlanet;

  @NonNull
  public final TextView btnViewCardRules;

  @NonNull
  public final TextView btnViewEncyclopedia;

  @NonNull
  public final ImageView ivPersonalityImg;

  @NonNull
  public final ImageView ivPlanetImg;

  @NonNull
  public final LinearLayout rowPersonality;

  @NonNull
  public final LinearLayout rowPlanet;

  @NonNull
  public final SwitchCompat switchHideSamePlanet;

  @NonNull
  public final SwitchCompat switchShowType;

  /**
   * Holds the toolbar's own binding rather than its View, so callers reach the toolbar through
   * that binding's members.
   */
  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  @NonNull
  public final TextView tvPersonalityName;

  @NonNull
  public final TextView tvPlanetChangeCard;

  @NonNull
  public final TextView tvPlanetTitle;

  @NonNull
  public final TextView tvResidenceDuration;

  /**
   * Private because bind is its only caller, and bind passes only views it has already checked for
   * null.
   */
  private ActivityMyPlanetDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnGoMigrate, @NonNull TextView btnLeavePlanet,
      @NonNull TextView btnViewCardRules, @NonNull TextView btnViewEncyclopedia,
      @NonNull ImageView ivPersonalityImg, @NonNull ImageView ivPlanetImg,
      @NonNull LinearLayout rowPersonality, @NonNull LinearLayout rowPlanet,
      @NonNull SwitchCompat switchHideSamePlanet, @NonNull SwitchCompat switchShowType,
      @NonNull LayoutFriendSubpageToolbarBinding toolbar, @NonNull TextView tvPersonalityName,
      @NonNull TextView tvPlanetChangeCard, @NonNull TextView tvPlanetTitle,
      @NonNull TextView tvResidenceDuration) {
    this.rootView = rootView;
    this.btnGoMigrate = btnGoMigrate;
    this.btnLeavePlanet = btnLeavePlanet;
    this.btnViewCardRules = btnViewCardRules;
    this.btnViewEncyclopedia = btnViewEncyclopedia;
    this.ivPersonalityImg = ivPersonalityImg;
    this.ivPlanetImg = ivPlanetImg;
    this.rowPersonality = rowPersonality;
    this.rowPlanet = rowPlanet;
    this.switchHideSamePlanet = switchHideSamePlanet;
    this.switchShowType = switchShowType;
    this.toolbar = toolbar;
    this.tvPersonalityName = tvPersonalityName;
    this.tvPlanetChangeCard = tvPlanetChangeCard;
    this.tvPlanetTitle = tvPlanetTitle;
    this.tvResidenceDuration = tvResidenceDuration;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach; with a null parent, LayoutInflater drops the layout
   * params declared on the root element of the XML.
   */
  @NonNull
  public static ActivityMyPlanetDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyPlanetDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params; attaching is done separately
    // below so that bind always receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_my_planet_detail, parent, false);
    // Passing true with a null parent fails at addView with a NullPointerException, so callers
    // that attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyPlanetDetailBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the failure path after it can still read which id was
    // being looked up last.
    int id;
    // Each lookup below sets id before searching, and a null result breaks out of the block with
    // id left at the first absent view. For example, if btnGoMigrate and btnLeavePlanet are found
    // but btnViewCardRules is not, the break happens with id equal to R.id.btnViewCardRules, and
    // the later views are never searched.
    missingId: {
      id = R.id.btnGoMigrate;
      TextView btnGoMigrate = ViewBindings.findChildViewById(rootView, id);
      if (btnGoMigrate == null) {
        break missingId;
      }

      id = R.id.btnLeavePlanet;
      TextView btnLeavePlanet = ViewBindings.findChildViewById(rootView, id);
      if (btnLeavePlanet == null) {
        break missingId;
      }

      id = R.id.btnViewCardRules;
      TextView btnViewCardRules = ViewBindings.findChildViewById(rootView, id);
      if (btnViewCardRules == null) {
        break missingId;
      }

      id = R.id.btnViewEncyclopedia;
      TextView btnViewEncyclopedia = ViewBindings.findChildViewById(rootView, id);
      if (btnViewEncyclopedia == null) {
        break missingId;
      }

      id = R.id.ivPersonalityImg;
      ImageView ivPersonalityImg = ViewBindings.findChildViewById(rootView, id);
      if (ivPersonalityImg == null) {
        break missingId;
      }

      id = R.id.ivPlanetImg;
      ImageView ivPlanetImg = ViewBindings.findChildViewById(rootView, id);
      if (ivPlanetImg == null) {
        break missingId;
      }

      id = R.id.rowPersonality;
      LinearLayout rowPersonality = ViewBindings.findChildViewById(rootView, id);
      if (rowPersonality == null) {
        break missingId;
      }

      id = R.id.rowPlanet;
      LinearLayout rowPlanet = ViewBindings.findChildViewById(rootView, id);
      if (rowPlanet == null) {
        break missingId;
      }

      id = R.id.switchHideSamePlanet;
      SwitchCompat switchHideSamePlanet = ViewBindings.findChildViewById(rootView, id);
      if (switchHideSamePlanet == null) {
        break missingId;
      }

      id = R.id.switchShowType;
      SwitchCompat switchShowType = ViewBindings.findChildViewById(rootView, id);
      if (switchShowType == null) {
        break missingId;
      }

      // Fetched as a plain View because it is wrapped in its own binding on the next step rather
      // than stored directly.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Wrapping happens only after the null check, so the toolbar binding is never built from an
      // absent view.
      LayoutFriendSubpageToolbarBinding binding_toolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      id = R.id.tvPersonalityName;
      TextView tvPersonalityName = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonalityName == null) {
        break missingId;
      }

      id = R.id.tvPlanetChangeCard;
      TextView tvPlanetChangeCard = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanetChangeCard == null) {
        break missingId;
      }

      id = R.id.tvPlanetTitle;
      TextView tvPlanetTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanetTitle == null) {
        break missingId;
      }

      id = R.id.tvResidenceDuration;
      TextView tvResidenceDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvResidenceDuration == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups found a view; the cast throws ClassCastException if
      // the root passed to bind is not a LinearLayout.
      return new ActivityMyPlanetDetailBinding((LinearLayout) rootView, btnGoMigrate,
          btnLeavePlanet, btnViewCardRules, btnViewEncyclopedia, ivPersonalityImg, ivPlanetImg,
          rowPersonality, rowPlanet, switchHideSamePlanet, switchShowType, binding_toolbar,
          tvPersonalityName, tvPlanetChangeCard, tvPlanetTitle, tvResidenceDuration);
    }
    // getResourceName gives package:type/entry, e.g. "Missing required view with ID:
    // com.syrotro.app:id/btnGoMigrate".
    String missingId = rootView.getResources().getResourceName(id);
    // No partly filled binding is ever returned: a layout lacking any required view fails the
    // whole bind with this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

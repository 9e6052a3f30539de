/*
 * Holds typed references to the views of one inflated screen: a back button, an image, five
 * section containers and seven text views. Instances come only from bind, called either directly
 * on an existing view tree or by inflate after it has built the tree and optionally attached it to
 * a parent. bind looks up every required child in a fixed order and either returns a fully
 * populated binding or throws, so an existing binding never has a null field.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityPersonalityIntroBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it receives to this type only after every child was
   * found, so a root of another type fails with ClassCastException rather than with the
   * missing-view error.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Public fields are final and set once by the private constructor, which bind calls only after
   * each lookup returned a non-null view, so callers need no null checks.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageView ivPersonality;

  @NonNull
  public final LinearLayout sectionCore;

  @NonNull
  public final LinearLayout sectionGrowth;

  @NonNull
  public final LinearLayout sectionHighlights;

  @NonNull
  public final LinearLayout sectionLogic;

  @NonNull
  public final LinearLayout sectionTip;

  @NonNull
  public final TextView tvCodeTitle;

  @NonNull
  public final TextView tvCore;

  @NonNull
  public final TextView tvGrowth;

  @NonNull
  public final TextView tvHighlights;

  @NonNull
  public final TextView tvLogic;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTip;

  private ActivityPersonalityIntroBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ImageView ivPersonality,
      @NonNull LinearLayout sectionCore, @NonNull LinearLayout sectionGrowth,
      @NonNull LinearLayout sectionHighlights, @NonNull LinearLayout sectionLogic,
      @NonNull LinearLayout sectionTip, @NonNull TextView tvCodeTitle, @NonNull TextView tvCore,
      @NonNull TextView tvGrowth, @NonNull TextView tvHighlights, @NonNull TextView tvLogic,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.ivPersonality = ivPersonality;
    this.sectionCore = sectionCore;
    this.sectionGrowth = sectionGrowth;
    this.sectionHighlights = sectionHighlights;
    this.sectionLogic = sectionLogic;
    this.sectionTip = sectionTip;
    this.tvCodeTitle = tvCodeTitle;
    this.tvCore = tvCore;
    this.tvGrowth = tvGrowth;
    this.tvHighlights = tvHighlights;
    this.tvLogic = tvLogic;
    this.tvSubtitle = tvSubtitle;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPersonalityIntroBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the inflated root gets no layout parameters from a
    // parent and the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonalityIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater derive the root's layout
    // parameters from parent, yet leaves the adding to the explicit step below.
    View root = inflater.inflate(R.layout.activity_personality_intro, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null. The root is added before bind runs, so
      // a missing child throws after the root already sits in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonalityIntroBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; its id is then reported.
    int id;
    // Lookups stop at the first null, so when several views are absent only the earliest in this
    // order is reported.
    missingId: {
      // id is assigned before each lookup so that after a break it still names the view whose
      // lookup failed.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.ivPersonality;
      ImageView ivPersonality = ViewBindings.findChildViewById(rootView, id);
      if (ivPersonality == null) {
        break missingId;
      }

      id = R.id.sectionCore;
      LinearLayout sectionCore = ViewBindings.findChildViewById(rootView, id);
      if (sectionCore == null) {
        break missingId;
      }

      id = R.id.sectionGrowth;
      LinearLayout sectionGrowth = ViewBindings.findChildViewById(rootView, id);
      if (sectionGrowth == null) {
        break missingId;
      }

      id = R.id.sectionHighlights;
      LinearLayout sectionHighlights = ViewBindings.findChildViewById(rootView, id);
      if (sectionHighlights == null) {
        break missingId;
      }

      id = R.id.sectionLogic;
      LinearLayout sectionLogic = ViewBindings.findChildViewById(rootView, id);
      if (sectionLogic == null) {
        break missingId;
      }

      id = R.id.sectionTip;
      LinearLayout sectionTip = ViewBindings.findChildViewById(rootView, id);
      if (sectionTip == null) {
        break missingId;
      }

      id = R.id.tvCodeTitle;
      TextView tvCodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeTitle == null) {
        break missingId;
      }

      id = R.id.tvCore;
      TextView tvCore = ViewBindings.findChildViewById(rootView, id);
      if (tvCore == null) {
        break missingId;
      }

      id = R.id.tvGrowth;
      TextView tvGrowth = ViewBindings.findChildViewById(rootView, id);
      if (tvGrowth == null) {
        break missingId;
      }

      id = R.id.tvHighlights;
      TextView tvHighlights = ViewBindings.findChildViewById(rootView, id);
      if (tvHighlights == null) {
        break missingId;
      }

      id = R.id.tvLogic;
      TextView tvLogic = ViewBindings.findChildViewById(rootView, id);
      if (tvLogic == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // findChildViewById searches only below rootView, so all fourteen views must be found among
      // its descendants for control to get here.
      return new ActivityPersonalityIntroBinding((FrameLayout) rootView, btnBack, ivPersonality,
          sectionCore, sectionGrowth, sectionHighlights, sectionLogic, sectionTip, tvCodeTitle,
          tvCore, tvGrowth, tvHighlights, tvLogic, tvSubtitle, tvTip);
    }
    // getResourceName turns the numeric id into its package:type/entry name; with only tvCore
    // absent, the message ends in ":id/tvCore".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

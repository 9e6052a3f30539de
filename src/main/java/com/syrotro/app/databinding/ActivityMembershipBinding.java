/*
 * Connects the membership screen's layout, a ScrollView root holding thirty-one required child
 * views (mostly TextViews and LinearLayouts, plus an ImageButton, an ImageView and two plain
 * Views), to typed final fields. Both inflate overloads inflate R.layout.activity_membership, add
 * it to a parent when asked, and pass the root to bind. bind resolves every child ID in a fixed
 * order and reaches the private constructor only when all are found. The first absent ID ends the
 * search and is reported by its resource name in a NullPointerException. An instance keeps no
 * state beyond these view references.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * References are fixed at construction, so a new view tree needs a new instance from bind or
 * inflate rather than reuse of this one.
 */
public final class ActivityMembershipBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot; its ScrollView type depends on the cast in bind,
   * so any view passed to bind must be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnRedeem;

  @NonNull
  public final LinearLayout cardMonth;

  @NonNull
  public final LinearLayout cardMonthly;

  @NonNull
  public final LinearLayout cardQuarter;

  /**
   * Required like every other field here: if the layout lacks this ID, bind throws even when all
   * the other views are present.
   */
  @NonNull
  public final LinearLayout cardTempPreSigningTest;

  @NonNull
  public final LinearLayout cardYear;

  /**
   * Declared as plain View, so the lookup accepts any view class at this ID, and only View methods
   * are available without a cast.
   */
  @NonNull
  public final View indicatorNormal;

  @NonNull
  public final View indicatorSuper;

  @NonNull
  public final ImageView ivAvatar;

  /**
   * Found by ID like the rest; the views inside it are reached through their own fields, because
   * bind searches the whole tree under the root and not just this container.
   */
  @NonNull
  public final LinearLayout layoutMembershipPurchase;

  @NonNull
  public final TextView tabNormalMember;

  @NonNull
  public final TextView tabSuperMember;

  @NonNull
  public final TextView tvAutoRenewGuide;

  @NonNull
  public final TextView tvBenefit1;

  @NonNull
  public final TextView tvBenefit2;

  @NonNull
  public final TextView tvBenefitsTitle;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvMembershipExpire;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPriceMonth;

  @NonNull
  public final TextView tvPriceMonthly;

  @NonNull
  public final TextView tvPriceQuarter;

  @NonNull
  public final TextView tvPriceSuffixMonth;

  @NonNull
  public final TextView tvPriceSuffixMonthly;

  @NonNull
  public final TextView tvPriceSuffixQuarter;

  @NonNull
  public final TextView tvPriceSuffixYear;

  @NonNull
  public final TextView tvPriceYear;

  @NonNull
  public final TextView tvStarCount;

  @NonNull
  public final TextView tvStarRules;

  @NonNull
  public final TextView tvVipBadge;

  private ActivityMembershipBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnRedeem, @NonNull LinearLayout cardMonth,
      @NonNull LinearLayout cardMonthly, @NonNull LinearLayout cardQuarter,
      @NonNull LinearLayout cardTempPreSigningTest, @NonNull LinearLayout cardYear,
      @NonNull View indicatorNormal, @NonNull View indicatorSuper, @NonNull ImageView ivAvatar,
      @NonNull LinearLayout layoutMembershipPurchase, @NonNull TextView tabNormalMember,
      @NonNull TextView tabSuperMember, @NonNull TextView tvAutoRenewGuide,
      @NonNull TextView tvBenefit1, @NonNull TextView tvBenefit2,
      @NonNull TextView tvBenefitsTitle, @NonNull TextView tvDuration,
      @NonNull TextView tvMembershipExpire, @NonNull TextView tvNickname,
      @NonNull TextView tvPriceMonth, @NonNull TextView tvPriceMonthly,
      @NonNull TextView tvPriceQuarter, @NonNull TextView tvPriceSuffixMonth,
      @NonNull TextView tvPriceSuffixMonthly, @NonNull TextView tvPriceSuffixQuarter,
      @NonNull TextView tvPriceSuffixYear, @NonNull TextView tvPriceYear,
      @NonNull TextView tvStarCount, @NonNull TextView tvStarRules, @NonNull TextView tvVipBadge) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRedeem = btnRedeem;
    this.cardMonth = cardMonth;
    this.cardMonthly = cardMonthly;
    this.cardQuarter = cardQuarter;
    this.cardTempPreSigningTest = cardTempPreSigningTest;
    this.cardYear = cardYear;
    this.indicatorNormal = indicatorNormal;
    this.indicatorSuper = indicatorSuper;
    this.ivAvatar = ivAvatar;
    this.layoutMembershipPurchase = layoutMembershipPurchase;
    this.tabNormalMember = tabNormalMember;
    this.tabSuperMember = tabSuperMember;
    this.tvAutoRenewGuide = tvAutoRenewGuide;
    this.tvBenefit1 = tvBenefit1;
    this.tvBenefit2 = tvBenefit2;
    this.tvBenefitsTitle = tvBenefitsTitle;
    this.tvDuration = tvDuration;
    this.tvMembershipExpire = tvMembershipExpire;
    this.tvNickname = tvNickname;
    this.tvPriceMonth = tvPriceMonth;
    this.tvPriceMonthly = tvPriceMonthly;
    this.tvPriceQuarter = tvPriceQuarter;
    this.tvPriceSuffixMonth = tvPriceSuffixMonth;
    this.tvPriceSuffixMonthly = tvPriceSuffixMonthly;
    this.tvPriceSuffixQuarter = tvPriceSuffixQuarter;
    this.tvPriceSuffixYear = tvPriceSuffixYear;
    this.tvPriceYear = tvPriceYear;
    this.tvStarCount = tvStarCount;
    this.tvStarRules = tvStarRules;
    this.tvVipBadge = tvVipBadge;
  }

  /**
   * Returns the same view that was passed to bind, not a copy or a new lookup.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root stays detached and the caller must add it to a window or
   * container itself.
   */
  @NonNull
  public static ActivityMembershipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the true branch calls addView on
   * it directly.
   */
  @NonNull
  public static ActivityMembershipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; a non-null parent still lets the inflater
    // build layout parameters for the root, and attachment is left to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_membership, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs on the root whether or not it was attached, so both overloads share one lookup
    // path.
    return bind(root);
  }

  @NonNull
  public static ActivityMembershipBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it still names the view that was
    // not found.
    int id;
    // A break out of this labeled block skips the return and falls through to the exception below;
    // reaching the end of the block normally is impossible because it ends in a return.
    missingId: {
      id = R.id.btnBack;
      // The result type is taken from the assignment, so a view of another class carrying this ID
      // fails with ClassCastException rather than giving null.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // Lookups run in field order and stop at the first miss: if both btnRedeem and tvVipBadge
      // were absent, only btnRedeem would be reported.
      id = R.id.btnRedeem;
      TextView btnRedeem = ViewBindings.findChildViewById(rootView, id);
      if (btnRedeem == null) {
        break missingId;
      }

      id = R.id.cardMonth;
      LinearLayout cardMonth = ViewBindings.findChildViewById(rootView, id);
      if (cardMonth == null) {
        break missingId;
      }

      id = R.id.cardMonthly;
      LinearLayout cardMonthly = ViewBindings.findChildViewById(rootView, id);
      if (cardMonthly == null) {
        break missingId;
      }

      id = R.id.cardQuarter;
      LinearLayout cardQuarter = ViewBindings.findChildViewById(rootView, id);
      if (cardQuarter == null) {
        break missingId;
      }

      id = R.id.cardTempPreSigningTest;
      LinearLayout cardTempPreSigningTest = ViewBindings.findChildViewById(rootView, id);
      if (cardTempPreSigningTest == null) {
        break missingId;
      }

      id = R.id.cardYear;
      LinearLayout cardYear = ViewBindings.findChildViewById(rootView, id);
      if (cardYear == null) {
        break missingId;
      }

      id = R.id.indicatorNormal;
      // As a plain View this lookup can fail only by absence, never by a class mismatch.
      View indicatorNormal = ViewBindings.findChildViewById(rootView, id);
      if (indicatorNormal == null) {
        break missingId;
      }

      id = R.id.indicatorSuper;
      View indicatorSuper = ViewBindings.findChildViewById(rootView, id);
      if (indicatorSuper == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.layoutMembershipPurchase;
      LinearLayout layoutMembershipPurchase = ViewBindings.findChildViewById(rootView, id);
      if (layoutMembershipPurchase == null) {
        break missingId;
      }

      id = R.id.tabNormalMember;
      TextView tabNormalMember = ViewBindings.findChildViewById(rootView, id);
      if (tabNormalMember == null) {
        break missingId;
      }

      id = R.id.tabSuperMember;
      TextView tabSuperMember = ViewBindings.findChildViewById(rootView, id);
      if (tabSuperMember == null) {
        break missingId;
      }

      id = R.id.tvAutoRenewGuide;
      TextView tvAutoRenewGuide = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoRenewGuide == null) {
        break missingId;
      }

      id = R.id.tvBenefit1;
      TextView tvBenefit1 = ViewBindings.findChildViewById(rootView, id);
      if (tvBenefit1 == null) {
        break missingId;
      }

      id = R.id.tvBenefit2;
      TextView tvBenefit2 = ViewBindings.findChildViewById(rootView, id);
      if (tvBenefit2 == null) {
        break missingId;
      }

      id = R.id.tvBenefitsTitle;
      TextView tvBenefitsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBenefitsTitle == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvMembershipExpire;
      TextView tvMembershipExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvMembershipExpire == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvPriceMonth;
      TextView tvPriceMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceMonth == null) {
        break missingId;
      }

      id = R.id.tvPriceMonthly;
      TextView tvPriceMonthly = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceMonthly == null) {
        break missingId;
      }

      id = R.id.tvPriceQuarter;
      TextView tvPriceQuarter = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceQuarter == null) {
        break missingId;
      }

      id = R.id.tvPriceSuffixMonth;
      TextView tvPriceSuffixMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceSuffixMonth == null) {
        break missingId;
      }

      id = R.id.tvPriceSuffixMonthly;
      TextView tvPriceSuffixMonthly = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceSuffixMonthly == null) {
        break missingId;
      }

      id = R.id.tvPriceSuffixQuarter;
      TextView tvPriceSuffixQuarter = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceSuffixQuarter == null) {
        break missingId;
      }

      id = R.id.tvPriceSuffixYear;
      TextView tvPriceSuffixYear = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceSuffixYear == null) {
        break missingId;
      }

      id = R.id.tvPriceYear;
      TextView tvPriceYear = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceYear == null) {
        break missingId;
      }

      id = R.id.tvStarCount;
      TextView tvStarCount = ViewBindings.findChildViewById(rootView, id);
      if (tvStarCount == null) {
        break missingId;
      }

      id = R.id.tvStarRules;
      TextView tvStarRules = ViewBindings.findChildViewById(rootView, id);
      if (tvStarRules == null) {
        break missingId;
      }

      id = R.id.tvVipBadge;
      TextView tvVipBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvVipBadge == null) {
        break missingId;
      }

      // Reached only when all thirty-one lookups succeeded; the cast throws ClassCastException if
      // the root is not a ScrollView, even though every child was found.
      return new ActivityMembershipBinding((ScrollView) rootView, btnBack, btnRedeem, cardMonth,
          cardMonthly, cardQuarter, cardTempPreSigningTest, cardYear, indicatorNormal, indicatorSuper,
          ivAvatar, layoutMembershipPurchase, tabNormalMember, tabSuperMember, tvAutoRenewGuide,
          tvBenefit1, tvBenefit2, tvBenefitsTitle, tvDuration, tvMembershipExpire, tvNickname,
          tvPriceMonth, tvPriceMonthly, tvPriceQuarter, tvPriceSuffixMonth, tvPriceSuffixMonthly,
          tvPriceSuffixQuarter, tvPriceSuffixYear, tvPriceYear, tvStarCount, tvStarRules, tvVipBadge);
    }
    // getResourceName gives the full form package:type/entry, so a missing btnBack would read like
    // "com.syrotro.app:id/btnBack"; an ID with no resource entry makes this call throw
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown so that callers see a missing required view as a failure at
    // binding time, not as a null field later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives the item_activity layout typed, final references to its root LinearLayout and eighteen
 * child views. inflate builds the tree from R.layout.item_activity, optionally adds it to a
 * parent, and passes the root to bind. bind can also be called on a tree that already exists, as
 * long as every id below sits under the view it is given. It checks each id in turn and returns a
 * binding only when all eighteen are found; otherwise it throws, naming the first one missing.
 * Field types follow the classes the lookups cast to, not the field names, so btnSignUp is a
 * TextView and btnComment is an ImageView.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;
import com.syrotro.app.ui.widget.DynamicImageGridView;

/**
 * Binding for item_activity, used as a list row and as the include in
 * activity_activity_detail.
 */
public final class ItemActivityBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind fills it by casting its argument, so the layout's top-level element
   * must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed ImageView, so the view under this id in the layout must be an ImageView or a subclass,
   * or the cast in bind fails.
   */
  @NonNull
  public final ImageView btnComment;

  /**
   * Declared TextView despite its name. A Button under this id would also pass the lookup, because
   * Button extends TextView.
   */
  @NonNull
  public final TextView btnSignUp;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivOfficialBadge;

  @NonNull
  public final LinearLayout layoutComments;

  /**
   * bind casts to this app class, so the layout must use DynamicImageGridView or a subclass under
   * rvImages.
   */
  @NonNull
  public final DynamicImageGridView rvImages;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvCost;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvDestination;

  @NonNull
  public final TextView tvEndTime;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPostTime;

  @NonNull
  public final TextView tvRegistered;

  @NonNull
  public final TextView tvStartTime;

  @NonNull
  public final TextView tvTitle;

  /**
   * Eighteen child views plus the root, passed by bind in field order. Eleven of the arguments are
   * TextViews, so swapping two neighbours in the call still compiles but binds the wrong views.
   */
  private ItemActivityBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnComment,
      @NonNull TextView btnSignUp, @NonNull FrameLayout flAvatar, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivOfficialBadge, @NonNull LinearLayout layoutComments,
      @NonNull DynamicImageGridView rvImages, @NonNull TextView tvCommentCount,
      @NonNull TextView tvContent, @NonNull TextView tvCost, @NonNull TextView tvCount,
      @NonNull TextView tvDestination, @NonNull TextView tvEndTime, @NonNull TextView tvNickname,
      @NonNull TextView tvPostTime, @NonNull TextView tvRegistered, @NonNull TextView tvStartTime,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnComment = btnComment;
    this.btnSignUp = btnSignUp;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
    this.ivOfficialBadge = ivOfficialBadge;
    this.layoutComments = layoutComments;
    this.rvImages = rvImages;
    this.tvCommentCount = tvCommentCount;
    this.tvContent = tvContent;
    this.tvCost = tvCost;
    this.tvCount = tvCount;
    this.tvDestination = tvDestination;
    this.tvEndTime = tvEndTime;
    this.tvNickname = tvNickname;
    this.tvPostTime = tvPostTime;
    this.tvRegistered = tvRegistered;
    this.tvStartTime = tvStartTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Always the LinearLayout that bind was given.
    return rootView;
  }

  @NonNull
  public static ItemActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root is not attached to anything. A caller that needs it in a container adds
    // getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so the inflater only uses the parent for layout params.
    View root = inflater.inflate(R.layout.item_activity, parent, false);
    // Passing true needs a non-null parent, or addView throws.
    if (attachToParent) {
      // Attached before bind runs, so if a lookup then fails, this row stays inside parent while
      // the exception propagates.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Checks run in alphabetical field order. The first missing id stops the scan, and the ids
    // after it are never looked up.
    missingId: {
      id = R.id.btnComment;
      ImageView btnComment = ViewBindings.findChildViewById(rootView, id);
      if (btnComment == null) {
        break missingId;
      }

      id = R.id.btnSignUp;
      TextView btnSignUp = ViewBindings.findChildViewById(rootView, id);
      if (btnSignUp == null) {
        break missingId;
      }

      id = R.id.flAvatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivOfficialBadge;
      ImageView ivOfficialBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivOfficialBadge == null) {
        break missingId;
      }

      id = R.id.layoutComments;
      LinearLayout layoutComments = ViewBindings.findChildViewById(rootView, id);
      if (layoutComments == null) {
        break missingId;
      }

      id = R.id.rvImages;
      // Cast on assignment to the custom grid class. Another class under rvImages throws
      // ClassCastException instead of returning null.
      DynamicImageGridView rvImages = ViewBindings.findChildViewById(rootView, id);
      if (rvImages == null) {
        break missingId;
      }

      id = R.id.tvCommentCount;
      TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentCount == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvCost;
      TextView tvCost = ViewBindings.findChildViewById(rootView, id);
      if (tvCost == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvDestination;
      TextView tvDestination = ViewBindings.findChildViewById(rootView, id);
      if (tvDestination == null) {
        break missingId;
      }

      id = R.id.tvEndTime;
      TextView tvEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEndTime == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvPostTime;
      TextView tvPostTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPostTime == null) {
        break missingId;
      }

      id = R.id.tvRegistered;
      TextView tvRegistered = ViewBindings.findChildViewById(rootView, id);
      if (tvRegistered == null) {
        break missingId;
      }

      id = R.id.tvStartTime;
      TextView tvStartTime = ViewBindings.findChildViewById(rootView, id);
      if (tvStartTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemActivityBinding((LinearLayout) rootView, btnComment, btnSignUp, flAvatar,
          ivAvatar, ivOfficialBadge, layoutComments, rvImages, tvCommentCount, tvContent, tvCost,
          tvCount, tvDestination, tvEndTime, tvNickname, tvPostTime, tvRegistered, tvStartTime,
          tvTitle);
    }
    // Reached only through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: a layout lacking both tvCost and tvTitle reports only tvCost, because tvCost is
    // checked earlier. Once tvCost is added, the next bind reports tvTitle.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

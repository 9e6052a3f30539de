/*
 * Gives the item_dynamic layout typed, final references to its root LinearLayout and seventeen
 * child views, among them the containers for the likes row, the extra feed content and the
 * comments. inflate builds the tree from R.layout.item_dynamic, optionally adds it to a parent,
 * and passes the root to bind. bind finds each child by id and returns a binding only when all are
 * present; otherwise it throws, naming the first id it could not find. A binding never queries the
 * tree again, so views added to or removed from these containers later do not change which objects
 * the fields point to.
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
 * Binding for item_dynamic, one post in the home feed. layoutComments receives the comment
 * rows through addView.
 */
public final class ItemDynamicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so a view of any class under this id passes the lookup. Only View
   * methods are available on it without a further cast.
   */
  @NonNull
  public final View dividerLikesComments;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivComment;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final ImageView ivOfficialBadge;

  /**
   * Only the container is a field. The rows placed inside it are not tracked by the binding, and
   * bind neither checks nor clears them.
   */
  @NonNull
  public final LinearLayout layoutComments;

  @NonNull
  public final LinearLayout layoutFeedExtra;

  @NonNull
  public final LinearLayout layoutLikesRow;

  @NonNull
  public final DynamicImageGridView rvImages;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvLikers;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPostTime;

  @NonNull
  public final TextView tvTimeAgo;

  /**
   * Arguments come in field order. Several neighbours share a type (three LinearLayouts, four
   * ImageViews, seven TextViews), so a swap in the call compiles and binds the wrong view.
   */
  private ItemDynamicBinding(@NonNull LinearLayout rootView, @NonNull View dividerLikesComments,
      @NonNull FrameLayout flAvatar, @NonNull ImageView ivAvatar, @NonNull ImageView ivComment,
      @NonNull ImageView ivLike, @NonNull ImageView ivOfficialBadge,
      @NonNull LinearLayout layoutComments, @NonNull LinearLayout layoutFeedExtra,
      @NonNull LinearLayout layoutLikesRow, @NonNull DynamicImageGridView rvImages,
      @NonNull TextView tvCommentCount, @NonNull TextView tvContent, @NonNull TextView tvLikeCount,
      @NonNull TextView tvLikers, @NonNull TextView tvNickname, @NonNull TextView tvPostTime,
      @NonNull TextView tvTimeAgo) {
    this.rootView = rootView;
    this.dividerLikesComments = dividerLikesComments;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
    this.ivComment = ivComment;
    this.ivLike = ivLike;
    this.ivOfficialBadge = ivOfficialBadge;
    this.layoutComments = layoutComments;
    this.layoutFeedExtra = layoutFeedExtra;
    this.layoutLikesRow = layoutLikesRow;
    this.rvImages = rvImages;
    this.tvCommentCount = tvCommentCount;
    this.tvContent = tvContent;
    this.tvLikeCount = tvLikeCount;
    this.tvLikers = tvLikers;
    this.tvNickname = tvNickname;
    this.tvPostTime = tvPostTime;
    this.tvTimeAgo = tvTimeAgo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The same LinearLayout that bind cast from its argument.
    return rootView;
  }

  @NonNull
  public static ItemDynamicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDynamicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so the inflater only uses the parent for layout params.
    View root = inflater.inflate(R.layout.item_dynamic, parent, false);
    // Passing true needs a non-null parent, or addView throws.
    if (attachToParent) {
      // Added before bind, so if a view is missing, the inflated row is already in parent when the
      // exception is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDynamicBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups follow alphabetical field order, not the order of views in the layout, so the id
    // that gets reported is the alphabetically first one missing.
    missingId: {
      id = R.id.dividerLikesComments;
      // A null here means no view below rootView has this id. Because the target type is View, the
      // class of the found view is not checked.
      View dividerLikesComments = ViewBindings.findChildViewById(rootView, id);
      if (dividerLikesComments == null) {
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

      id = R.id.ivComment;
      ImageView ivComment = ViewBindings.findChildViewById(rootView, id);
      if (ivComment == null) {
        break missingId;
      }

      id = R.id.ivLike;
      ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
      if (ivLike == null) {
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

      id = R.id.layoutFeedExtra;
      LinearLayout layoutFeedExtra = ViewBindings.findChildViewById(rootView, id);
      if (layoutFeedExtra == null) {
        break missingId;
      }

      id = R.id.layoutLikesRow;
      LinearLayout layoutLikesRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutLikesRow == null) {
        break missingId;
      }

      id = R.id.rvImages;
      // The cast to the custom grid class happens in this assignment, so a different class under
      // rvImages fails with ClassCastException before the null check.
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

      id = R.id.tvLikeCount;
      TextView tvLikeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLikeCount == null) {
        break missingId;
      }

      id = R.id.tvLikers;
      // tvLikers comes after tvLikeCount, because 'C' sorts before 'r'. If only these two ids are
      // swapped in the layout, the lookups still succeed, but each field holds the other view.
      TextView tvLikers = ViewBindings.findChildViewById(rootView, id);
      if (tvLikers == null) {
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

      id = R.id.tvTimeAgo;
      TextView tvTimeAgo = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeAgo == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemDynamicBinding((LinearLayout) rootView, dividerLikesComments, flAvatar,
          ivAvatar, ivComment, ivLike, ivOfficialBadge, layoutComments, layoutFeedExtra,
          layoutLikesRow, rvImages, tvCommentCount, tvContent, tvLikeCount, tvLikers, tvNickname,
          tvPostTime, tvTimeAgo);
    }
    // Reached only through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if layoutLikesRow and tvLikers are both absent, id is R.id.layoutLikesRow when the
    // break runs. The message names layoutLikesRow, and tvLikers goes unreported until
    // layoutLikesRow is restored.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

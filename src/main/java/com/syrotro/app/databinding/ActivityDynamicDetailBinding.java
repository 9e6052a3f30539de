/*
 * View binding for the dynamic-detail layout. inflate builds the view tree, and bind then looks up
 * each of the 21 required child views by id. bind stops at the first missing view and throws with
 * its resource name. Only bind calls the private constructor, so every public field of an instance
 * holds a view, and getRoot hands back the LinearLayout root those views were found under.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.syrotro.app.ui.widget.DynamicImageGridView;

/**
 * Binding for activity_dynamic_detail. layoutComments is a LinearLayout that receives the
 * comment rows through addView.
 */
public final class ActivityDynamicDetailBinding implements ViewBinding {
  /**
   * The layout's top view; bind casts the inflated root to LinearLayout before it is stored here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final TextView btnSendComment;

  /**
   * A plain View, so any widget type with this id satisfies the lookup.
   */
  @NonNull
  public final View dividerLikesComments;

  @NonNull
  public final EditText etComment;

  /**
   * Container around the avatar; ivAvatar is found separately by its own id, not through this
   * field.
   */
  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final ImageView ivOfficialBadge;

  @NonNull
  public final LinearLayout layoutComments;

  @NonNull
  public final LinearLayout layoutLikers;

  /**
   * Custom image grid from the app's widget package; the view with this id must be that class or a
   * subclass of it.
   */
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
  public final TextView tvLocation;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPostTime;

  @NonNull
  public final TextView tvReplyHint;

  @NonNull
  public final TextView tvTitleNickname;

  /**
   * Private: instances come only from bind, after every argument has been found non-null.
   */
  private ActivityDynamicDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnMore, @NonNull TextView btnSendComment,
      @NonNull View dividerLikesComments, @NonNull EditText etComment,
      @NonNull FrameLayout flAvatar, @NonNull ImageView ivAvatar, @NonNull ImageView ivLike,
      @NonNull ImageView ivOfficialBadge, @NonNull LinearLayout layoutComments,
      @NonNull LinearLayout layoutLikers, @NonNull DynamicImageGridView rvImages,
      @NonNull TextView tvCommentCount, @NonNull TextView tvContent, @NonNull TextView tvLikeCount,
      @NonNull TextView tvLikers, @NonNull TextView tvLocation, @NonNull TextView tvNickname,
      @NonNull TextView tvPostTime, @NonNull TextView tvReplyHint,
      @NonNull TextView tvTitleNickname) {
    // Each argument is stored as given; the constructor itself checks nothing.
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMore = btnMore;
    this.btnSendComment = btnSendComment;
    this.dividerLikesComments = dividerLikesComments;
    this.etComment = etComment;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
    this.ivLike = ivLike;
    this.ivOfficialBadge = ivOfficialBadge;
    this.layoutComments = layoutComments;
    this.layoutLikers = layoutLikers;
    this.rvImages = rvImages;
    this.tvCommentCount = tvCommentCount;
    this.tvContent = tvContent;
    this.tvLikeCount = tvLikeCount;
    this.tvLikers = tvLikers;
    this.tvLocation = tvLocation;
    this.tvNickname = tvNickname;
    this.tvPostTime = tvPostTime;
    this.tvReplyHint = tvReplyHint;
    this.tvTitleNickname = tvTitleNickname;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Satisfies ViewBinding, with the narrower LinearLayout return type.
    return rootView;
  }

  @NonNull
  public static ActivityDynamicDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot resolve the root's layout_ attributes against a
    // container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDynamicDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so the inflater only uses the parent for layout params.
    View root = inflater.inflate(R.layout.activity_dynamic_detail, parent, false);
    // Passing true needs a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so the returned object refers to the same views whether or
    // not they were added.
    return bind(root);
  }

  /**
   * Works on any already-inflated tree with these ids and a LinearLayout root, not only one
   * produced by inflate above.
   */
  @NonNull
  public static ActivityDynamicDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Labelled block: any failed lookup breaks out of it, which skips the constructor call and
    // falls through to the throw.
    missingId: {
      // Lookups run in a fixed order; when several views are missing, only the first one in this
      // order is reported.
      id = R.id.btnBack;
      // findChildViewById searches the views under the root and takes its result type from the
      // variable. A view of another class with this id therefore fails at this assignment with
      // ClassCastException.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnSendComment;
      TextView btnSendComment = ViewBindings.findChildViewById(rootView, id);
      if (btnSendComment == null) {
        break missingId;
      }

      id = R.id.dividerLikesComments;
      View dividerLikesComments = ViewBindings.findChildViewById(rootView, id);
      if (dividerLikesComments == null) {
        break missingId;
      }

      id = R.id.etComment;
      EditText etComment = ViewBindings.findChildViewById(rootView, id);
      if (etComment == null) {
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

      // The id must belong to a LinearLayout, not to another ViewGroup type.
      id = R.id.layoutComments;
      LinearLayout layoutComments = ViewBindings.findChildViewById(rootView, id);
      if (layoutComments == null) {
        break missingId;
      }

      id = R.id.layoutLikers;
      LinearLayout layoutLikers = ViewBindings.findChildViewById(rootView, id);
      if (layoutLikers == null) {
        break missingId;
      }

      id = R.id.rvImages;
      // The same type check applies here: the id must belong to a DynamicImageGridView.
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
      TextView tvLikers = ViewBindings.findChildViewById(rootView, id);
      if (tvLikers == null) {
        break missingId;
      }

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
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

      id = R.id.tvReplyHint;
      TextView tvReplyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyHint == null) {
        break missingId;
      }

      // This is the last lookup, so getting past it means all 21 views were found.
      id = R.id.tvTitleNickname;
      TextView tvTitleNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleNickname == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityDynamicDetailBinding((LinearLayout) rootView, btnBack, btnMore,
          btnSendComment, dividerLikesComments, etComment, flAvatar, ivAvatar, ivLike,
          ivOfficialBadge, layoutComments, layoutLikers, rvImages, tvCommentCount, tvContent,
          tvLikeCount, tvLikers, tvLocation, tvNickname, tvPostTime, tvReplyHint, tvTitleNickname);
    }
    // Reached only through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full name from getResourceName in package:type/entry form; for a
    // missing tvLocation, for example, it ends with id/tvLocation.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

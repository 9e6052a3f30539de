/*
 * Holds direct references to the views of the fragment_message layout so callers do not have to
 * look up ids again and again. Either inflate method builds the view tree and hands its root to
 * bind. bind looks up twenty-five child ids in a fixed order and passes them, with the root, to
 * the private constructor. Each reference is set once and kept final, so a binding stays tied to
 * the one view tree it was built from. An instance exists only when every id was found, because
 * otherwise bind throws and never returns a partly filled binding.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class FragmentMessageBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, as the ViewBinding interface requires; typed
   * LinearLayout because bind casts the supplied root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeGroup;

  @NonNull
  public final TextView badgeLike;

  @NonNull
  public final TextView badgeMsg;

  @NonNull
  public final ImageView ivGroup;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final ImageView ivMsg;

  @NonNull
  public final FrameLayout messageContent;

  @NonNull
  public final LinearLayout messageTopTabs;

  @NonNull
  public final LinearLayout panelGroup;

  @NonNull
  public final LinearLayout panelLike;

  @NonNull
  public final LinearLayout panelMsg;

  @NonNull
  public final ImageView pillGroup;

  @NonNull
  public final ImageView pillLike;

  @NonNull
  public final ImageView pillMsg;

  @NonNull
  public final RecyclerView rvActivityUnread;

  @NonNull
  public final RecyclerView rvCircleRemind;

  @NonNull
  public final RecyclerView rvConversaList;

  @NonNull
  public final LinearLayout tabGroup;

  @NonNull
  public final LinearLayout tabLike;

  @NonNull
  public final LinearLayout tabMsg;

  @NonNull
  public final TextView tvActivityEmpty;

  @NonNull
  public final TextView tvConversaEmpty;

  @NonNull
  public final TextView tvGroup;

  @NonNull
  public final TextView tvLike;

  @NonNull
  public final TextView tvMsg;

  /**
   * Private, so bind is the only way to build an instance; every argument has already passed its
   * null check there, and this only stores them.
   */
  private FragmentMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeGroup,
      @NonNull TextView badgeLike, @NonNull TextView badgeMsg, @NonNull ImageView ivGroup,
      @NonNull ImageView ivLike, @NonNull ImageView ivMsg, @NonNull FrameLayout messageContent,
      @NonNull LinearLayout messageTopTabs, @NonNull LinearLayout panelGroup,
      @NonNull LinearLayout panelLike, @NonNull LinearLayout panelMsg, @NonNull ImageView pillGroup,
      @NonNull ImageView pillLike, @NonNull ImageView pillMsg,
      @NonNull RecyclerView rvActivityUnread, @NonNull RecyclerView rvCircleRemind,
      @NonNull RecyclerView rvConversaList, @NonNull LinearLayout tabGroup,
      @NonNull LinearLayout tabLike, @NonNull LinearLayout tabMsg,
      @NonNull TextView tvActivityEmpty, @NonNull TextView tvConversaEmpty,
      @NonNull TextView tvGroup, @NonNull TextView tvLike, @NonNull TextView tvMsg) {
    this.rootView = rootView;
    this.badgeGroup = badgeGroup;
    this.badgeLike = badgeLike;
    this.badgeMsg = badgeMsg;
    this.ivGroup = ivGroup;
    this.ivLike = ivLike;
    this.ivMsg = ivMsg;
    this.messageContent = messageContent;
    this.messageTopTabs = messageTopTabs;
    this.panelGroup = panelGroup;
    this.panelLike = panelLike;
    this.panelMsg = panelMsg;
    this.pillGroup = pillGroup;
    this.pillLike = pillLike;
    this.pillMsg = pillMsg;
    this.rvActivityUnread = rvActivityUnread;
    this.rvCircleRemind = rvCircleRemind;
    this.rvConversaList = rvConversaList;
    this.tabGroup = tabGroup;
    this.tabLike = tabLike;
    this.tabMsg = tabMsg;
    this.tvActivityEmpty = tvActivityEmpty;
    this.tvConversaEmpty = tvConversaEmpty;
    this.tvGroup = tvGroup;
    this.tvLike = tvLike;
    this.tvMsg = tvMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the very view bind received, so it is the same object whether the binding came from
    // inflate or from bind.
    return rootView;
  }

  @NonNull
  public static FragmentMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root gets no layout params from a parent; same as
    // calling the three-argument form with null and false.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static FragmentMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive the root's layout params from it. Passing false
    // keeps the return value the inflated root; with true, LayoutInflater returns the parent
    // instead, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.fragment_message, parent, false);
    if (attachToParent) {
      // Attaching is done here, after inflation, so that root still refers to the layout's own
      // root view.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere from fragment_message; rootView must be a
   * LinearLayout, or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static FragmentMessageBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming that view.
    int id;
    missingId: {
      // The lookups follow field order, so with several ids missing the exception names the first
      // one. If only tvLike and tvMsg are absent, id still holds R.id.tvLike at the break and the
      // message names tvLike.
      id = R.id.badgeGroup;
      // The lookup searches beneath rootView. Its generic return type assigns the result to the
      // declared type with an implicit cast, so a view of another class under this id throws
      // ClassCastException.
      TextView badgeGroup = ViewBindings.findChildViewById(rootView, id);
      if (badgeGroup == null) {
        break missingId;
      }

      id = R.id.badgeLike;
      TextView badgeLike = ViewBindings.findChildViewById(rootView, id);
      if (badgeLike == null) {
        break missingId;
      }

      id = R.id.badgeMsg;
      TextView badgeMsg = ViewBindings.findChildViewById(rootView, id);
      if (badgeMsg == null) {
        break missingId;
      }

      id = R.id.ivGroup;
      ImageView ivGroup = ViewBindings.findChildViewById(rootView, id);
      if (ivGroup == null) {
        break missingId;
      }

      id = R.id.ivLike;
      ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
      if (ivLike == null) {
        break missingId;
      }

      id = R.id.ivMsg;
      ImageView ivMsg = ViewBindings.findChildViewById(rootView, id);
      if (ivMsg == null) {
        break missingId;
      }

      id = R.id.messageContent;
      FrameLayout messageContent = ViewBindings.findChildViewById(rootView, id);
      if (messageContent == null) {
        break missingId;
      }

      id = R.id.messageTopTabs;
      LinearLayout messageTopTabs = ViewBindings.findChildViewById(rootView, id);
      if (messageTopTabs == null) {
        break missingId;
      }

      id = R.id.panelGroup;
      LinearLayout panelGroup = ViewBindings.findChildViewById(rootView, id);
      if (panelGroup == null) {
        break missingId;
      }

      id = R.id.panelLike;
      LinearLayout panelLike = ViewBindings.findChildViewById(rootView, id);
      if (panelLike == null) {
        break missingId;
      }

      id = R.id.panelMsg;
      LinearLayout panelMsg = ViewBindings.findChildViewById(rootView, id);
      if (panelMsg == null) {
        break missingId;
      }

      id = R.id.pillGroup;
      ImageView pillGroup = ViewBindings.findChildViewById(rootView, id);
      if (pillGroup == null) {
        break missingId;
      }

      id = R.id.pillLike;
      ImageView pillLike = ViewBindings.findChildViewById(rootView, id);
      if (pillLike == null) {
        break missingId;
      }

      id = R.id.pillMsg;
      ImageView pillMsg = ViewBindings.findChildViewById(rootView, id);
      if (pillMsg == null) {
        break missingId;
      }

      id = R.id.rvActivityUnread;
      RecyclerView rvActivityUnread = ViewBindings.findChildViewById(rootView, id);
      if (rvActivityUnread == null) {
        break missingId;
      }

      id = R.id.rvCircleRemind;
      RecyclerView rvCircleRemind = ViewBindings.findChildViewById(rootView, id);
      if (rvCircleRemind == null) {
        break missingId;
      }

      id = R.id.rvConversaList;
      RecyclerView rvConversaList = ViewBindings.findChildViewById(rootView, id);
      if (rvConversaList == null) {
        break missingId;
      }

      id = R.id.tabGroup;
      LinearLayout tabGroup = ViewBindings.findChildViewById(rootView, id);
      if (tabGroup == null) {
        break missingId;
      }

      id = R.id.tabLike;
      LinearLayout tabLike = ViewBindings.findChildViewById(rootView, id);
      if (tabLike == null) {
        break missingId;
      }

      id = R.id.tabMsg;
      LinearLayout tabMsg = ViewBindings.findChildViewById(rootView, id);
      if (tabMsg == null) {
        break missingId;
      }

      id = R.id.tvActivityEmpty;
      TextView tvActivityEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvActivityEmpty == null) {
        break missingId;
      }

      id = R.id.tvConversaEmpty;
      TextView tvConversaEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvConversaEmpty == null) {
        break missingId;
      }

      id = R.id.tvGroup;
      TextView tvGroup = ViewBindings.findChildViewById(rootView, id);
      if (tvGroup == null) {
        break missingId;
      }

      id = R.id.tvLike;
      TextView tvLike = ViewBindings.findChildViewById(rootView, id);
      if (tvLike == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups returned non-null views; the root's own type is
      // checked only by this cast.
      return new FragmentMessageBinding((LinearLayout) rootView, badgeGroup, badgeLike, badgeMsg,
          ivGroup, ivLike, ivMsg, messageContent, messageTopTabs, panelGroup, panelLike, panelMsg,
          pillGroup, pillLike, pillMsg, rvActivityUnread, rvCircleRemind, rvConversaList, tabGroup,
          tabLike, tabMsg, tvActivityEmpty, tvConversaEmpty, tvGroup, tvLike, tvMsg);
    }
    // getResourceName gives the full name, for example "com.syrotro.app:id/tvMsg", so the
    // message names the exact layout id that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The message has a fixed prefix followed by the full resource name; callers see a failure at
    // bind time rather than a binding that holds nulls.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds R.layout.activity_group_chat_list: a list of group chats, an empty-state label and an
 * included toolbar. inflate creates the view tree and passes it to bind. bind checks three ids in
 * order, wraps the toolbar in its own binding, and either returns an instance or throws naming the
 * first missing id.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityGroupChatListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvGroupChats;

  /**
   * Stored as LayoutFriendSubpageToolbarBinding, so the toolbar's inner views are read through
   * this nested binding.
   */
  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  @NonNull
  public final TextView tvEmpty;

  private ActivityGroupChatListBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvGroupChats, @NonNull LayoutFriendSubpageToolbarBinding toolbar,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.rvGroupChats = rvGroupChats;
    this.toolbar = toolbar;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupChatListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; attaching is done with addView after
   * inflation so the returned root is the new view.
   */
  @NonNull
  public static ActivityGroupChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_group_chat_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupChatListBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any failed lookup breaks to the error path, while success returns from
    // inside, so the lines after it run only on failure.
    missingId: {
      id = R.id.rvGroupChats;
      RecyclerView rvGroupChats = ViewBindings.findChildViewById(rootView, id);
      if (rvGroupChats == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The included toolbar is fetched as a plain View and then wrapped by
      // LayoutFriendSubpageToolbarBinding.bind; the wrapper, not the raw View, is kept.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      LayoutFriendSubpageToolbarBinding bindtoolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new ActivityGroupChatListBinding((LinearLayout) rootView, rvGroupChats, bindtoolbar,
          tvEmpty);
    }
    // Converts the int id into its resource name for the exception message; this throws
    // Resources.NotFoundException if the id is not known to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

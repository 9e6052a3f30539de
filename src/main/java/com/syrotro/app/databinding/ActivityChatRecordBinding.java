/*
 * Gives typed access to the thirteen child views of the activity_chat_record layout. Either
 * inflate overload builds the tree from that layout and hands it to bind. bind looks up every
 * child and throws a NullPointerException naming the first one it cannot find; otherwise it passes
 * them all to the private constructor. Fields are final and set once, so a binding stays tied to
 * the tree it was built from.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * 聊天记录页面ViewBinding
 */
public final class ActivityChatRecordBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts its argument to LinearLayout, so binding a tree whose root is
   * another type throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView tvTitle;

  /**
   * Typed as plain View, so any view class with this ID in the layout satisfies the lookup.
   */
  @NonNull
  public final View viewGreenDot;

  @NonNull
  public final TextView tvConnected;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final LinearLayout layoutConnectionStatus;

  @NonNull
  public final FrameLayout chatToolbar;

  @NonNull
  public final RecyclerView rvChat;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Declared as ImageView and cast to ImageView in bind, so the layout may use ImageView or any
   * subclass for this ID.
   */
  @NonNull
  public final ImageView btnPickImage;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final LinearLayout panelSend;

  /**
   * Parameters follow field order, not the alphabetical order in which bind looks the views up, so
   * adding a view means changing both lists consistently.
   */
  private ActivityChatRecordBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack,
      @NonNull TextView tvTitle,
      @NonNull View viewGreenDot,
      @NonNull TextView tvConnected,
      @NonNull ImageButton btnMore,
      @NonNull LinearLayout layoutConnectionStatus,
      @NonNull FrameLayout chatToolbar,
      @NonNull RecyclerView rvChat,
      @NonNull TextView tvEmpty,
      @NonNull ImageView btnPickImage,
      @NonNull EditText etMessage,
      @NonNull TextView btnSend,
      @NonNull LinearLayout panelSend) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.tvTitle = tvTitle;
    this.viewGreenDot = viewGreenDot;
    this.tvConnected = tvConnected;
    this.btnMore = btnMore;
    this.layoutConnectionStatus = layoutConnectionStatus;
    this.chatToolbar = chatToolbar;
    this.rvChat = rvChat;
    this.tvEmpty = tvEmpty;
    this.btnPickImage = btnPickImage;
    this.etMessage = etMessage;
    this.btnSend = btnSend;
    this.panelSend = panelSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root manually only when asked; passing attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_chat_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatRecordBinding bind(@NonNull View rootView) {
    // Lookups run in alphabetical ID order, and each level runs only if the one above found its
    // view; id is reassigned before each lookup. Example: if both btnSend and tvTitle are absent,
    // the chain stops at btnSend and the exception names it, never reaching tvTitle.
    int id = R.id.btnBack;
    ImageButton btnBack = (ImageButton) ViewBindings.findChildViewById(rootView, id);
    if (btnBack != null) {
      id = R.id.btnMore;
      ImageButton btnMore = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnMore != null) {
        id = R.id.btnPickImage;
        ImageView btnPickImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (btnPickImage != null) {
          id = R.id.btnSend;
          TextView btnSend = (TextView) ViewBindings.findChildViewById(rootView, id);
          if (btnSend != null) {
            id = R.id.chatToolbar;
            FrameLayout chatToolbar = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (chatToolbar != null) {
              id = R.id.etMessage;
              EditText etMessage = (EditText) ViewBindings.findChildViewById(rootView, id);
              if (etMessage != null) {
                id = R.id.layoutConnectionStatus;
                LinearLayout layoutConnectionStatus = (LinearLayout)
                    ViewBindings.findChildViewById(rootView, id);
                if (layoutConnectionStatus != null) {
                  id = R.id.panelSend;
                  LinearLayout panelSend = (LinearLayout)
                      ViewBindings.findChildViewById(rootView, id);
                  if (panelSend != null) {
                    id = R.id.rvChat;
                    // No cast here, because the generic return type of findChildViewById is
                    // inferred from the RecyclerView variable.
                    RecyclerView rvChat = ViewBindings.findChildViewById(rootView, id);
                    if (rvChat != null) {
                      id = R.id.tvConnected;
                      TextView tvConnected = (TextView)
                          ViewBindings.findChildViewById(rootView, id);
                      if (tvConnected != null) {
                        id = R.id.tvEmpty;
                        TextView tvEmpty = (TextView)
                            ViewBindings.findChildViewById(rootView, id);
                        if (tvEmpty != null) {
                          id = R.id.tvTitle;
                          TextView tvTitle = (TextView)
                              ViewBindings.findChildViewById(rootView, id);
                          if (tvTitle != null) {
                            id = R.id.viewGreenDot;
                            View viewGreenDot = ViewBindings.findChildViewById(rootView, id);
                            if (viewGreenDot != null) {
                              // Reached only when all thirteen lookups succeeded, so every
                              // argument is non-null as the constructor's annotations require.
                              return new ActivityChatRecordBinding((LinearLayout) rootView,
                                  btnBack, tvTitle, viewGreenDot, tvConnected,
                                  btnMore, layoutConnectionStatus, chatToolbar, rvChat, tvEmpty,
                                  btnPickImage, etMessage, btnSend, panelSend);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Only reached when some lookup returned null; id still holds that lookup's ID, which
    // getResourceName turns into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

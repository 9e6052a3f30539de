/*
 * Binds R.layout.activity_image_viewer, a FrameLayout holding a close button over a ViewPager2.
 * inflate builds the view tree and passes it to bind, which looks up both ids in order. bind
 * returns an instance only when both are found, otherwise it throws naming the first missing id.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.syrotro.app.R;

public final class ActivityImageViewerBinding implements ViewBinding {
  /**
   * Typed FrameLayout, unlike the other screens here, because bind casts the received view to
   * FrameLayout; a root of another type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityImageViewerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnClose,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always passes false so the result is the new root; when attachToParent is true,
   * parent must be non-null for addView.
   */
  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageViewerBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a failed lookup breaks to the error path, while success returns from inside,
    // so the code after the block runs only on failure.
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.viewPager;
      // findChildViewById yields null for an absent id; a view under this id that is not a
      // ViewPager2 fails the generic cast with ClassCastException instead.
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new ActivityImageViewerBinding((FrameLayout) rootView, btnClose, viewPager);
    }
    // If btnClose and viewPager were both absent, only btnClose is named, since lookups stop at
    // the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

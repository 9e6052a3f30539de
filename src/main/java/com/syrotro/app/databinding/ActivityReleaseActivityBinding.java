/*
 * Holds typed references to the twenty views of a form layout whose root is a LinearLayout: four
 * EditText fields, two ImageButtons, seven TextViews, five LinearLayouts, a FrameLayout and a
 * HorizontalScrollView. Callers get an instance through inflate, which builds the tree and passes
 * its root to bind, or by calling bind on an existing tree. bind runs all twenty lookups in field
 * order and either returns a binding with every field set or throws an exception naming the first
 * view it could not find.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityReleaseActivityBinding implements ViewBinding {
  /**
   * Returned unchanged by getRoot. It is the same object bind received, cast to LinearLayout after
   * every child lookup succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields are final and assigned once in the constructor, so a binding keeps pointing at the same
   * view objects for its whole life, even if the tree is later changed.
   */
  @NonNull
  public final FrameLayout areaAddPhoto;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final ImageButton btnPeopleMinus;

  @NonNull
  public final ImageButton btnPeoplePlus;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final LinearLayout containerSelectedImages;

  @NonNull
  public final EditText etAddress;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final EditText etPerCapita;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final LinearLayout rowEndTime;

  @NonNull
  public final LinearLayout rowStartTime;

  @NonNull
  public final LinearLayout rowUpToTime;

  @NonNull
  public final LinearLayout rowVisibility;

  /**
   * scrollSelectedImages and containerSelectedImages are looked up independently by id; the
   * binding records no parent-child relation between them.
   */
  @NonNull
  public final HorizontalScrollView scrollSelectedImages;

  @NonNull
  public final TextView tvEndTime;

  @NonNull
  public final TextView tvPeopleNum;

  @NonNull
  public final TextView tvRange;

  @NonNull
  public final TextView tvStartTime;

  @NonNull
  public final TextView tvUpToTime;

  /**
   * Private, so bind is the only caller. It takes the views in the same order bind finds them and
   * stores them without further checks.
   */
  private ActivityReleaseActivityBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout areaAddPhoto, @NonNull TextView btnCancel,
      @NonNull ImageButton btnPeopleMinus, @NonNull ImageButton btnPeoplePlus,
      @NonNull TextView btnSend, @NonNull LinearLayout containerSelectedImages,
      @NonNull EditText etAddress, @NonNull EditText etContent, @NonNull EditText etPerCapita,
      @NonNull EditText etTitle, @NonNull LinearLayout rowEndTime,
      @NonNull LinearLayout rowStartTime, @NonNull LinearLayout rowUpToTime,
      @NonNull LinearLayout rowVisibility, @NonNull HorizontalScrollView scrollSelectedImages,
      @NonNull TextView tvEndTime, @NonNull TextView tvPeopleNum, @NonNull TextView tvRange,
      @NonNull TextView tvStartTime, @NonNull TextView tvUpToTime) {
    this.rootView = rootView;
    this.areaAddPhoto = areaAddPhoto;
    this.btnCancel = btnCancel;
    this.btnPeopleMinus = btnPeopleMinus;
    this.btnPeoplePlus = btnPeoplePlus;
    this.btnSend = btnSend;
    this.containerSelectedImages = containerSelectedImages;
    this.etAddress = etAddress;
    this.etContent = etContent;
    this.etPerCapita = etPerCapita;
    this.etTitle = etTitle;
    this.rowEndTime = rowEndTime;
    this.rowStartTime = rowStartTime;
    this.rowUpToTime = rowUpToTime;
    this.rowVisibility = rowVisibility;
    this.scrollSelectedImages = scrollSelectedImages;
    this.tvEndTime = tvEndTime;
    this.tvPeopleNum = tvPeopleNum;
    this.tvRange = tvRange;
    this.tvStartTime = tvStartTime;
    this.tvUpToTime = tvUpToTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReleaseActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the caller receives a detached
    // root and must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReleaseActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets attach false here. parent only supplies layout parameters for the
    // root, and the flag below decides whether the root is attached.
    View root = inflater.inflate(R.layout.activity_release_activity, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null. When the call
      // succeeds, the root is already in parent before bind can fail.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReleaseActivityBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; its id is then reported.
    int id;
    // The twenty lookups stop at the first null. If areaAddPhoto is present but btnCancel is
    // absent, the break occurs after two lookups, and btnCancel's id is reported even if later
    // views are also absent.
    missingId: {
      // id is overwritten before each lookup so it always matches the lookup about to run, which
      // is the value the code after the block reads.
      id = R.id.areaAddPhoto;
      FrameLayout areaAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (areaAddPhoto == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnPeopleMinus;
      ImageButton btnPeopleMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnPeopleMinus == null) {
        break missingId;
      }

      id = R.id.btnPeoplePlus;
      ImageButton btnPeoplePlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPeoplePlus == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.containerSelectedImages;
      LinearLayout containerSelectedImages = ViewBindings.findChildViewById(rootView, id);
      if (containerSelectedImages == null) {
        break missingId;
      }

      id = R.id.etAddress;
      EditText etAddress = ViewBindings.findChildViewById(rootView, id);
      if (etAddress == null) {
        break missingId;
      }

      id = R.id.etContent;
      EditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.etPerCapita;
      EditText etPerCapita = ViewBindings.findChildViewById(rootView, id);
      if (etPerCapita == null) {
        break missingId;
      }

      id = R.id.etTitle;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.rowEndTime;
      LinearLayout rowEndTime = ViewBindings.findChildViewById(rootView, id);
      if (rowEndTime == null) {
        break missingId;
      }

      id = R.id.rowStartTime;
      LinearLayout rowStartTime = ViewBindings.findChildViewById(rootView, id);
      if (rowStartTime == null) {
        break missingId;
      }

      id = R.id.rowUpToTime;
      LinearLayout rowUpToTime = ViewBindings.findChildViewById(rootView, id);
      if (rowUpToTime == null) {
        break missingId;
      }

      id = R.id.rowVisibility;
      LinearLayout rowVisibility = ViewBindings.findChildViewById(rootView, id);
      if (rowVisibility == null) {
        break missingId;
      }

      id = R.id.scrollSelectedImages;
      // findChildViewById returns the view typed to the receiving variable, so an id that resolves
      // to a view of another class fails here with ClassCastException, not as a missing view.
      HorizontalScrollView scrollSelectedImages = ViewBindings.findChildViewById(rootView, id);
      if (scrollSelectedImages == null) {
        break missingId;
      }

      id = R.id.tvEndTime;
      TextView tvEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEndTime == null) {
        break missingId;
      }

      id = R.id.tvPeopleNum;
      TextView tvPeopleNum = ViewBindings.findChildViewById(rootView, id);
      if (tvPeopleNum == null) {
        break missingId;
      }

      id = R.id.tvRange;
      TextView tvRange = ViewBindings.findChildViewById(rootView, id);
      if (tvRange == null) {
        break missingId;
      }

      id = R.id.tvStartTime;
      TextView tvStartTime = ViewBindings.findChildViewById(rootView, id);
      if (tvStartTime == null) {
        break missingId;
      }

      id = R.id.tvUpToTime;
      TextView tvUpToTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUpToTime == null) {
        break missingId;
      }

      // Every argument here is non-null, because each lookup above breaks out of the block on
      // null.
      return new ActivityReleaseActivityBinding((LinearLayout) rootView, areaAddPhoto, btnCancel,
          btnPeopleMinus, btnPeoplePlus, btnSend, containerSelectedImages, etAddress, etContent,
          etPerCapita, etTitle, rowEndTime, rowStartTime, rowUpToTime, rowVisibility,
          scrollSelectedImages, tvEndTime, tvPeopleNum, tvRange, tvStartTime, tvUpToTime);
    }
    // getResourceName maps the stored id to a package:type/entry string, so the message names the
    // view instead of showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown rather than null returned, so bind's @NonNull result always holds.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

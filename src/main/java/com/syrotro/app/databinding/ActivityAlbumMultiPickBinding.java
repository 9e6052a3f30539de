/*
 * Binds the album multi-pick screen's layout to typed references. inflate creates the view tree,
 * bind finds two header text controls, an image RecyclerView, an empty-state text and a title
 * beneath the root, and the private constructor stores them as public final fields. An instance
 * exists only when all five were found; otherwise bind throws with the name of the first missing
 * view.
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

public final class ActivityAlbumMultiPickBinding implements ViewBinding {
    /**
     * Cancel and done controls are bound as TextView, so the layout may use any TextView subclass
     * for them, but not a non-text view.
     */
    @NonNull
    public final TextView btnCancel;
    @NonNull
    public final TextView btnDone;
    /**
     * The list that shows the images; tvEmpty is a separate view, so an empty list state has to be
     * shown through that field.
     */
    @NonNull
    public final RecyclerView rvImages;
    @NonNull
    public final TextView tvEmpty;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    private final LinearLayout rootView;

    private ActivityAlbumMultiPickBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel, @NonNull TextView btnDone, @NonNull RecyclerView rvImages, @NonNull TextView tvEmpty, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnDone = btnDone;
        this.rvImages = rvImages;
        this.tvEmpty = tvEmpty;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityAlbumMultiPickBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach; the root comes back detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAlbumMultiPickBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // false is always passed so root only supplies layout params; the attach is done by
        // addView, so attachToRoot true requires a non-null root.
        View view = inflater.inflate(R.layout.activity_album_multi_pick, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityAlbumMultiPickBinding bind(@NonNull View rootView) {
        // id is overwritten before each search, so after a failed check the throw below reports
        // exactly the view that was missing, in the order btnCancel, btnDone, rvImages, tvEmpty,
        // tvTitle.
        int id = R.id.btnCancel;
        TextView btnCancel = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (btnCancel != null) {
            id = R.id.btnDone;
            TextView btnDone = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (btnDone != null) {
                id = R.id.rvImages;
                RecyclerView rvImages = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                if (rvImages != null) {
                    id = R.id.tvEmpty;
                    TextView tvEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (tvEmpty != null) {
                        id = R.id.tvTitle;
                        TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (tvTitle != null) {
                            // The root cast requires the layout's top element to be a
                            // LinearLayout.
                            return new ActivityAlbumMultiPickBinding((LinearLayout) rootView, btnCancel, btnDone, rvImages, tvEmpty, tvTitle);
                        }
                    }
                }
            }
        }
        // Converts the failing id to its full resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Wraps an inflated layout and looks up its action, image, subtitle and title views once by id
 * from the root, keeping them in public final fields for callers such as BindingViewFinder.
 */
package com.mivorio.dev453956.app961101.bindings;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev453956.app961101.R;

/**
 * The binding of layout view_bindings, as the data-binding compiler generates it: its views by id.
 */
public class ViewBindings extends ViewDataBinding {
    public final Button action;
    public final ImageView image;
    public final TextView subtitle;
    public final TextView title;

    /**
     * An id the inflated layout lacks leaves its field null, since findViewById returns null when
     * no view has that id.
     */
    private ViewBindings(View root) {
        super(root);
        action = root.findViewById(R.id.action);
        image = root.findViewById(R.id.image);
        subtitle = root.findViewById(R.id.subtitle);
        title = root.findViewById(R.id.title);
    }

    public static ViewBindings bind(View root) {
        return new ViewBindings(root);
    }
}

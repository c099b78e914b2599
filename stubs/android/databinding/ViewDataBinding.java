/*
 * Stand-in for the base class of the data-binding runtime (android.databinding), which no registry
 * here serves: a binding keeps the root view of the layout it was made from.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}

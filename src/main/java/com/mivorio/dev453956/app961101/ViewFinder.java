package com.mivorio.dev453956.app961101;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Finds the parts of a bound layout; a part the layout lacks is null.
 */
public interface ViewFinder {
    View findAction(ViewDataBinding viewDataBinding);

    View findBody(ViewDataBinding viewDataBinding);

    View findIcon(ViewDataBinding viewDataBinding);

    View findImage(ViewDataBinding viewDataBinding);

    View findSubtitle(ViewDataBinding viewDataBinding);

    View findTitle(ViewDataBinding viewDataBinding);
}

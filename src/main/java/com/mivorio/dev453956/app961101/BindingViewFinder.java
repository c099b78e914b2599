/*
 * Looks up the action, image, subtitle and title views of a data-binding object by reading the
 * matching fields of ViewBindings. Each of these lookups returns null when the binding is not a
 * ViewBindings. The body and icon lookups return null for every binding.
 */
package com.mivorio.dev453956.app961101;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev453956.app961101.bindings.ViewBindings;

public final class BindingViewFinder implements ViewFinder
{
    @Override
    public final View findAction(final ViewDataBinding viewDataBinding) {
        View view = null;
        // instanceof is false for a null binding, so a null argument also yields null rather than
        // an exception.
        if (viewDataBinding instanceof ViewBindings) {
            view = ((ViewBindings)viewDataBinding).action;
        }
        return view;
    }
    
    @Override
    public final View findBody(final ViewDataBinding viewDataBinding) {
        // No body view is exposed whatever binding is passed, so callers must handle null here.
        return null;
    }
    
    @Override
    public final View findIcon(final ViewDataBinding viewDataBinding) {
        return null;
    }
    
    @Override
    public final View findImage(final ViewDataBinding viewDataBinding) {
        View view = null;
        if (viewDataBinding instanceof ViewBindings) {
            view = ((ViewBindings)viewDataBinding).image;
        }
        return view;
    }
    
    @Override
    public final View findSubtitle(final ViewDataBinding viewDataBinding) {
        View view = null;
        if (viewDataBinding instanceof ViewBindings) {
            view = ((ViewBindings)viewDataBinding).subtitle;
        }
        return view;
    }
    
    @Override
    public final View findTitle(final ViewDataBinding viewDataBinding) {
        View view = null;
        if (viewDataBinding instanceof ViewBindings) {
            view = ((ViewBindings)viewDataBinding).title;
        }
        return view;
    }
}

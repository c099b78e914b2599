/*
 * Inflates view_bindings, wraps it with ViewBindings and checks that BindingViewFinder returns the
 * very views found by id for the four parts the layout has. Body and icon must come back null.
 */
package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;

import com.mivorio.dev453956.app961101.bindings.ViewBindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingViewFinderTest {
    @Test
    public void findsTheFourViewsOfAnInflatedBinding() {
        ViewBindings binding = ViewBindings.bind(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.view_bindings, null));
        ViewFinder finder = new BindingViewFinder();
        assertSame(binding.getRoot().findViewById(R.id.title), finder.findTitle(binding));
        assertSame(binding.getRoot().findViewById(R.id.subtitle), finder.findSubtitle(binding));
        assertSame(binding.getRoot().findViewById(R.id.image), finder.findImage(binding));
        assertSame(binding.getRoot().findViewById(R.id.action), finder.findAction(binding));
        assertNull(finder.findBody(binding));
        assertNull(finder.findIcon(binding));
        // An anonymous binding over the same root: findTitle must return null even though the root
        // holds a title view, so the finder goes by the binding's type and not by the view tree.
        ViewDataBinding other = new ViewDataBinding(binding.getRoot()) { };
        assertNull(finder.findTitle(other));
    }
}

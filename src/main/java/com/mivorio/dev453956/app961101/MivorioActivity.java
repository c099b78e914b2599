package com.mivorio.dev453956.app961101;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen. onCreate sets the subclass's layout, puts the layout's toolbar
 * (R.id.toolbar) in place of the action bar with Up when the parent is reachable, and asks for
 * the country, whose answer (ConsentListener) decides whether onDelayedAdLoad runs.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether a screen offers Up to its parent: only under the UI style its theme
     * declares (R.attr.theme_style), which the screens ask for as "material".
     */
    public static class ActivityHelper {
        public boolean isReachable(final Activity activity, final String style) {
            final TypedValue value = new TypedValue();
            return activity.getTheme().resolveAttribute(R.attr.theme_style, value, true)
                    && style.equals(String.valueOf(value.string));
        }
    }

    /**
     * Sets this screen's layout. Called by onCreate before it returns, so subclasses find their
     * views right after super.onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // A theme handed over by the opening screen replaces the one in the manifest.
        final int themeId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        CountryLookup.lookup(this, new ConsentListener(this));
    }

    /**
     * The toolbar's colour is handed to the screen once its onCreate has finished (views it
     * inflates late, like the episode controls, exist by then); -1 means none, and the tint is
     * always -1: the screen takes it from R.attr.toolbar_theme.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        final Drawable background = toolbar != null ? toolbar.getBackground() : null;
        final int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
        if (color != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, -1);
    }

    protected void setToolbarTitle(final int titleId) {
        setToolbarTitle(getString(titleId));
    }

    protected void setToolbarTitle(final String title) {
        setTitle(title);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items; show says whether the
     * menu is displayed.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Up: a screen listed in its parent class names goes back to the launcher, which lists it
     * (brought to the front, not started again); any other screen (an episode, an article) goes
     * back to the screen that opened it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
                final Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by ConsentGate once ads may be loaded; screens load their banners here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar colour and its text tint are ready; -1 for either means none.
     */
    protected void onToolbarSwatchReady(final int color, final int tint) {
    }

    /**
     * The class names of the screens the launcher lists; see onOptionsItemSelected.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the status bar takes the toolbar colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether the screen shows one item of a list (an episode, an article).
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The screen's title and type as analytics name them (there is no analytics service here).
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}

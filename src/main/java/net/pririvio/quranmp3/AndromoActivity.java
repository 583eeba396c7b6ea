/*
 * Gives every podcast screen one onCreate that lets the subclass set its layout first, then looks
 * up R.id.toolbar in it. The subclass hooks decide whether that toolbar is used and whether Up
 * shows. onPostCreate runs after onCreate and passes the branding swatch colour on. One static
 * ParentActivityChecker serves both the hooks and the Up press: it walks
 * getParentClassNamesArray() in order, and the first class the package manager resolves becomes
 * the Up target. A screen without a resolvable parent leaves Up to the superclass.
 */
package net.pririvio.quranmp3;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens. Its onCreate sets the screen's content view through the
 * setContentView() hook and, when the screen wants one, makes the layout's toolbar the action
 * bar, with an Up arrow when a parent activity is reachable. Up returns to that parent. Once the
 * screen is created, its toolbar colours are handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent activities, named by getParentClassNamesArray(), can be
     * started, so that the screen can offer Up.
     */
    public static class ParentActivityChecker {

        /**
         * True when one of the activity's parents is an activity of this app. The theme names
         * the style of the screens; this app has only "material".
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            // The theme argument is not read; reachability depends only on getParentIntent finding
            // a parent.
            return getParentIntent(activity) != null;
        }

        /** An intent for the first of the activity's parents that resolves, or null. */
        Intent getParentIntent(AndromoActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            // Parents are tried in array order and the first that resolves wins; an empty array,
            // or no class the package manager knows, gives null.
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(packageManager) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /**
     * A single stateless checker is shared by all screens, since everything it needs comes from
     * the activity passed in.
     */
    private static final ParentActivityChecker parentChecker = new ParentActivityChecker();

    //----------------------------------------------------------------------------------------------
    // HOOKS

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** The class names of the screen's parent activities, for Up navigation. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up can lead to a parent activity. */
    protected abstract boolean isParentReachable();

    /** True for a screen that shows one item of a list. */
    protected abstract boolean isDetailActivity();

    /** True when the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's title for analytics; this app reports to none. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics; this app reports to none. */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar's colours are known: its background colour, or -1 for none, and
     * its text colour, or -1 to take the colour from the toolbar_theme attribute.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Called when ads may be loaded late. The ad stand-in loads none, so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    //----------------------------------------------------------------------------------------------
    // LIFECYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before findViewById, which can only find the toolbar once the layout
        // is in place.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a screen that opts out, keeps the theme's default
        // action bar and gets no Up arrow from here.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the subclass's toolbar already exists; -1 as text colour asks
        // for the colour from the toolbar_theme attribute.
        onToolbarSwatchReady(Branding.getSwatchColor(this), -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            Intent parent = parentChecker.getParentIntent(this);
            if (parent != null) {
                // CLEAR_TOP brings an open instance of the parent to the top instead of stacking a
                // new one, and finish removes this screen so Back does not return to it.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    // TOOLBAR AND MENU

    /** Shows the title in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Completes the options menu the screen has inflated: the menu shows when showMenu is true.
     * This app adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        // showMenu is returned unchanged, and neither the inflater nor the menu is touched.
        return showMenu;
    }
}

package net.pririvio.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Displays the user's preferences list.
 *
 */
public class PodcastPreferences extends AppCompatActivity {
    //----------------------------------------------------------------------------------------------
    // CONSTANTS

    /**
     * The default value for the "DEFAULT_PLAY_MODE" list preference
     */
    private static final StreamMode DEFAULT_PLAY_MODE = StreamMode.STREAM;

    //----------------------------------------------------------------------------------------------
    // VIEWS

    protected Toolbar toolbar;

    //----------------------------------------------------------------------------------------------
    // ACCESSORS

    public static StreamMode getDefaultPlayMode(Context context) {
        // Returns STREAM when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored string is not a StreamMode name.
        StreamMode playMode = DEFAULT_PLAY_MODE;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            playMode = StreamMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
                    StreamMode.STREAM.name()));
        }
        return playMode;
    }

    //----------------------------------------------------------------------------------------------
    // LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses replace() rather than add(), so that after recreation the restored fragment is
        // swapped out instead of a second one being stacked in the container.
        super.onCreate(savedInstanceState);
        // Set the layout that hosts the preferences fragment
        setContentView(R.layout.podcast_preferences_layout);

        // Inflate the Podcast Preferences Fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.podcast_pref_content,
                        new PodcastPreferencesFragment())
                .commit();

        // Set the toolbar for the Activity, which will apply to the Fragment
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar. The theme's own action bar, if any, is then kept.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Configure the action bar and its title
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is null when there is neither a theme action bar nor a toolbar.
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // User is backing out of the preference menu
        if (item.getItemId() == android.R.id.home) {
            // Clicked back button
            finish();
        }

        // Home finishes the activity, and the item is still passed to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }
}

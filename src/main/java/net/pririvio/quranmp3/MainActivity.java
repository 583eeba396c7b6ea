/*
 * Shows the main layout. When an entry view is passed to openPodcast, it starts the activity whose
 * fully qualified class name is that view's tag.
 */
package net.pririvio.quranmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The app's start: one entry per podcast, each opening that podcast's episode list. The
 * podcast screens name it as their parent (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    /** An entry was tapped: opens the list screen whose class its tag names. */
    public void openPodcast(View entry) {
        // The tag must be a String naming an activity class in this app's package. A tag of any
        // other type throws ClassCastException.
        startActivity(new Intent().setClassName(this, (String) entry.getTag()));
    }
}

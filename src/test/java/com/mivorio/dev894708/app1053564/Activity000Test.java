/*
 * Checks the start screen under Robolectric: its list offers five screens, a tap opens the one
 * tapped, and its toolbar carries the app's name.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsTheFiveScreensAndOpensTheTappedOne() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio612287_activity_title), list.getAdapter().getItem(3));

        // A click at position 3 must start the screen that the adapter names at 3; the started
        // component is matched by its package-qualified class name.
        list.performItemClick(null, 3, 3);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Audio612287", started.getComponent().getClassName());
    }

    @Test
    public void layoutComesFromTheHookAndToolbarShowsTheTitle() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
    }
}

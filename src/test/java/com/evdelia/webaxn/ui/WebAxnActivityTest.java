/*
 * Builds and fully starts the activity under Robolectric, then checks that its splash image
 * container is visible and that the message and version text views exist.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.evdelia.webaxn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAxnActivityTest {

    @Test
    public void startShowsTheSplash() {
        // setup() takes the activity through create, start and resume, so the lookups see the
        // layout as it first shows.
        WebAxnActivity activity = Robolectric.buildActivity(WebAxnActivity.class).setup().get();

        View container = activity.findViewById(R.id.splashImageContainer);
        assertNotNull(container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertNotNull(activity.findViewById(R.id.txtMsg));
        assertNotNull(activity.findViewById(R.id.versionTxt));
    }
}

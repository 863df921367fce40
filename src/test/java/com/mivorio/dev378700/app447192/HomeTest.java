/*
 * Checks under Robolectric that the Home activity fills its screens list, with the Audio57239
 * screen's title in the first row, and that tapping that row starts the Audio57239 activity.
 */
package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeListsTheDeclaredScreensAndOpensTheOneTapped() {
        Home home = Robolectric.setupActivity(Home.class);
        ListView list = (ListView) home.findViewById(R.id.screens);
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals(home.getString(R.string.Audio57239_activity_title), ((TextView) list.getChildAt(0)).getText().toString());

        // The started activity is only recorded on the shadow, so the check reads its intent back
        // and compares the component's class name.
        shadowOf(list).performItemClick(0);
        assertEquals(Audio57239.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** A screen as the audio screens are: its Up parent comes from R.array.activity_000_classes. */
    public static class Screen extends MivorioActivity {
        private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void onToolbarSwatchReady(int toolbarColor, int textColor) { }
    }

    @Test
    public void homeListsTheDeclaredScreensAndOpensTheOneTapped() {
        Home home = Robolectric.setupActivity(Home.class);
        ListView list = (ListView) home.findViewById(R.id.screens);
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals(home.getString(R.string.Audio57239_activity_title), ((TextView) list.getChildAt(0)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertEquals(Audio57239.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsHome() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

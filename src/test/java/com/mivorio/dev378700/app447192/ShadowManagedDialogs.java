package com.mivorio.dev378700.app447192;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Hands an activity's managed dialogs back to Android's own Activity code, for the tests that
 * drive a screen. Robolectric's ShadowActivity keeps them in a map of its own, where a second
 * showDialog skips onPrepareDialog, removeDialog does not dismiss, and Activity's
 * onSaveInstanceState and onRestoreInstanceState find no dialog to save or restore on a recreate.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    /** Android's own Activity code for the managed dialogs. */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}

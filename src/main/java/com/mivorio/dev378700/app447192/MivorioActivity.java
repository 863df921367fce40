package com.mivorio.dev378700.app447192;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. The subclass supplies its layout (which holds the toolbar,
 * R.id.toolbar) and its parent screen; the base sets up the toolbar, tells the subclass the
 * toolbar colors, schedules the delayed ad load and navigates Up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final String TAG = "MivorioActivity";

    private static final long AD_DELAY_MILLIS = 1000L;

    /**
     * The parent is reachable when one of the names in getParentClassNamesArray() is a class of
     * the app. The style name ("material") does not change which parent that is.
     */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String style) {

            return activity.getParentClass() != null;
        }
    }

    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {

        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Calls setContentView(int) with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * True to color the status bar with the toolbar color.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True when Up just returns to the screen that opened this one.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen's views exist, with the toolbar color and the toolbar's text color,
     * or -1 for both when the toolbar is off.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            toolbar.setVisibility(View.GONE);
        }

        adHandler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if(!isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
            return;
        }

        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)));
        if(getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "Screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(int titleId) {

        setTitle(titleId);
    }

    /**
     * The subclass's onCreateOptionsMenu(Menu) ends here; hidden keeps the menu from showing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {

        return !hidden && super.onCreateOptionsMenu(menu);
    }

    /**
     * Called a second after onCreate; subclasses load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home && isParentReachable()) {
            if(!isDetailActivity()) {
                Intent intent = new Intent(this, getParentClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {

        for(String className : getParentClassNamesArray()) {
            try {
                return Class.forName(className);
            } catch(ClassNotFoundException e) {
                // Not in this build; try the next name.
            }
        }
        return null;
    }
}

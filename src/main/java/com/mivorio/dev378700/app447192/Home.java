/*
 * Reads class names from R.array.home_screens, keeps only those the package manager resolves, and
 * lists their labels. Titles and class names are filled together, so a row's position is also the
 * index of its class name. Home has no parent, so Up is off and the toolbar keeps the theme
 * colors.
 */
package com.mivorio.dev378700.app447192;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the audio screens by title and opens the one tapped. The audio screens
 * navigate Up to here (R.array.activity_000_classes).
 */
public class Home extends MivorioActivity implements AdapterView.OnItemClickListener {

    /**
     * Index-aligned with the adapter's titles: entry i is the screen opened by row i.
     */
    private final List<String> screenClassNames = new ArrayList<>();

    @Override
    protected void setContentView() {

        setContentView(R.layout.home);
    }

    /**
     * A screen is listed when the manifest declares it, under its label.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<CharSequence> titles = new ArrayList<>();
        for(String className : getResources().getStringArray(R.array.home_screens)) {
            try {
                // Throws NameNotFoundException when the manifest does not declare the class, which
                // skips the name.
                ActivityInfo info = getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
                titles.add(info.loadLabel(getPackageManager()));
                // Added only after the label loaded, so a skipped name adds neither list entry and
                // the indexes stay aligned.
                screenClassNames.add(className);
            } catch(PackageManager.NameNotFoundException e) {
                // Not in this build.
            }
        }

        ListView list = (ListView)findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes screenClassNames, which holds exactly the listed rows.
        startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // No parent names, so getParentClass() finds nothing.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        // With false the Up arrow is not shown and the home item is not handled as Up.
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The status bar keeps the theme's color.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }
}

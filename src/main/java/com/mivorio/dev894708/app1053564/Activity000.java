/*
 * Shows one string array of screen titles in a list and, on a tap, starts the activity whose
 * simple class name sits at the same index of a second array.
 */
package com.mivorio.dev894708.app1053564;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the audio screens by their titles and opens the tapped one.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The titles and screens arrays must stay in the same order, because a position past the
        // end of the screens array throws.
        String screen = getResources().getStringArray(R.array.activity_000_screens)[position];
        // A screen entry such as "Audio611720" gives the class name getPackageName() followed by
        // ".Audio611720".
        Intent intent = new Intent().setClassName(this, getPackageName() + "." + screen);
        new ActivityLauncher(this, intent).run();
    }
}

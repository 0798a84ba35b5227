package com.mivorio.dev894708.app1053564;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout comes from {@link #setContentView()}, the screen's
 * toolbar becomes the action bar, and Up opens the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, the first class of its parent class names that is an
     * activity of this app, can be opened.
     */
    static class ParentChecker {
        public ParentChecker() {
        }

        boolean isReachable(Activity activity, String variant) {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).findParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Called once the screen is up; screens load their banner after calling super.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's palette colour and the text colour that goes with it; -1 means
     * there is no toolbar colour.
     */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /**
     * Finishes the screen's options menu; the menu is shown when display is true.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (isDetailActivity() || parent == null) {
                finish();
            } else {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> c = Class.forName(getPackageName() + "." + name);
                    if (Activity.class.isAssignableFrom(c) && c != getClass()) {
                        return c;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * True when the screen colours the window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    /**
     * A detail screen goes back where it came from on Up instead of opening its parent.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}

package com.mivorio.dev894708.app1053564;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;

import java.io.InputStream;

/**
 * Base of the app's screens: the layout comes from {@link #setContentView()}, the screen's
 * toolbar becomes the action bar and is coloured from its image's palette, and Up opens the
 * parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity implements PaletteReadyListener {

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
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                loadToolbarPalette();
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
     * Loads the palette of the toolbar's image (its background); the disk cache keeps it as a
     * serialized palette, which PaletteDecoder tells apart from image bytes.
     */
    private void loadToolbarPalette() {
        PaletteDecoder decoder = new PaletteDecoder(new SerializedPaletteDecoder(), new StreamBitmapDecoder(this));
        Glide.with(this)
                .using(Glide.buildStreamModelLoader(Integer.class, this), InputStream.class)
                .load(R.drawable.toolbar_image)
                .as(Palette.class)
                .decoder(decoder)
                .cacheDecoder(new FileToStreamDecoder<Palette>(decoder))
                .encoder(new PaletteEncoder(new SerializedPaletteEncoder()))
                .sourceEncoder(new StreamEncoder())
                .into(new PaletteTarget(this));
    }

    /**
     * Hands the swatch of the palette's first target that has one, and its text colour, to
     * {@link #onToolbarSwatchReady}.
     */
    @Override
    public void onPaletteReady(Palette palette) {
        for (Target target : palette.getTargets()) {
            Palette.Swatch swatch = palette.getSwatchForTarget(target);
            if (swatch != null) {
                onToolbarSwatchReady(swatch.getRgb(), swatch.getBodyTextColor());
                return;
            }
        }
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public void onPaletteReady(Palette palette, View source, int position) {
        onPaletteReady(palette);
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
    protected void onToolbarSwatchReady(int color, int textColor) {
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

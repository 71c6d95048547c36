/*
 * Launcher activity that sends the user to the system preview of this app's wallpaper service, or
 * to the generic live wallpaper chooser if that fails. Only when both launches throw does it stay
 * open, showing instruction text instead. After either launch succeeds it finishes itself.
 */
package lib.sparkslwp.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import lib.sparkslwp.AppResources;

/**
 * Main activity of the application
 */
public class MainActivity extends Activity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty FrameLayout only gives the activity a view until finish() closes it; it is set
        // first so that the instruction text set on failure stays.
        setContentView(new FrameLayout(this));
        openLiveWallpaperSettings();
    }

    private void openLiveWallpaperSettings() {
        try {
            setLiveWallpaper();
        } catch (Throwable ignored) {
            try {
                openWallpaperChooser();
            } catch (Throwable t) {
                TextView v = new TextView(this);
                v.setText(AppResources.ResourceIds.how_to);
                setContentView(v);
                t.printStackTrace();
                // Returning skips finish(), so the activity stays open with the instruction text.
                return;
            }
        }

        finish();
    }

    private void setLiveWallpaper() {
        final Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, GlLwpService.class));
        // NEW_TASK with CLEAR_TASK opens the preview in a fresh task, and NO_HISTORY keeps it off
        // the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void openWallpaperChooser() {
        final Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
}

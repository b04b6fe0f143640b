// Stand-in for the home screen's wallpaper under Robolectric. Robolectric 4.18.1's own
// WallpaperManager shadow names android.app.wallpaper.WallpaperDescription, which SDK 35 has not
// got, so WallpaperManager cannot load with it; robolectric.properties puts this one in its place.
// The wallpaper it gives is plain grey.
package com.alnenex.timelysmswidget.start;

import android.app.WallpaperManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowPlainWallpaper {

    /**
     * Only this method is replaced; other WallpaperManager calls run the framework's code.
     */
    @Implementation
    protected Drawable getFastDrawable() {
        return new ColorDrawable(Color.GRAY);
    }
}

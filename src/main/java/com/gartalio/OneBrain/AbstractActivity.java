/*
 * Base activity for the game, game-over, info and main screens; when each is created it forces
 * portrait orientation on physically small displays.
 */
package com.gartalio.OneBrain;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

public abstract class AbstractActivity extends Activity {

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // disable landscape mode for small screens
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float yInches= dm.heightPixels/dm.ydpi;
        float xInches= dm.widthPixels/dm.xdpi;
        float longerSide = Math.max(yInches, xInches);
        float shorterSide = Math.min(yInches, xInches);
        // Each side is pixels over dpi, so 1080 x 1920 px at 440 dpi is about 2.45 x 4.36 inches;
        // both sides are under their limits, so portrait is locked.
        if (longerSide < 5.0f && shorterSide < 3.0f) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}

/*
 * Info window that sizes itself as a fixed box, shrunk to fit narrow screens, and applies the
 * custom font to its title and body.
 */
package com.gartalio.OneBrain;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

public class InfoActivity extends AbstractActivity {

    TextView titleLabel;
    TextView bodyLabel;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, getResources().getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 340, getResources().getDisplayMetrics());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // 260 x 340 dp is 780 x 1020 px at density 3; on a 720 px wide screen the height becomes
        // 1020*720/780 = 941 and the width 720, which keeps the aspect ratio.
        if(width > screenWidth) {
            // need to scale content for small screens
            height = height * screenWidth / width;
            width = screenWidth;
        }
        getWindow().setLayout(width, height);

        titleLabel = findViewById(R.id.titleLabel);
        bodyLabel = findViewById(R.id.bodyLabel);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "relayblack.ttf");
        titleLabel.setTypeface(tf);
        bodyLabel.setTypeface(tf);
    }
}

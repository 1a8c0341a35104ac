/*
 * Small result window that GameActivity opens for a result: it shows the run's score and the best
 * score from the "new" and "best" extras, titles itself as a new high score or game over, and
 * sends back through backToMain whether the player wants the menu or another run.
 */
package com.gartalio.OneBrain;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GameOverActivity extends AbstractActivity {

    TextView titleLabel;
    TextView newLabel;
    TextView bestLabel;
    TextView newValue;
    TextView bestValue;

    boolean backToMain = false;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_over);

        // The window is 260 x 180 dp; if that is wider than the screen, both sides shrink by the
        // same ratio. At density 2 it is 520 x 360 px, so on a 480 px screen the height becomes
        // 360*480/520 = 332 and the width 480; multiplying before dividing keeps the integer
        // result close.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, getResources().getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        if(width > screenWidth) {
            // need to scale content for small screens
            height = height * screenWidth / width;
            width = screenWidth;
        }
        getWindow().setLayout(width, height);

        Intent mIntent = getIntent();
        int newScoreValue = mIntent.getIntExtra("new", 0);
        int bestScoreValue = mIntent.getIntExtra("best", 0);

        titleLabel = findViewById(R.id.titleLabel);
        newLabel = findViewById(R.id.newLabel);
        bestLabel = findViewById(R.id.bestLabel);
        newValue = findViewById(R.id.newValue);
        bestValue = findViewById(R.id.bestValue);

        newValue.setText(String.valueOf(newScoreValue));
        bestValue.setText(String.valueOf(bestScoreValue));

        // GameActivity passes the stored best, so matching the old record also counts here, while
        // 0 of 0 stays Game Over.
        if (newScoreValue == bestScoreValue && bestScoreValue > 0){
            // highscore
            titleLabel.setText("New High Score!");
            bestValue.setTextColor(getApplicationContext().getResources().getColor( R.color.scoreLabelHighScore ));
        }
        else{
            // regular Game Over "title"
            titleLabel.setText("Game Over");
            bestValue.setTextColor(getApplicationContext().getResources().getColor( R.color.scoreLabelGameOver ));
        }

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "relayblack.ttf");
        titleLabel.setTypeface(tf);
        newLabel.setTypeface(tf);
        bestLabel.setTypeface(tf);
        newValue.setTypeface(tf);
        bestValue.setTypeface(tf);

        Button menuBtn = findViewById(R.id.menuBtn);
        // The menu button asks GameActivity to close itself as well, which returns the player to
        // the menu.
        menuBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("backToMain", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        Button retryBtn = findViewById(R.id.retryBtn);
        retryBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Retry shares the back handling, so the system back key also means play again.
                GameOverActivity.this.onBackPressed();
            }
        });
    }
    /**
     * Returns RESULT_OK with backToMain false, which GameActivity treats as staying for another
     * run.
     */
    @Override
    public void onBackPressed () {
        Intent intent = new Intent();
        intent.putExtra("backToMain", false);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

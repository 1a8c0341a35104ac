/*
 * Runs one game session in the mode passed by the caller: each question pairs a prompt with a
 * shown value that either agrees with it or not, and the player answers with the true or false
 * button. buttonPressed compares the button with match, which generateQuestion sets; a right
 * answer adds a point, draws the next question and restarts a one-second countdown, while a wrong
 * answer or an expired countdown calls gameOver. gameOver keeps the per-mode best in shared
 * preferences and opens GameOverActivity for a result, and onActivityResult then either closes
 * this screen or shows an interstitial ad. score, match, countDownTimer and the old* fields carry
 * state between these calls.
 */
package com.gartalio.OneBrain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GameActivity extends AbstractActivity {

    TextView scoreTextView;
    TextView questionTextView;
    ImageView arrowImageView;
    TextView questionTextView1;
    TextView questionTextView2;
    View backgroundView;
    Button trueBtn;
    Button falseBtn;
    ProgressBar progressBar;
    /**
     * The application object cast to Reporter; gameOver hands it each finished score together with
     * the mode.
     */
    Reporter reporter;
    SharedPreferences pref;

    CountDownTimer countDownTimer;

    AudioManager audioManager;
    SoundPool soundPool;
    AudioAttributes attributes;
    SoundPool.Builder soundPoolBuilder;
    AudioAttributes.Builder attributesBuilder;
    int soundIdScored;
    int soundIdFail;

    String[] colorNames = new String[5];
    int[] colorValues = new int[5];
    String[] directionNames = new String[4];
    Drawable[] directionDrawables = new Drawable[4];

    /**
     * Points in the current run; set back to 0 when a press arrives with no timer running, in
     * gameOver, and in onPause while a timer exists.
     */
    int score = 0;
    /**
     * 1 when the prompt and the shown value agree, else 0; buttonPressed compares it with the
     * button code, 1 for true and 0 for false.
     */
    int match;
    /**
     * 0 is colors, 1 is arrows, and any other value is the sum quiz; it also picks the high-score
     * key in gameOver.
     */
    int mode = 0;
    /**
     * Previous color label, direction label and addends; generateQuestion redraws until the new
     * value differs, so none repeats on two questions in a row. All start at 0.
     */
    int oldLabelColor;
    int oldLabelDirection;
    int oldNumber1;
    int oldNumber2;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        reporter = (Reporter) getApplication();
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        // random number but keep it static for a lifetime
        int adUnitIndex = randInt(0,3);
        // randInt(0,3) picks one of the four ad unit strings below; it is stored under "F" on
        // first use and read back on later runs, so the choice persists across launches.
        if (pref.contains("F")) {
            adUnitIndex = pref.getInt("F", 0);
        }
        else{
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("F",adUnitIndex);
            // commit writes synchronously and returns false on failure; apply is then used as an
            // asynchronous fallback.
            if (!editor.commit()){
                editor.apply();
            }
        }
        String[] adStrings = {
                "ca-app-pub-0000000000000000/0000000001",
                "ca-app-pub-0000000000000000/0000000002",
                "ca-app-pub-0000000000000000/0000000003",
                "ca-app-pub-0000000000000000/0000000004",
        };

        // The same index is set as analytics user property "F", so analytics data carries the
        // chosen ad unit index.
        mFirebaseAnalytics.setUserProperty("F", String.valueOf(adUnitIndex));

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adStrings[adUnitIndex]);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener ( new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when ad is closed.
                // need to reload ad here
                AdRequest adRequest = new AdRequest.Builder().build();
                // A new ad is requested each time one is closed, so one can be loaded again before
                // the next game over.
                mInterstitialAd.loadAd(adRequest);
            }
        });

        progressBar = findViewById(R.id.progressBar);
        questionTextView = findViewById(R.id.questionTextView);
        arrowImageView = findViewById(R.id.arrowImageView);
        questionTextView1 = findViewById(R.id.questionTextView1);
        questionTextView2 = findViewById(R.id.questionTextView2);
        scoreTextView = findViewById(R.id.scoreTextView);
        falseBtn = findViewById(R.id.falseBtn);
        trueBtn = findViewById(R.id.infoBtn);
        backgroundView = findViewById(R.id.rootLayout);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "relayblack.ttf");
        questionTextView.setTypeface(tf);
        questionTextView1.setTypeface(tf);
        questionTextView2.setTypeface(tf);
        scoreTextView.setTypeface(tf);

        colorNames[0] = "PURPLE";
        colorNames[1] = "GRAY";
        colorNames[2] = "GREEN";
        colorNames[3] = "ORANGE";
        colorNames[4] = "BLUE";

        // colorNames[i] and colorValues[i] describe the same color; generateQuestion relies on
        // this pairing when it decides match.
        colorValues[0] = getApplicationContext().getResources().getColor( R.color.obPurple );
        colorValues[1] = getApplicationContext().getResources().getColor( R.color.obGray );
        colorValues[2] = getApplicationContext().getResources().getColor( R.color.obGreen );
        colorValues[3] = getApplicationContext().getResources().getColor( R.color.obOrange );
        colorValues[4] = getApplicationContext().getResources().getColor( R.color.obBlue );

        // directionNames[i] and directionDrawables[i] name and picture the same direction.
        directionNames[0] = "UP";
        directionNames[1] = "LEFT";
        directionNames[2] = "DOWN";
        directionNames[3] = "RIGHT";

        directionDrawables[0] = getApplicationContext().getResources().getDrawable(R.drawable.up);
        directionDrawables[1] = getApplicationContext().getResources().getDrawable(R.drawable.left);
        directionDrawables[2] = getApplicationContext().getResources().getDrawable(R.drawable.down);
        directionDrawables[3] = getApplicationContext().getResources().getDrawable(R.drawable.right);

        Intent mIntent = getIntent();
        // Defaults to 0 (colors) when the extra is missing.
        mode = mIntent.getIntExtra("mode", 0);

        // The first question is drawn before any press; the countdown only starts after the first
        // right answer, so the first question has no time limit.
        generateQuestion();

        // The false button sends 0 and the true button sends 1, the same codes as match.
        falseBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                buttonPressed(0);
            }
        });
        trueBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                buttonPressed(1);
            }
        });

        // Control volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The volume keys now drive the music stream, the same stream playSound reads its level
        // from. API 21 and above build the pool with game and sonification attributes; older
        // versions use the legacy constructor with one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Use newer API
            attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setUsage(AudioAttributes.USAGE_GAME);
            attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            attributes = attributesBuilder.build();

            soundPoolBuilder = new SoundPool.Builder();
            soundPoolBuilder.setAudioAttributes(attributes);
            soundPool = soundPoolBuilder.build();
        }
        else {
            // Use deprecated API
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        soundIdScored = soundPool.load(getApplicationContext(), R.raw.scored, 1);
        soundIdFail = soundPool.load(getApplicationContext(), R.raw.fail, 1);
    }

    //generate a random integer from min to max
    public static int randInt(int min, int max) {

        // Inclusive on both ends because Math.random() is in [0,1): randInt(0,3) maps 0.999 to 0 +
        // (int)3.996 = 3 and 0.0 to 0.
        return min + (int)(Math.random() * (max-min+1));
    }

    /**
     * Draws the next question for the current mode, writes it into the views and sets match; the
     * views a mode does not use are cleared so nothing left over from another mode stays visible.
     */
    private void generateQuestion() {
        if (mode == 0) {
            // colors
            int color1;
            // Because oldLabelColor starts at 0, the very first color label is drawn from indices
            // 1 to 4.
            do {
                color1 = randInt(0, 4);
            } while (color1 == oldLabelColor);
            oldLabelColor = color1;

            int color2;
            // 45 of the 100 possible values choose a mismatch, so about 45% of color questions
            // show the label on a different background.
            if (randInt(1,100) <= 45) {
                match = 0;
                // Redraw until the background differs from the label, so a question marked 0
                // really disagrees.
                do {
                    color2 = randInt(0, 4);
                } while (color1 == color2);
            }
            else{
                match = 1;
                color2 = color1;
            }
            questionTextView.setText(colorNames[color1]);
            backgroundView.setBackgroundColor(colorValues[color2]);
            arrowImageView.setImageDrawable(null);
            questionTextView1.setText("");
            questionTextView2.setText("");
        }
        else if (mode == 1) {
            // arrows

            if (randInt(1,100) <= 45) {
                match = 0;
            }
            else{
                match = 1;
            }

            // arrows
            int arrow1;
            int arrow2;
            // The intended answer above is 45% mismatch. Each pass draws a label direction arrow1
            // and a picture direction arrow2; an equal pair by chance makes the question a match,
            // and once match is 1 it stays 1 for later passes, with arrow2 forced to arrow1.
            // Passes repeat until the label differs from the previous one.
            do {
                arrow1 = randInt(0, 3);
                arrow2 = randInt(0, 3);
                if (arrow1 == arrow2){
                    // same direction by chance, so it is a match
                    match = 1;
                }
                if (match == 1){
                    arrow2 = arrow1;
                }
            } while (arrow1 == oldLabelDirection);
            oldLabelDirection = arrow1;

            // The picture shows arrow2 while the text names arrow1.
            arrowImageView.setImageDrawable(directionDrawables[arrow2]);
            questionTextView1.setText("");
            questionTextView2.setText(directionNames[arrow1]);
            questionTextView.setText("");
        }
        else{

            int number1;
            do {
                // Addends range from 1 to 3 + min(score/2, 40): score 0 gives 1..3, score 10 gives
                // 1..8, and from score 80 on the range stays 1..43.
                int delta = score / 2;
                delta = Math.min(delta, 40);

                number1 = randInt(1, 3 + delta);
            } while (number1 == oldNumber1);
            oldNumber1 = number1;

            int number2;
            do {
                int delta = score / 2;
                delta = Math.min(delta, 40);

                number2 = randInt(1, 3 + delta);
            } while (number2 == oldNumber2);
            oldNumber2 = number2;

            int sum = number1 + number2;
            int sumProposed = sum;

            // A mismatch offers sum-2 through sum+2, floored at 1; for 1+1 an offset of -2 gives
            // 0, which becomes 1.
            if (randInt(1,100) <= 45) {
                match = 0;
                // can't be zero or negative
                sumProposed = Math.max(1, sum - 2 + randInt(0,4));
                // proposed sum may still equal the real outcome
                if (sumProposed == sum){
                    // Offset 0 is one draw in five, so about 45% x 1/5 = 9% of sum questions end
                    // up here as matches.
                    match = 1;
                }
            }
            else{
                match = 1;
            }


            questionTextView1.setText(String.valueOf(number1) + "+" + String.valueOf(number2));
            questionTextView2.setText("=" + String.valueOf(sumProposed));
            questionTextView.setText("");
            arrowImageView.setImageDrawable(null);
        }
    }
    /**
     * Handles one answer, btn being 1 for true and 0 for false.
     */
    private void buttonPressed(int btn){
        long totalTime = 1000;
        // A live timer means a run is in progress, and it is stopped here; with no timer this
        // press starts a new run, so the score restarts from 0.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        else{
            score = 0;
        }

        // The bar is refilled to the full 1000 ms before the answer is checked.
        progressBar.setProgress((int) totalTime);

        if (btn == match){
            score++;
            playSound(soundIdScored);
            scoreTextView.setText(String.valueOf(score));
            generateQuestion();

            // Counts 1000 ms down in 10 ms ticks and mirrors the remaining time on the bar; the
            // next correct press cancels it and creates a new one.
            countDownTimer = new CountDownTimer(totalTime, 10) {

                public void onTick(long millisUntilFinished) {
                    progressBar.setProgress((int) millisUntilFinished);
                }

                public void onFinish() {
                    // Cleared before gameOver so the next press counts as the start of a new run.
                    countDownTimer = null;
                    gameOver(true);
                }
            };
            countDownTimer.start();
        }
        else{
            // The timer was already cancelled and cleared above, so after a wrong answer the next
            // press also starts a new run.
            gameOver(false);
        }
    }
    /**
     * Ends the run; called from a wrong answer or from the countdown's onFinish, with score still
     * holding the points reached.
     */
    private void gameOver(boolean timeOver){
        playSound(soundIdFail);

        reporter.reportScore(score,mode);

        // High scores are stored per mode under "high-<mode>", e.g. "high-2", the same keys
        // MainActivity reads; a score equal to the best leaves it unchanged.
        String key = "high-" + String.valueOf(mode);
        int best = pref.getInt(key, 0);
        if (score > best){
            // new high score
            best = score;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, score);
            if (!editor.commit()){
                editor.apply();
            }
        }
        Intent intent = new Intent(this, GameOverActivity.class);
        // GameOverActivity shows "New High Score!" when new equals best and is above 0, which also
        // happens when the old best is tied.
        intent.putExtra("best", best);
        intent.putExtra("new", score);
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);

        // The bar and score label are reset while the result screen is up, so the next run starts
        // from a clean display.
        progressBar.setProgress(1000);
        score = 0;
        scoreTextView.setText(String.valueOf(score));
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result screen always answers RESULT_OK with backToMain; true finishes this screen
        // through the default back handling, false keeps it for another run and first shows an
        // interstitial if one has loaded.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                boolean backToMain = data.getBooleanExtra("backToMain", false);
                if (backToMain == true) {
                    onBackPressed();
                }
                else {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG123", "The interstitial wasn't loaded yet.");
                    }
                }
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

        // A running round is dropped when the screen leaves the foreground: the timer is cancelled
        // and the score zeroed, but the reference is kept, so the next press takes the cancel
        // branch of buttonPressed.
        if (countDownTimer != null){
            countDownTimer.cancel();
            score = 0;
            scoreTextView.setText(String.valueOf(score));
            progressBar.setProgress(1000);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the pool's loaded sounds when the screen is destroyed.
        soundPool.release();
    }
    void playSound(int soundId){
        // Reads the "sound" flag that MainActivity's sound button toggles; a missing flag counts
        // as on.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        if (pref.getBoolean("sound", true)) {
            // The level is the music stream's volume as a fraction of its maximum, floored at 0.1:
            // 3 of 15 gives 0.2, and 0 of 15 still plays at 0.1.
            float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = Math.max(0.1f, volume);
            soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
        }
    }
}

/*
 * Menu screen: three toggles act as a single choice of game mode, the start button opens
 * GameActivity with that mode, and other buttons open the info window and flip the sound setting.
 * loadHighScore runs on creation, on every mode change and on each resume; it asks Reporter to
 * retry score reporting, shows the stored best for the current mode, and requests a rank for a
 * random code kept in preferences. The label is updated when the HTTP call answers on a background
 * thread. The "MyPref" preferences hold the sound flag, the high scores and the code, which
 * GameActivity also reads.
 */
package com.gartalio.OneBrain;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AbstractActivity {

    TextView highTextView;
    TextView rankTextView;
    /**
     * The selected mode, 0 colors, 1 arrows and 2 sums; it is set only through updateMode and is
     * used for the start intent and the high-score key.
     */
    int mode;

    ToggleButton modeToggleColors;
    ToggleButton modeToggleArrows;
    ToggleButton modeToggleMath;

    SharedPreferences pref;

    private FirebaseAnalytics mFirebaseAnalytics;

    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "relayblack.ttf");

        highTextView = findViewById(R.id.highTextView);
        rankTextView = findViewById(R.id.rankTextView);

        highTextView.setTypeface(tf);
        rankTextView.setTypeface(tf);

        // pref must be set before loadHighScore below, which reads it.
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        // load score now, onResume() will keep it updated
        loadHighScore();

        // create new game activity
        Button startBtn = findViewById(R.id.startButton);
        startBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, GameActivity.class);
                // GameActivity reads this as its "mode" extra.
                intent.putExtra("mode", mode);
                startActivity(intent);
            }
        });

        Button infoBtn = findViewById(R.id.infoBtn);
        infoBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(intent);
            }
        });

        final Button soundBtn = findViewById(R.id.soundBtn);
        soundBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Flips the same "sound" flag that GameActivity's playSound checks; a missing flag
                // counts as on, so the first press turns sound off.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                boolean soundFlag = prefs.getBoolean("sound", true);
                soundFlag = !soundFlag;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("sound",soundFlag);
                if (!editor.commit()){
                    editor.apply();
                }

                if (soundFlag){
                    // setBackground needs API 16 (Jelly Bean); older versions fall back to the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Use newer API
                        soundBtn.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.unmute));
                    }
                    else{
                        // Use deprecated API
                        soundBtn.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.unmute));
                    }
                }
                else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Use newer API
                        soundBtn.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.mute));
                    }
                    else{
                        // Use deprecated API
                        soundBtn.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.mute));
                    }
                }

            }
        });

        modeToggleColors = findViewById(R.id.modeToggleColors);
        modeToggleArrows = findViewById(R.id.modeToggleArrows);
        modeToggleMath = findViewById(R.id.modeToggleMath);

        // Called before the listeners are attached, so its setChecked calls trigger none of them.
        updateMode(0);

        // Only a toggle becoming checked changes the mode; when updateMode unchecks the others,
        // their listeners see false and do nothing, and the checked toggle is disabled so the user
        // can't uncheck it.
        modeToggleColors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                if(buttonView.isChecked()){
                    updateMode(0);
                }
            }
        });
        modeToggleArrows.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                if(buttonView.isChecked()){
                    updateMode(1);
                }
            }
        });
        modeToggleMath.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                if(buttonView.isChecked()){
                    updateMode(2);
                }
            }
        });
    }
    /**
     * Checks and disables the chosen toggle and unchecks and enables the other two, so exactly one
     * is selected; any value other than 0 or 1 selects the math toggle. It then refreshes the
     * score and rank for the new mode.
     */
    protected void updateMode(int _mode){
        mode = _mode;
        if (mode == 0){
            modeToggleColors.setChecked(true);
            modeToggleColors.setEnabled(false);

            modeToggleArrows.setChecked(false);
            modeToggleArrows.setEnabled(true);

            modeToggleMath.setChecked(false);
            modeToggleMath.setEnabled(true);
        }
        else if (mode == 1){
            modeToggleColors.setChecked(false);
            modeToggleColors.setEnabled(true);

            modeToggleArrows.setChecked(true);
            modeToggleArrows.setEnabled(false);

            modeToggleMath.setChecked(false);
            modeToggleMath.setEnabled(true);
        }
        else{
            modeToggleColors.setChecked(false);
            modeToggleColors.setEnabled(true);

            modeToggleArrows.setChecked(false);
            modeToggleArrows.setEnabled(true);

            modeToggleMath.setChecked(true);
            modeToggleMath.setEnabled(false);
        }
        loadHighScore();
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadHighScore();
    }
    private void loadHighScore(){
        // re-try reporting scores, if needed
        Reporter reporter = (Reporter) getApplication();
        reporter.retryReportScores();

        // load high score
        String keyName = "high-" + String.valueOf(mode);

        // Uses the same "high-<mode>" key that GameActivity writes and gives 0 when the mode has
        // no saved score yet; the number fills the highscoreLabelText format string.
        int best = pref.getInt(keyName, 0);
        highTextView.setText(getString(R.string.highscoreLabelText, best));

        // using user code for analytics and ranking
        String code;
        // The code is created once and reused on later launches, so the analytics user id and the
        // rank lookups stay tied to one value.
        if (pref.contains("code")){
            code = pref.getString("code", "");
        }
        else{
            // generate random code
            code = getSaltString();

            // save it
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("code",code);
            if (!editor.commit()){
                editor.apply();
            }
        }
        mFirebaseAnalytics.setUserId(code);

        // show loading
        rankTextView.setText("Loading...");

        // load rank in the background
        // create an instance of OkHttpClient
        OkHttpClient client = new OkHttpClient();
        // The code and mode go into the query string; the code holds only A-Z and 0-9, so it needs
        // no escaping.
        String url = "http://api.rankserver.example/onebrain/rank.php?code=" + code + "&mode=" + String.valueOf(mode);

        // build the request object
        Request request = new Request.Builder()
                .url(url)
                .build();

        // pass it to the client
        Log.d("myTag123-rank",url);
        // enqueue returns at once and runs the call on an OkHttp worker thread; its callbacks also
        // run there, which is why every view update goes through runOnUiThread.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any network failure is shown as "No Internet".
                                rankTextView.setText("No Internet");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()){
                            // The body text is shown unchanged, so the server decides the wording
                            // of the rank.
                            final String myResponse = response.body().string();

                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // set text on UI thread
                                    rankTextView.setText(myResponse);
                                }
                            });
                        } else {
                            // On a status that is not successful the response is only closed, and
                            // the label keeps "Loading...".
                            response.close();
                        }
                    }
                });
    }
    /**
     * Builds an 8-character code from 36 symbols with SecureRandom; nextInt(36) picks indexes 0 to
     * 35, giving 36^8, about 2.8 trillion, possible codes.
     */
    protected String getSaltString() {
        final String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
        StringBuilder salt = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        while (salt.length() < 8) { // length of the random string.
            int index = rnd.nextInt(SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }

}

package com.gartalio.OneBrain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the tests: the game-server stand-in, and a user's taps and reading of the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final int[] MODE_TOGGLES = {R.id.modeToggleColors, R.id.modeToggleArrows, R.id.modeToggleMath};

    GameServer server;

    @Before
    public void startServer() throws IOException {
        server = new GameServer(0);
        server.pointAppHere();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points the app's requests at a loopback port where nothing listens. */
    static void pointAtNothing() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    static ActivityController<MainActivity> menu() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A tap, which a disabled view ignores. */
    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view.isEnabled()) {
            view.performClick();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The name of the picture that a view shows as its background. */
    static String picture(View view) {
        return view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
    }

    /** Picks the mode on the menu and taps START; returns the game that it opens. */
    static ActivityController<GameActivity> startGame(MainActivity menu, int mode) {
        tap(menu, MODE_TOGGLES[mode]);
        tap(menu, R.id.startButton);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    /** Reads the question as a player does and tells whether TRUE is the right answer. */
    static boolean isTrue(GameActivity game) {
        Resources res = game.getResources();
        String word = text(game, R.id.questionTextView);
        if (!word.isEmpty()) {
            String name = "ob" + word.charAt(0) + word.substring(1).toLowerCase();
            int named = res.getColor(res.getIdentifier(name, "color", game.getPackageName()));
            return named == ((ColorDrawable) game.findViewById(R.id.rootLayout).getBackground()).getColor();
        }
        Drawable arrow = ((ImageView) game.findViewById(R.id.arrowImageView)).getDrawable();
        if (arrow != null) {
            String pictured = res.getResourceEntryName(shadowOf(arrow).getCreatedFromResId());
            return pictured.equalsIgnoreCase(text(game, R.id.questionTextView2));
        }
        String[] terms = text(game, R.id.questionTextView1).split("\\+");
        int proposed = Integer.parseInt(text(game, R.id.questionTextView2).substring(1));
        return Integer.parseInt(terms[0]) + Integer.parseInt(terms[1]) == proposed;
    }

    static void answer(GameActivity game, boolean right) {
        tap(game, isTrue(game) == right ? R.id.infoBtn : R.id.falseBtn);
    }

    /** Plays a round: this many right answers, then a wrong one; returns the result window's intent. */
    static Intent playRound(GameActivity game, int rightAnswers) {
        for (int i = 0; i < rightAnswers; i++) {
            answer(game, true);
        }
        answer(game, false);
        return shadowOf(game).getNextStartedActivity();
    }

    /** Waits for OkHttp's threads, running what they post to the main looper, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}

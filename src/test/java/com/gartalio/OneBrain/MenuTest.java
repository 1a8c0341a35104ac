package com.gartalio.OneBrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ToggleButton;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class MenuTest extends AppTest {

    @Test
    public void menuShowsTheBestOfTheModeAndShowsItAnewOnReturn() {
        // The best is stored before the menu is built, so the first display must read it from
        // preferences.
        prefs().edit().putInt("high-0", 2).commit();
        ActivityController<MainActivity> menu = menu();
        assertEquals("Best: 2", text(menu.get(), R.id.highTextView));

        // The menu is paused while the game is played, so resume must refresh the best text to the
        // new 5.
        menu.pause();
        playRound(startGame(menu.get(), 0).get(), 5);
        menu.resume();
        assertEquals("Best: 5", text(menu.get(), R.id.highTextView));
    }

    @Test
    public void exactlyOneModeIsOnAndTheChoiceGoesToTheGame() {
        // The arrows and maths bests differ from colours, so the text must change with the chosen
        // mode to read 4.
        prefs().edit().putInt("high-2", 4).commit();
        MainActivity menu = menu().get();
        tap(menu, R.id.modeToggleColors);
        assertModeOn(menu, 0);

        tap(menu, R.id.modeToggleMath);
        assertModeOn(menu, 2);
        assertEquals("Best: 4", text(menu, R.id.highTextView));
        tap(menu, R.id.startButton);
        assertEquals(2, shadowOf(menu).getNextStartedActivity().getIntExtra("mode", -1));
    }

    /**
     * The checked toggle is also disabled, so it can't be tapped off; tap ignores disabled views,
     * so re-tapping the chosen mode does nothing.
     */
    private static void assertModeOn(MainActivity menu, int mode) {
        for (int i = 0; i < MODE_TOGGLES.length; i++) {
            ToggleButton toggle = menu.findViewById(MODE_TOGGLES[i]);
            assertEquals(i == mode, toggle.isChecked());
            assertEquals(i != mode, toggle.isEnabled());
        }
    }

    @Test
    public void rankComesFromTheServerForTheKeptPlayerCode() throws Exception {
        ActivityController<MainActivity> menu = menu();
        String code = prefs().getString("code", "");
        assertTrue(code.matches("[A-Z0-9]{8}"));
        tap(menu.get(), R.id.modeToggleArrows);
        // The text reads Loading... at once after the tap, before the rank request answers.
        assertEquals("Loading...", text(menu.get(), R.id.rankTextView));
        waitFor(() -> text(menu.get(), R.id.rankTextView).equals("No rank yet"));

        Reporter reporter = (Reporter) menu.get().getApplication();
        // The player reports 3 in mode 1 and a second code reports 9 through the app's own URL, so
        // the player ranks second of two.
        reporter.reportScore(3, 1);
        waitFor(() -> server.best(code, 1) != null);
        new OkHttpClient().newCall(new Request.Builder().url(reporter.url("RIVAL123", 9, 1)).build()).execute().close();
        // Pausing and resuming asks the server again, since the first answer was No rank yet.
        menu.pause().resume();
        waitFor(() -> text(menu.get(), R.id.rankTextView).equals("Rank 2 of 2"));

        // A second menu must reuse the stored code, not make a new one.
        menu();
        assertEquals(code, prefs().getString("code", ""));
    }

    @Test
    public void rankSaysNoInternetWhenTheServerCantBeReached() throws Exception {
        pointAtNothing();
        MainActivity menu = menu().get();
        waitFor(() -> text(menu, R.id.rankTextView).equals("No Internet"));
    }

    @Test
    public void soundButtonFlipsTheSettingAndPictureAndTheGameFollowsIt() {
        MainActivity menu = menu().get();
        GameActivity game = startGame(menu, 0).get();

        for (boolean on : new boolean[] {false, true}) {
            tap(menu, R.id.soundBtn);
            // The default passed is the opposite of the expected value, so the check fails unless
            // the setting is really stored; the first tap turns sound off.
            assertEquals(on, prefs().getBoolean("sound", !on));
            assertEquals(on ? "unmute" : "mute", picture(menu.findViewById(R.id.soundBtn)));
            playRound(game, 1);
            // The game was started before the taps and must still follow the current setting when
            // it plays the scored and fail sounds.
            assertEquals(on, shadowOf(game.soundPool).wasResourcePlayed(R.raw.scored));
            assertEquals(on, shadowOf(game.soundPool).wasResourcePlayed(R.raw.fail));
        }
    }

    @Test
    public void infoOpensTheRules() {
        MainActivity menu = menu().get();
        tap(menu, R.id.infoBtn);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals("How to play", text(info, R.id.titleLabel));
        assertTrue(text(info, R.id.bodyLabel).contains("SUMS"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void smallScreenIsHeldInPortrait() {
        // A 320 × 470 dp screen is held in portrait, while 600 × 960 dp below is left free.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, menu().get().getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-mdpi")
    public void largerScreenIsNotHeld() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, menu().get().getRequestedOrientation());
    }
}

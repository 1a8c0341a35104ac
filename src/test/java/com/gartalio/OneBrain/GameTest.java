/*
 * Tests of a round of the game, each begun from a menu through startGame and played with AppTest's
 * reading of the screen. A round's end is seen as the game's next started activity, a
 * GameOverActivity intent, and that window is then built by hand from the intent. Timing is
 * checked by advancing the paused main looper by fixed spans, so the one-second bar runs on
 * simulated time, not real time.
 */
package com.gartalio.OneBrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class GameTest extends AppTest {

    /** Answers right many times, each adding a point, then wrong, which ends the round. */
    private static GameActivity playMode(int mode, int rightAnswers) {
        // A fresh menu is built for each call, so the mode toggle tapped by startGame starts from
        // the menu's first state.
        GameActivity game = startGame(menu().get(), mode).get();
        for (int i = 1; i <= rightAnswers; i++) {
            answer(game, true);
            assertEquals(String.valueOf(i), text(game, R.id.scoreTextView));
        }
        // No looper time passes before this check, so the game must start GameOverActivity on the
        // wrong tap itself, not later from its timer.
        answer(game, false);
        assertEquals(GameOverActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        return game;
    }

    @Test
    public void coloursRoundIsTrueExactlyWhenWordAndBackgroundAgree() {
        // Questions are drawn afresh each turn, so 30 right answers cover many cases; any question
        // where the game's truth differs from isTrue's reading changes the score or ends the round
        // early.
        playMode(0, 30);
    }

    @Test
    public void arrowsRoundIsTrueExactlyWhenWordAndArrowAgree() {
        playMode(1, 30);
    }

    @Test
    public void sumsRoundIsTrueExactlyWhenTheSumIsRightAndNumbersGrowWithTheScore() {
        GameActivity game = startGame(menu().get(), 2).get();
        int largest = 0;
        for (int score = 0; score < 100; score++) {
            for (String term : text(game, R.id.questionTextView1).split("\\+")) {
                int number = Integer.parseInt(term);
                // The upper bound grows by one every two points and stops at 43 from score 80 on;
                // at score 10, for example, both terms must lie in 1..8.
                assertTrue(number >= 1 && number <= 3 + Math.min(score / 2, 40));
                largest = Math.max(largest, number);
            }
            answer(game, true);
            assertEquals(String.valueOf(score + 1), text(game, R.id.scoreTextView));
        }
        // Without this check a mode whose numbers never grew would still pass the bound above.
        assertTrue(largest > 20);
    }

    @Test
    public void eachRightAnswerRestartsTheOneSecondBarAndItsEndEndsTheRound() {
        ActivityController<GameActivity> controller = startGame(menu().get(), 0);
        GameActivity game = controller.get();
        ProgressBar bar = game.findViewById(R.id.progressBar);
        answer(game, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 600 ms the bar must have fallen from 1000 to at most 400, which fits a bar that
        // empties over one second.
        assertTrue(bar.getProgress() <= 400);
        answer(game, true);
        // The second right answer puts the bar back to full at once, with no looper time run.
        assertEquals(1000, bar.getProgress());
        assertEquals("2", text(game, R.id.scoreTextView));
        // 900 ms after the restart the round must still be on, and 200 ms more (1100 ms in all)
        // ends it; the "new" extra holds the score of 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(game).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, shadowOf(game).getNextStartedActivity().getIntExtra("new", -1));

        // leaving mid-round drops it: no game over, and the next round starts from nothing
        answer(game, true);
        // Two idle seconds are twice the bar's span, so a timer still running while paused would
        // have started GameOverActivity.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(game).getNextStartedActivity());
        controller.resume();
        answer(game, true);
        assertEquals("1", text(game, R.id.scoreTextView));
    }

    @Test
    public void gameOverStoresANewBestReportsTheScoreAndShowsTheResult() throws Exception {
        // A stored best of 3 is set before the game, so the round's 4 beats it.
        prefs().edit().putInt("high-1", 3).commit();
        GameActivity game = startGame(menu().get(), 1).get();
        Intent result = playRound(game, 4);
        assertEquals(4, prefs().getInt("high-1", 0));
        GameOverActivity window = Robolectric.buildActivity(GameOverActivity.class, result).setup().get();
        assertEquals("New High Score!", text(window, R.id.titleLabel));
        assertEquals("4", text(window, R.id.newValue));
        assertEquals("4", text(window, R.id.bestValue));
        String code = prefs().getString("code", "");
        waitFor(() -> Integer.valueOf(4).equals(server.best(code, 1)));

        // The same game plays on; 2 is below the stored 4, so the best stays and the title is the
        // plain one.
        window = Robolectric.buildActivity(GameOverActivity.class, playRound(game, 2)).setup().get();
        assertEquals(4, prefs().getInt("high-1", 0));
        assertEquals("Game Over", text(window, R.id.titleLabel));
        assertEquals("2", text(window, R.id.newValue));
        assertEquals("4", text(window, R.id.bestValue));
    }

    @Test
    public void resultTitleCountsATieButNeverABestOfNothing() {
        // A score equal to the best counts as new, but a score of 0 against a best of 0 does not.
        assertEquals("New High Score!", title(5, 5));
        assertEquals("Game Over", title(4, 5));
        assertEquals("Game Over", title(0, 0));
    }

    private static String title(int score, int best) {
        Intent intent = new Intent().putExtra("new", score).putExtra("best", best);
        return text(Robolectric.buildActivity(GameOverActivity.class, intent).setup().get(), R.id.titleLabel);
    }

    @Test
    public void menuClosesTheGameWhileRetryAndBackKeepItForAnotherRound() {
        GameActivity game = startGame(menu().get(), 0).get();
        // Zero marks the round closed with the back key rather than with a button tap.
        for (int button : new int[] {R.id.retryBtn, 0, R.id.menuBtn}) {
            Intent request = playRound(game, 1);
            GameOverActivity window = Robolectric.buildActivity(GameOverActivity.class, request).setup().get();
            if (button == 0) {
                window.onBackPressed();
            } else {
                tap(window, button);
            }
            assertTrue(window.isFinishing());
            // The window's result is handed back to the game as its activity result; only the menu
            // button's result must make the game finish.
            shadowOf(game).receiveResult(request, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
            assertEquals(button == R.id.menuBtn, game.isFinishing());
        }
    }

    /**
     * At mdpi one dp is one pixel, so the screen is 200 px, narrower than the window's 260 dp; the
     * window then takes the full width and keeps its ratio, 180 × 200 / 260 = 138 px high.
     */
    @Test
    @Config(qualifiers = "w200dp-h400dp-mdpi")
    public void smallWindowsShrinkToANarrowScreenKeepingTheirShape() {
        Activity window = Robolectric.buildActivity(GameOverActivity.class, new Intent()).setup().get();
        WindowManager.LayoutParams size = window.getWindow().getAttributes();
        int screen = window.getResources().getDisplayMetrics().widthPixels;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, window.getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, window.getResources().getDisplayMetrics());
        assertEquals(screen, size.width);
        assertEquals(height * screen / width, size.height);
    }
}

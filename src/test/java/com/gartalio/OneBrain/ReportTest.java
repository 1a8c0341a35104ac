/*
 * Tests that a best whose report doesn't reach the server, or is refused, is kept in
 * "pendingReport-<mode>" and sent again when the menu refreshes, and that it is cleared only once
 * the server accepts it.
 */
package com.gartalio.OneBrain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ReportTest extends AppTest {

    @Test
    public void unsentBestOfAModeIsKeptAndSentAgainFromTheNextMenuRefresh() throws Exception {
        // Nothing listens on the proxy port, so the report of 5 fails and is kept.
        pointAtNothing();
        ActivityController<MainActivity> menu = menu();
        GameActivity game = startGame(menu.get(), 2).get();
        playRound(game, 5);
        waitFor(() -> prefs().getInt("pendingReport-2", 0) == 5);
        // A later lower score of 3 must not replace the pending 5; after half a second the 5 is
        // still there.
        playRound(game, 3);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs().getInt("pendingReport-2", 0));
        // A report that the server refuses is kept too
        server.pointAppHere();
        server.down(true);
        playRound(game, 6);
        waitFor(() -> prefs().getInt("pendingReport-2", 0) == 6);

        server.down(false);
        // Resuming the menu resends the pending 6; the server must record it and the key drops to
        // 0.
        menu.pause().resume();
        String code = prefs().getString("code", "");
        waitFor(() -> Integer.valueOf(6).equals(server.best(code, 2)));
        waitFor(() -> prefs().getInt("pendingReport-2", -1) == 0);
    }

    @Test
    public void aRetryClearsOnlyWhenTheServerAccepts() throws Exception {
        prefs().edit().putInt("pendingReport-0", 7).commit();
        pointAtNothing();
        ActivityController<MainActivity> menu = menu();
        waitFor(() -> text(menu.get(), R.id.rankTextView).equals("No Internet"));
        assertEquals(7, prefs().getInt("pendingReport-0", 0));

        server.pointAppHere();
        server.down(true);
        menu.pause().resume();
        // The 503 answer must leave the pending 7 in place.
        Thread.sleep(1000);
        assertEquals(7, prefs().getInt("pendingReport-0", 0));
    }

    @Test
    public void theReportHashKeepsItsLeadingZeros() {
        // The expected digest begins with two zeros, so hex formatting that drops leading zeros
        // would fail here.
        assertEquals("008ba98704d1e5a593fa09f1bed216283348e91a1de4eabb065cfc3612039435",
                Reporter.getSHA("ABCD12345GAME0000GAME0000YOUR_SCORE_SECRET"));
    }
}

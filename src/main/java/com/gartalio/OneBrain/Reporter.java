/*
 * Sends game scores over HTTP to a score endpoint, signing each request with a SHA-256 hash, and
 * keeps unsent scores in shared preferences for later. reportScore builds a signed URL through
 * url(), which joins the stored code, the score and a random 16-character game id from
 * getSaltString with a secret, then hashes the result with getSHA. When a report fails or is
 * refused, the score is stored under a per-mode pending key if it beats the value already there.
 * retryReportScores resends the pending scores for modes 0 to 2 and zeroes a key only after a
 * successful response. Both methods read the "MyPref" preferences and their "code" entry.
 */
package com.gartalio.OneBrain;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Reporter extends Application {

    void reportScore(int score, int mode)
    {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // If no code is stored, the fallback "error" is still sent and signed.
        final String code = pref.getString("code", "error");

        OkHttpClient client = new OkHttpClient();
        String url = url(code, score, mode);

        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Each mode keeps one pending score, the highest. For example, a stored 40 stays
                // when 30 fails, and a failed 55 replaces it.
                int oldScore = pref.getInt("pendingReport-" + mode, 0);
                //Only replace if the new score will be higher
                if(score > oldScore)
                {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("pendingReport-" + mode, score);
                    // commit writes synchronously and returns false on failure; apply then makes a
                    // second, asynchronous attempt.
                    if (!editor.commit()) {
                        editor.apply();
                    }
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is closed at once because only the status code is read.
                response.close();
                // A refused report is kept like one that never arrived
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    void retryReportScores() {

        final SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        final String code = pref.getString("code", "error");

        // Modes 0, 1 and 2 are checked. A stored 0 means nothing is pending, so zero or negative
        // scores are never resent.
        for (int i = 0; i < 3; i++) {
            final int score = pref.getInt("pendingReport-" + i, 0);
            // The loop index is copied to a final local so each callback clears its own mode's
            // key.
            final int mode = i;

            if (score > 0)
            {
                OkHttpClient client = new OkHttpClient();
                String url = url(code, score, i);

                Request request = new Request.Builder().url(url).build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        response.close();
                        // Only an accepted report clears; a refused one stays pending
                        if (!response.isSuccessful()) {
                            return;
                        }
                        SharedPreferences.Editor editor = pref.edit();
                        // Setting 0 marks the mode as clear, which matches the score > 0 check
                        // above.
                        editor.putInt("pendingReport-" + mode, 0);
                        if (!editor.commit()) {
                            editor.apply();
                        }
                    }
                });
            }
        }
    }

    public static String getSHA(String input) {
        try {
            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            byte[] digest = sh.digest(input.getBytes());
            // Signum 1 reads the digest as a positive number, so a leading byte such as 0xFF never
            // yields a minus sign.
            BigInteger number = new BigInteger(1, digest);
            String sha256 = number.toString(16);

            // toString(16) drops leading zeros, and this loop restores 64 hex digits. For example,
            // a digest starting with byte 0x0a gives "a..." and gets one "0" back.
            while(sha256.length() < 64) {
                sha256 = "0"+sha256;
            }

            return sha256;

        } catch (NoSuchAlgorithmException ex) {
            System.out.println("Exception thrown for incorrect algorithm: " + ex);

            // Callers receive this fixed text in place of a hash instead of an exception.
            return "NoSuchAlgorithmException";
        }
    }

    protected String getSaltString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        // Each of the 16 characters is drawn on its own from 36 uppercase letters and digits.
        while (salt.length() < 16) { // length of the random string.
            int index = rnd.nextInt(SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }

    String url(String code, int score, int mode)
    {
        // A fresh game id per call means resending the same score yields a different URL and hash.
        String game = getSaltString();
        // The hash signs code, score and the random game id with a shared secret
        String SHAsource = code + score + game + "YOUR_SCORE_SECRET";
        String SHA256 = getSHA(SHAsource);
        // mode travels in the query but is not part of the hashed source.
        String url = "http://api.scores.example/onebrain/score.php?code="+code+"&score="+String.valueOf(score)+"&mode="+String.valueOf(mode)+"&game="+game+"&hash="+SHA256;
        Log.d("myTag123-score", url);
        return url;
    }
}

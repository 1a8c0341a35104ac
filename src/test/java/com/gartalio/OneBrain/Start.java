package com.gartalio.OneBrain;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start here, where Robolectric stands in for Android: it runs the game-server
 * stand-in, starts the app as Android does (the Reporter application, then the manifest's
 * launcher activity) and prints what the menu shows. Not a test: the README's start runs it.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(0);
        server.pointAppHere();
        Result result = JUnitCore.runClasses(Menu.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Menu {

        @Test
        public void show() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The activity is taken from the manifest's launch intent, not named, so whatever
            // activity the manifest launches is the one shown.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();

            // Printing waits until the rank text leaves Loading..., so the rank shown is the
            // server's answer; waitFor fails the run after about five seconds.
            AppTest.waitFor(() -> !AppTest.text(menu, R.id.rankTextView).equals("Loading..."));
            System.out.println(app.getString(R.string.app_name) + " menu");
            print(menu.findViewById(android.R.id.content));
        }

        /**
         * The tree is walked depth first, and a group prints only through its children. The order
         * of tests matters: ToggleButton is a Button and Button is a TextView, so each narrower
         * type and the sound button are checked before the wider types; views of any other type
         * print nothing.
         */
        private static void print(View view) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            } else if (view instanceof ToggleButton) {
                ToggleButton toggle = (ToggleButton) view;
                System.out.println("  (" + (toggle.isChecked() ? "x" : " ") + ") " + toggle.getText());
            } else if (view.getId() == R.id.soundBtn) {
                System.out.println("  [" + ((Button) view).getText() + "] picture: " + AppTest.picture(view));
            } else if (view instanceof Button) {
                System.out.println("  [" + ((Button) view).getText() + "]");
            } else if (view instanceof TextView) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
    }
}

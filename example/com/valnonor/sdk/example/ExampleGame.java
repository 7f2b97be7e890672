package com.valnonor.sdk.example;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valnonor.sdk.stub.StubPlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game: starts the stub platform server, points the SDK at it, starts the game
 * under Robolectric, taps the float ball and prints what the home page shows.
 * Run it with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void run() throws Exception {
        // Started first so its base URL exists before the SDK is pointed at it.
        StubPlatformServer server = StubPlatformServer.start();
        // Set before the activity is built, since setup() runs onCreate, which starts the SDK.
        System.setProperty("valnonor.api.base", server.baseUrl());
        try {
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
            // The float ball is the first window: the SDK adds it before the game's own.
            List<View> views = windows.getViews();
            // The ball's listener hides the ball and adds the home page as a new window.
            views.get(0).performClick();

            // The home page is the window added last, by the click above.
            View home = windows.getViews().get(windows.getViews().size() - 1);
            // The home page loads its data off the UI thread; the UI thread runs what it posts.
            for (int i = 0; i < 200 && text(home, "main_gonglue1").isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            String[] shown = {"main_user", "main_ttb", "ptb_number", "djq_number", "fuli_number",
                    "red_point_message", "new_message", "id_card_text", "main_fanli",
                    "main_gonglue1", "main_li1_tag", "main_gonglue2", "main_li2_tag", "main_gonglue3", "main_li3_tag"};
            for (String id : shown) {
                System.out.println(id + ": " + text(home, id));
            }
        } finally {
            // Runs in finally, so a failing step does not leave the server running.
            server.stop();
        }
    }

    private static String text(View root, String id) {
        // A name with no matching id gives 0. findViewById then finds nothing and the next call
        // throws.
        int viewId = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }
}

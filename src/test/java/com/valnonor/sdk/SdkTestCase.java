package com.valnonor.sdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonor.sdk.example.ExampleGameActivity;
import com.valnonor.sdk.floatwindow.FloatWindowManager;
import com.valnonor.sdk.stub.StubPlatformServer;
import com.valnonor.sdk.ui.HomePageWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test the way a user gets there: the stub server runs, the example game signs in as
 * the seed account and starts the SDK, and the float ball is tapped to open the home page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected StubPlatformServer server;
    protected Activity game;
    protected View home;

    @Before
    public void startGame() {
        // start() binds port 0, so every test gets its own free port and a fresh copy of the seed
        // state, and the base URL below must be set again each time.
        server = StubPlatformServer.start();
        System.setProperty("valnonor.api.base", server.baseUrl());
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        ball().performClick();
        home = topWindow();
        // Both texts are filled only after server replies that come back on other threads, so a
        // plain idle() would not be enough here.
        waitUntil(() -> text(home, "main_ttb").equals("UID: 880001") && !text(home, "main_gonglue1").isEmpty());
    }

    @After
    public void stopGame() throws Exception {
        // Static fields keep their values from one test to the next, so every singleton and flag a
        // test may change is put back to its start value here.
        FloatWindowManager.release();
        Field manager = ValnonorSDKManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        HomePageWindow.instance = null;
        HomePageWindow.isIdVerified = false;
        ValnonorSDKAppService.showFloatWindow = true;
        server.stop();
    }

    protected List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(game.getWindowManager());
        return windowManager.getViews();
    }

    protected View topWindow() {
        List<View> views = windows();
        // Windows are listed in the order they were added, so the last one is the newest page.
        return views.get(views.size() - 1);
    }

    protected View ball() {
        return windows().get(0);
    }

    protected View view(View root, String id) {
        return root.findViewById(game.getResources().getIdentifier(id, "id", game.getPackageName()));
    }

    protected String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    protected void tap(View root, String id) {
        view(root, id).performClick();
        idle();
    }

    /**
     * Runs what the UI thread has been given, including what background loads post back.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the pages' 500 ms close animations run out.
     */
    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Up to 400 rounds of 25 ms, about 10 s of real time. The sleep gives the server's threads
     * time to answer, since idle() alone would only rerun the same queue.
     */
    protected void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * Waits until every load started so far has come back and been run: the loads run one after
     * another, so an empty task queued behind them ends last.
     */
    protected void afterLoads() {
        // A one-element array, because the anonymous task can change captured state only through a
        // final reference.
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitUntil(() -> done[0]);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The text of row i of a list, as its adapter draws it.
     */
    protected String row(ListView list, int i, String id) {
        // A null recycled view makes the adapter build a fresh row, so the text follows its
        // current data even when the list has not been laid out.
        return text(list.getAdapter().getView(i, null, list), id);
    }

    /**
     * Scrolls the list to its end and lets it come to rest, as a user's fling does.
     */
    protected void scrollToEnd(ListView list) throws Exception {
        // This reads a private framework field; if the page set no scroll listener, this gives
        // null and the calls below throw.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
        int count = list.getAdapter().getCount();
        // Reports every row as visible, so the last row counts as reached, then reports that
        // scrolling has stopped.
        listener.onScroll(list, 0, count, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Lays a window's view out on a 1080x1920 screen (measure mode EXACTLY for a page, AT_MOST for
     * a dialog), and checks that every cell of the grid ends inside the grid.
     */
    protected void assertCellsInsideGrid(View window, ViewGroup grid, int mode) {
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, mode), View.MeasureSpec.makeMeasureSpec(1920, mode));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertTrue("cell " + i, grid.getChildAt(i).getRight() <= grid.getWidth());
        }
    }

    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Takes a user's step while every request fails (the stub serves nothing under /down), and
     * waits for the loads it starts.
     */
    protected void offline(Step step) throws Exception {
        System.setProperty("valnonor.api.base", server.baseUrl() + "/down");
        step.run();
        // Waits for the step's loads before restoring the base, so none of them reaches the
        // working address. If the step throws, the base is not restored here, but the next test's
        // startGame sets it again.
        afterLoads();
        System.setProperty("valnonor.api.base", server.baseUrl());
    }

    /**
     * Pulls the page's list down to refresh it.
     */
    protected void pull(View page) throws Exception {
        // The refresh is started directly and not waited for, so callers follow it with
        // afterLoads().
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(page, "swipeRefreshLayout"))).onRefresh();
    }
}

/*
 * Launches AudioplayerActivity through its full Robolectric lifecycle with ServiceHost driving its
 * services, lets work and delayed messages settle, optionally taps one grid tile, then prints what
 * the screen shows. The output covers the grid tile texts, the media title and artist views,
 * whether Previous and Next are enabled, the last dialog still showing and the latest toast.
 */
package com.velterex.songspop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Launcher, not a test: starts the player screen in its host (Robolectric and ServiceHost) and
 * prints what it shows. Needs the track server of the README; -Dtap=N taps track N (from 0) first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Installed before the activity is built, so services it starts or binds during setup are
        // hosted.
        ServiceHost host = ServiceHost.install(RuntimeEnvironment.getApplication());
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        settle(host);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            RecyclerView grid = activity.findViewById(R.id.track_grid);
            // The number picks a laid-out child view of the grid, not an adapter position; a value
            // that is not a number makes parseInt throw.
            grid.getChildAt(Integer.parseInt(tap)).performClick();
            settle(host);
        }
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        System.out.println("Tracks in the grid:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child is cast to TextView, so this printout needs tiles that are
            // TextViews.
            System.out.println("  " + i + ": " + ((TextView) grid.getChildAt(i)).getText());
        }
        System.out.println("Media views: " + text(activity, R.id.media_title) + " / " + text(activity, R.id.media_artist));
        System.out.println("Previous enabled: " + activity.findViewById(R.id.previous_button).isEnabled()
                + ", Next enabled: " + activity.findViewById(R.id.next_button).isEnabled());
        Integer dialogId = shadowOf(activity).getLastShownDialogId();
        // Only a dialog shown by id through the activity is found here; a null id means none was
        // shown that way.
        Dialog dialog = dialogId == null ? null : shadowOf(activity).getDialogById(dialogId);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Open dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Five rounds of running to idle, each followed by moving the main clock 100 ms, so messages
     * delayed up to about 500 ms come due and the work they start is run.
     */
    private static void settle(ServiceHost host) {
        for (int i = 0; i < 5; i++) {
            host.runUntilIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String text(AudioplayerActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Both INVISIBLE and GONE views print as (hidden) instead of their text.
        return view.getVisibility() == View.VISIBLE ? "'" + view.getText() + "'" : "(hidden)";
    }

    /**
     * Walks the view tree depth first and prints only TextViews with non-empty text.
     */
    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package com.pritatra.mc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches StartActivity as the launcher does, lets its background
 * work finish, starts each activity the app starts in turn, and prints each screen with its
 * visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.app(), StartActivity.class.getName());
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen: " + type.getSimpleName() + " " + Host.texts(activity));
            intent = nextStarted();
        }
    }

    /** The next activity the app starts within a few seconds, or null. */
    private static Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Host.waitFor(() -> true);
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }
}

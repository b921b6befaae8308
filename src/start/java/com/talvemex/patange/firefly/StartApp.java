/*
 * Launches the activity the manifest marks as launcher, under the real Application class, then
 * pumps the main looper for about two seconds so start-up work can post its results. After that it
 * prints the Application class, the activity class and a walk of the visible views. print goes
 * depth-first from the decor view: text views with text print their class, text and enabled state,
 * groups pass to their children, and other leaf views print only their class.
 */
package com.talvemex.patange.firefly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as its host: the manifest's launcher activity
 * under the app's Application class. Prints what the screen shows. Run by `mvn test -Pstart`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is looked up by name from the launch intent, so the run follows whatever
        // activity the manifest names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Let the start-up's background checks finish and post their results.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 100 ms give about two seconds; each idle runs whatever background
            // work has posted to the main thread by then.
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idle();
        }
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + " \""
                    + ((TextView) view).getText() + "\"" + (view.isEnabled() ? " (enabled)" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (!(view instanceof TextView)) {
            // A TextView with empty text passes none of the branches and prints nothing, while
            // other leaf views print just their class name.
            System.out.println("  " + view.getClass().getSimpleName());
        }
    }
}

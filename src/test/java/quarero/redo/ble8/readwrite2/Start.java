/*
 * Builds the app's launcher activity under Robolectric and prints every visible text on its window
 * to standard output, depth first, under a header naming the activity.
 */
package quarero.redo.ble8.readwrite2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: the manifest's launcher activity in Robolectric, on a phone with BLE and
 * Bluetooth on, then prints the texts on its screen. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ScaleHost.phone();
        Context app = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity for this package; otherwise launch is null
        // and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is passed on, so getIntent() in the activity returns it; setup() runs
        // create, start and resume before get().
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ScaleHost.idle();
        System.out.println("==== " + launch.getComponent().getShortClassName() + " ====");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here skips the whole subtree, so children of a GONE or INVISIBLE view are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it extends TextView; it prints its hint in brackets,
        // then its text.
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}

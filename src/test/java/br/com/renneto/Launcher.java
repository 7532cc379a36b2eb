package br.com.renneto;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.renneto.view.MainActivity;

/**
 * Starts the app as its launcher icon would and prints what the first screen shows. Not part of
 * the test run: mvn test -Dtest=Launcher (the server's stand-in at relatos.server, by default
 * http://localhost:8080).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so the first screen is
        // attached before printing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.findViewById(R.id.tela));
    }

    private static void print(View view) {
        // Views that are not VISIBLE are skipped along with all their children, so only what a
        // user sees is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView) {
            // Clickable text is marked so buttons stand apart from labels.
            System.out.println(((TextView) view).getText() + (view.isClickable() ? " (botão)" : ""));
        }
    }
}

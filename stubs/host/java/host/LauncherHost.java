/*
 * The start command's host: Robolectric stands in for the Android device. It starts the dispatch
 * stand-in (stubs/dispatch) in this JVM, opens the app's launcher as the platform would and prints
 * what the screen shows. Run it with `bash stubs/start` (README).
 */
package host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mibenix.taxiseguro.taxsur.driver.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherHost {

    @Test
    public void openLauncher() {
        DispatchServer.startIfNotRunning();
        SignInActivity launcher = Robolectric.buildActivity(SignInActivity.class).setup().get();
        System.out.println("== " + launcher.getTitle() + " (" + launcher.getClass().getSimpleName() + ")");
        print(launcher.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

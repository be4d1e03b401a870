/*
 * Builds the Login activity through Robolectric's full lifecycle and prints its view tree to
 * standard output. Each view that has an app resource id or shows text gets one line, and each
 * nesting level adds two spaces of indent.
 */
package com.velvarex.velvarex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvarex.velvarex.views.Login;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start: launches the app's launcher screen against the stub server and prints it. */
public class Start extends AppTestBase {

    @Test
    public void start() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        System.out.println("Screen: " + login.getClass().getSimpleName() + " - " + login.getTitle());
        print(login.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        String text = !(view instanceof TextView) ? "" : " \"" + ((TextView) view).getText() + "\""
                + (((TextView) view).getHint() == null ? "" : " hint \"" + ((TextView) view).getHint() + "\"");
        // Ids above 0x7f000000 belong to the app's own resources, which getResourceEntryName can
        // name; other views print only when they carry text.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000 || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + (view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "")
                    + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

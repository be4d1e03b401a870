/*
 * Drives the in-app update check end to end. Each test registers a user through WebService and
 * writes a version.ms file into a folder that it hands to the stub server. It then logs in through
 * the Login screen and reads the dialogs that the menu screen shows. The field shown holds the
 * last dialog seen, and nextDialog waits for a different one, so logIn must run first to set that
 * baseline. The updaters live in static fields of the menu activities, so they are cleared before
 * every test.
 */
package com.velvarex.velvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvarex.velvarex.objects.Car;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.objects.Passenger;
import com.velvarex.velvarex.views.Login;
import com.velvarex.velvarex.views.MenuTabPassenger;
import com.velvarex.velvarex.views.MenuTaxi;
import com.velvarex.velvarex.webservice.WebService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.melrora.update.Update;

import stubserver.StubServer;

public class UpdateJobTest extends AppTestBase {

    /**
     * The install intent opens this prefix followed by the file named in version.ms, for example
     * DIR + "taxi-1.0b.apk".
     */
    private static final String DIR = "http://www.update.example/mobile/android/update/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The updater is kept in a static field of each menu: a fresh process has none. */
    @Before
    public void forgetUpdaters() throws Exception {
        // The field is static, so the instance argument is null; with null stored, the menu
        // behaves as on its first opening.
        updater(MenuTabPassenger.class).set(null, null);
        updater(MenuTaxi.class).set(null, null);
    }

    private static Field updater(Class<?> menu) throws Exception {
        // Throws NoSuchFieldException if the menu class has no field named update, which fails the
        // test in @Before.
        Field f = menu.getDeclaredField("update");
        f.setAccessible(true);
        return f;
    }

    /**
     * The descriptor is one line of semicolon-separated name=value pairs. The file is written
     * before setUpdateFolder, so the server never sees the folder without it.
     */
    private void versionFile(String text) throws Exception {
        Files.write(folder.getRoot().toPath().resolve("version.ms"), text.getBytes(StandardCharsets.UTF_8));
        StubServer.setUpdateFolder(folder.getRoot().toPath());
    }

    /** The last dialog seen by the test (the login's progress dialog at first). */
    private AlertDialog shown;

    /**
     * Fills in the credentials, taps the login button and launches the activity that the login
     * started.
     */
    private Activity logIn(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.valueLogin)).setText(user);
        ((EditText) login.findViewById(R.id.valuePassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        Intent next = nextStarted(login);
        // The login's progress dialog is recorded before the next activity launches, so that the
        // update dialog the menu shows on opening counts as new.
        shown = ShadowAlertDialog.getLatestAlertDialog();
        return launch(next);
    }


    private static void checkFromMenu(Activity menuScreen) {
        // A PopupMenu serves only as a source of an empty Menu. onCreateOptionsMenu must fill it
        // first, or findItem(R.id.update) returns null.
        Menu menu = new PopupMenu(menuScreen, menuScreen.getWindow().getDecorView()).getMenu();
        menuScreen.onCreateOptionsMenu(menu);
        menuScreen.onOptionsItemSelected(menu.findItem(R.id.update));
    }

    /** Waits for the next dialog to show and returns it. */
    private AlertDialog nextDialog() {
        AlertDialog previous = shown;
        // Both checks are needed: a newer dialog object that is not yet showing, or the same
        // dialog seen again, must not end the wait.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shown = ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog) {
        // Assumes the dialog's custom view is a LinearLayout whose first child is the message
        // TextView; any other layout throws ClassCastException.
        LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    @Test
    public void passengerMenuChecksForUpdateOnOpenAndFromTheMenu() throws Exception {
        // The registration is only required to return a positive value before anything else runs.
        assertTrue(WebService.registerPassenger(new Passenger(0, "anna", Passenger.SEX_WOMAN, 1980, "IT", false, "Nowak"),
                "secret", "", 0f, 0, false, new double[] {0, 10}) > 0);
        // The app is version 1.0-1 here, so name 1.1 is newer and the passenger menu offers the
        // update as soon as it opens.
        versionFile("versionName=1.1;versionCode=1;file=taxi-1.1.apk;changes=Faster orders");

        Activity menu = logIn("anna", "secret");
        AlertDialog update = nextDialog();
        assertEquals("A new version is available: 1.1-1\nYour version: 1.0-1\nLatest changes: Faster orders", text(update));
        assertEquals("Cancel", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Same name and same code: a manual check reports that nothing is newer.
        versionFile("versionName=1.0;versionCode=1;file=taxi-1.0.apk;changes=-");
        checkFromMenu(menu);
        AlertDialog newest = nextDialog();
        assertEquals("You have the newest version", text(newest));
        newest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Without an update folder the server cannot answer, and the menu shows the connection
        // error.
        StubServer.setUpdateFolder(null);
        checkFromMenu(menu);
        AlertDialog error = nextDialog();
        assertEquals("Cannot connect to the update server", text(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Same name 1.0 but code 2 > 1, so the update is offered; Update opens DIR + file with
        // ACTION_VIEW and finishes the menu.
        versionFile("versionName=1.0;versionCode=2;file=taxi-1.0b.apk;changes=Fixes");
        checkFromMenu(menu);
        update = nextDialog();
        assertEquals("A new version is available: 1.0-2\nYour version: 1.0-1\nLatest changes: Fixes", text(update));
        Button install = update.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Update", install.getText().toString());
        install.performClick();
        Intent open = nextStarted(menu);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(DIR + "taxi-1.0b.apk", open.getDataString());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void driverMenuChecksQuietlyOnOpenAndComparesVersionsPartByPart() throws Exception {
        assertTrue(WebService.registerDriver(new Driver(0, "jan", "Jan", "Kowalski", "L-1", 0, 0, 2.5),
                new Car(0, "Skoda", "Octavia", "black", null, "WA 123", 4, true, 0), "secret") > 0);
        versionFile("versionName=1.0;versionCode=1;file=taxi-1.0.apk;changes=-");
        // The driver menu is opened with the same stub version 1.0-1 as the app, so the check on
        // opening must stay silent.
        startTaxiService(-1);

        Activity menu = logIn("jan", "secret");
        AlertDialog before = shown;
        Update update = (Update) updater(MenuTaxi.class).get(null);
        // Waits for the background check, then drains the main looper so that any dialog it had
        // queued would already be showing before the comparison.
        waitUntil(update::isUpdateChecked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no dialog for the newest version on open", before, ShadowAlertDialog.getLatestAlertDialog());

        // Each row holds a name, a code and the expected first line against the app's 1.0-1. Names
        // are compared part by part: 1.0.1 beats 1.0, and 0.9 loses despite code 5. The code
        // decides only between equal names: 1 equals 1.0, and code 0 < 1 means not newer. Name 1.2
        // wins even with code 0.
        String[][] cases = {
                {"1.0.1", "1", "A new version is available: 1.0.1-1"},
                {"0.9", "5", "You have the newest version"},
                {"1", "1", "You have the newest version"},
                {"1.0", "0", "You have the newest version"},
                {"1.2", "0", "A new version is available: 1.2-0"},
        };
        for (String[] c : cases) {
            versionFile("versionName=" + c[0] + ";versionCode=" + c[1] + ";file=taxi.apk;changes=-");
            checkFromMenu(menu);
            AlertDialog dialog = nextDialog();
            // The name-code pair is the assertion message, so a failure shows which row broke;
            // only the dialog's first line is compared.
            assertEquals(c[0] + "-" + c[1], c[2], text(dialog).split("\n")[0]);
            // Dismissed rather than answered, so each row starts from a closed dialog and
            // nextDialog waits for a new one.
            dialog.dismiss();
        }
    }
}

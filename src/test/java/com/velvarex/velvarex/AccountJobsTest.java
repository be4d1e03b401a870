/*
 * Drives the account screens end to end under Robolectric. Helpers register users directly through
 * WebService. The tests then click through Login, RoleChooser and the register forms, starting
 * each next screen from the intent the previous one started, as Android would. receiveResult hands
 * a finished screen's result back to its starter. The Google tests also pass through
 * PrepareRequestTokenActivity and the stub server's authorize page. Many checks poll with
 * waitUntil because their results appear after the click returns.
 */
package com.velvarex.velvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvarex.google.userinfo.PrepareRequestTokenActivity;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Car;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Passenger;
import com.velvarex.velvarex.views.DriverRating;
import com.velvarex.velvarex.views.FavouriteOrdersPassenger;
import com.velvarex.velvarex.views.HistoryPassenger;
import com.velvarex.velvarex.views.HistoryTaxi;
import com.velvarex.velvarex.views.Login;
import com.velvarex.velvarex.views.MenuGroupPassenger;
import com.velvarex.velvarex.views.MenuTabPassenger;
import com.velvarex.velvarex.views.MenuTaxi;
import com.velvarex.velvarex.views.OrdersList;
import com.velvarex.velvarex.views.Preferences;
import com.velvarex.velvarex.views.RegisterPassenger;
import com.velvarex.velvarex.views.RegisterTaxi;
import com.velvarex.velvarex.views.RoleChooser;
import com.velvarex.velvarex.views.SettingsPassenger;
import com.velvarex.velvarex.views.SettingsTaxi;
import com.velvarex.velvarex.webservice.WebService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs: log in, log out, register a passenger or a driver, fill a register form from Google. */
public class AccountJobsTest extends AppTestBase {

    /** The device's media provider as far as Android's Intent uses it: a file given to the camera is scanned into a content Uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Null until the register screen calls the provider with a file path. The camera test
         * writes its PNG to that path afterwards.
         */
        File scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Records the path the app passed in and answers with a fixed content Uri under
            // EXTRA_STREAM. The method name and extras are ignored.
            scanned = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining provider operations are unused here and return empty results.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The Robolectric application, used for resources, default preferences and the content
     * resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Test
    public void driverAndPassengerLogInToTheirMenus() {
        // Both users exist on the server before Login opens. The ids returned here are what the
        // menus must carry.
        int driverId = registerDriver("jan@taxi.pl", "secret");
        int passengerId = registerPassenger("ola@mail.pl", "pass");
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        MenuTaxi driverMenu = openDriverMenu(logIn(login, "jan@taxi.pl", "secret"));
        assertTabs(driverMenu, "orders", OrdersList.class, "history", HistoryTaxi.class,
                "driverRating", DriverRating.class, "settings", SettingsTaxi.class);
        // The menu passes the id to its settings tab under "driverId", while Login's intent names
        // it "driver_id" (see openDriverMenu).
        assertEquals(driverId, tabActivity(driverMenu, "settings").getIntent().getIntExtra("driverId", -1));

        // The same Login screen is reused for the second user; its intent carries the id under
        // "passenger_id".
        Intent passenger = logIn(login, "ola@mail.pl", "pass");
        assertEquals(passengerId, passenger.getIntExtra("passenger_id", -1));
        MenuTabPassenger passengerMenu = launch(passenger);
        assertTabs(passengerMenu, "menu", MenuGroupPassenger.class, "favourites", FavouriteOrdersPassenger.class,
                "history", HistoryPassenger.class, "settings", SettingsPassenger.class);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        registerPassenger("ola@mail.pl", "pass");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        setText(login, R.id.valueLogin, "ola@mail.pl");
        setText(login, R.id.valuePassword, "wrong");
        login.findViewById(R.id.buttonLogin).performClick();

        // The error toast shows up after the click returns, so the test polls for it before
        // comparing it with the entry at index 13 of R.array.errors.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getResources().getStringArray(R.array.errors)[13], ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedCredentialsLogInAgainAndAnotherUserEmptiesTheDatabase() {
        // ola is the first passenger registered in this test; the id 1 expected below is what the
        // saved login leads to.
        registerPassenger("ola@mail.pl", "pass");
        int other = registerPassenger("ewa@mail.pl", "pass2");
        logIn(Robolectric.buildActivity(Login.class).setup().get(), "ola@mail.pl", "pass");
        DatabaseAdapter db = new DatabaseAdapter(app);
        db.open();
        Order order = new Order();
        order.setOrderID(5);
        // A single local order, whose survival shows whether the local data was kept or cleared.
        db.insertOrUpdateDatabaseObject(order);

        Login again = Robolectric.buildActivity(Login.class).setup().get();
        // A fresh Login starts the menu at once from the saved credentials, and the local order
        // stays because the user is the same.
        assertEquals(1, nextStarted(again).getIntExtra("passenger_id", -1));
        assertEquals(1, db.getCount(DatabaseAdapter.ORDERS, null));

        assertEquals(other, logIn(again, "ewa@mail.pl", "pass2").getIntExtra("passenger_id", -1));
        // Logging in as a different user empties the local orders table.
        assertEquals(0, db.getCount(DatabaseAdapter.ORDERS, null));
        db.close();
    }

    @Test
    public void menuLogoutOrBackReturnsToTheLoginScreen() {
        registerDriver("jan@taxi.pl", "secret");
        registerPassenger("ola@mail.pl", "pass");
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        Intent driver = logIn(login, "jan@taxi.pl", "secret");
        MenuTaxi driverMenu = openDriverMenu(driver);
        // Three ways out are checked in turn: the driver menu's logout item, Back on the driver's
        // orders tab, and Back on the passenger menu. Each must lead back to a Login that stays
        // open.
        shadowOf((Activity) driverMenu).clickMenuItem(R.id.logout);
        returnTo(login, driver, driverMenu);

        driver = logIn(login, "jan@taxi.pl", "secret");
        driverMenu = openDriverMenu(driver);
        tabActivity(driverMenu, "orders").onBackPressed();
        returnTo(login, driver, driverMenu);

        Intent passenger = logIn(login, "ola@mail.pl", "pass");
        MenuTabPassenger passengerMenu = launch(passenger);
        passengerMenu.onBackPressed();
        returnTo(login, passenger, passengerMenu);
    }

    @Test
    public void registerPassengerChecksTheFormThenRegistersAndLogsIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.buttonRegister).performClick();
        RoleChooser chooser = launch(nextStarted(login));
        chooser.findViewById(R.id.passenger).performClick();
        Intent registerIntent = nextStarted(chooser);
        RegisterPassenger register = launch(registerIntent);

        assertFormMessage(register, R.id.registerPassengerRegisterPassenger, R.string.no_login_given);
        setText(register, R.id.registerPassengerLogin, "ola");
        assertFormMessage(register, R.id.registerPassengerRegisterPassenger, R.string.login_incorrect);
        setText(register, R.id.registerPassengerLogin, "ola@mail.pl");
        assertFormMessage(register, R.id.registerPassengerRegisterPassenger, R.string.no_password_given);
        setText(register, R.id.registerPassengerPassword1, "pass");
        setText(register, R.id.registerPassengerPassword2, "other");
        assertFormMessage(register, R.id.registerPassengerRegisterPassenger, R.string.passwords_not_the_same);

        setText(register, R.id.registerPassengerPassword2, "pass");
        register.findViewById(R.id.registerPassengerRegisterPassenger).performClick();
        // On success the form starts the screen held in back and finishes. back is launched below
        // and must open the passenger menu.
        Intent back = nextStarted(register);
        assertEquals(register.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
        finishInto(chooser, registerIntent, register);

        Intent menu = nextStarted(launch(back));
        assertEquals(MenuTabPassenger.class.getName(), menu.getComponent().getClassName());
        // The id is 1 because this is the first and only passenger the test registers.
        assertEquals(1, menu.getIntExtra("passenger_id", -1));
    }

    @Test
    public void registerDriverWithAPhotoThenSeesCarAndPhotoInSettings() throws IOException {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.buttonRegister).performClick();
        RoleChooser chooser = launch(nextStarted(login));
        chooser.findViewById(R.id.taxiDriver).performClick();
        Intent registerIntent = nextStarted(chooser);
        RegisterTaxi register = launch(registerIntent);
        setText(register, R.id.registerTaxiLoginTaxi, "jan@taxi.pl");
        setText(register, R.id.registerTaxiPasswordTaxi1, "secret");
        setText(register, R.id.registerTaxiPasswordTaxi2, "secret");
        setText(register, R.id.registerTaxiDriverName, "Jan");
        setText(register, R.id.registerTaxiDriverSurname, "Nowak");
        setText(register, R.id.registerTaxiDriverLicenseNo, "L-1");
        setText(register, R.id.registerTaxiCarPlate, "WA 123");
        setText(register, R.id.registerTaxiCarBrand, "Skoda");
        setText(register, R.id.registerTaxiCarModel, "Octavia");
        // Every field but the colour is filled, so the form still refuses with the all-fields
        // message.
        assertFormMessage(register, R.id.registerTaxiRegister, R.string.no_all_fields_completed);
        setText(register, R.id.registerTaxiCarColor, "white");
        // The same three bars are read back from the settings screen at the end.
        int[] bars = {R.id.registerTaxiTariffCost, R.id.registerTaxiStartCost, R.id.registerTaxiPassengersAmount};
        int[] progress = {8, 15, 2}; // 2.00 a km, 5.50 to start, 5 seats
        for (int i = 0; i < bars.length; i++) {
            ((SeekBar) register.findViewById(bars[i])).setProgress(progress[i]);
        }

        // The gallery hands back a content Uri; the camera writes to the file it was given.
        register.findViewById(R.id.buttonFolder).performClick();
        // The gallery returns a content Uri. The shadow resolver below serves a 40x30 PNG for it,
        // so a width of 40 proves the picked image is shown.
        Intent pick = nextStarted(register);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri gallery = Uri.parse("content://media/external/images/media/7");
        byte[] galleryPng = png(40, 30);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gallery, () -> new ByteArrayInputStream(galleryPng));
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gallery));
        assertEquals(40, shownBitmap(register).getWidth());

        // The provider must be registered before the camera click, because media.scanned is read
        // right after it.
        MediaScanner media = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        register.findViewById(R.id.buttonCamera).performClick();
        Intent camera = nextStarted(register);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (FileOutputStream out = new FileOutputStream(media.scanned)) {
            out.write(png(64, 48));
        }
        // The camera result carries no data and the screen reads the file it handed out. A width
        // of 64 shows the new photo replaced the gallery one.
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(64, shownBitmap(register).getWidth());

        register.findViewById(R.id.registerTaxiRegister).performClick();
        Intent back = nextStarted(register);
        assertEquals(register.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
        finishInto(chooser, registerIntent, register);

        // The settings tab fills in after it opens, so the brand is awaited before the other
        // fields are read.
        MenuTaxi menu = openDriverMenu(nextStarted(launch(back)));
        Activity settings = tabActivity(menu, "settings");
        waitUntil(() -> ((TextView) settings.findViewById(R.id.registerTaxiCarBrand)).getText().toString().equals("Skoda"));
        assertEquals("white", ((TextView) settings.findViewById(R.id.registerTaxiCarColor)).getText().toString());
        assertEquals("WA 123", ((TextView) settings.findViewById(R.id.registerTaxiCarPlate)).getText().toString());
        for (int i = 0; i < bars.length; i++) {
            assertEquals(progress[i], ((SeekBar) settings.findViewById(bars[i])).getProgress());
        }
        // 64x48 is the camera image, so the last chosen photo is the one registered and shown
        // again.
        assertEquals(64, shownBitmap(settings).getWidth());
        assertEquals(48, shownBitmap(settings).getHeight());
    }

    @Test
    public void aTakenLoginShowsDuplicateDataOnEitherForm() {
        registerPassenger("ola@mail.pl", "pass");
        // The message expected for a taken login. Both forms must show it and stay open.
        String duplicate = app.getResources().getStringArray(R.array.errors)[7];

        RegisterPassenger passenger = launch(new Intent(app, RegisterPassenger.class));
        setText(passenger, R.id.registerPassengerLogin, "ola@mail.pl");
        setText(passenger, R.id.registerPassengerPassword1, "x");
        setText(passenger, R.id.registerPassengerPassword2, "x");
        passenger.findViewById(R.id.registerPassengerRegisterPassenger).performClick();
        waitUntil(() -> duplicate.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(passenger.isFinishing());

        RegisterTaxi driver = launch(new Intent(app, RegisterTaxi.class));
        // All other driver fields get "x", so the taken login is the only thing left to fail.
        for (int field : DRIVER_FIELDS) {
            setText(driver, field, "x");
        }
        setText(driver, R.id.registerTaxiLoginTaxi, "ola@mail.pl");
        // The passenger form already left this same message as the latest toast; reset makes the
        // wait below see the driver form's own toast.
        ShadowToast.reset();
        driver.findViewById(R.id.registerTaxiRegister).performClick();
        waitUntil(() -> duplicate.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(driver.isFinishing());
    }

    @Test
    public void googleInfoFillsThePassengerForm() throws IOException {
        // This stub profile has no picture. The form should take the email, last name and sex from
        // it.
        StubServer.setGoogleProfile("ola@gmail.com", "Ola", "Kowalska", "female", null);
        ActivityController<RegisterPassenger> register = controller(new Intent(app, RegisterPassenger.class));
        register.get().findViewById(R.id.registerPassengerGetGoogleInfo).performClick();
        signInWithGoogle(register);

        waitUntil(() -> text(register.get(), R.id.registerPassengerLogin).equals("ola@gmail.com"));
        assertEquals("Kowalska", text(register.get(), R.id.registerPassengerLastname));
        assertTrue(((RadioButton) register.get().findViewById(R.id.registerPassengerSexFemale)).isChecked());
        // signInWithGoogle saw a stored token; once the form has used it, the test expects it to
        // be gone.
        assertEquals("", oauthToken());
    }

    @Test
    public void googleInfoFillsTheDriverFormWithThePicture() throws Exception {
        // This profile carries a 32x24 PNG as its picture, so a width of 32 proves the Google
        // picture is shown.
        StubServer.setGoogleProfile("jan@gmail.com", "Jan", "Nowak", "male", png(32, 24));
        ActivityController<RegisterTaxi> register = controller(new Intent(app, RegisterTaxi.class));
        register.get().findViewById(R.id.registerTaxiGetGoogleInfo).performClick();
        signInWithGoogle(register);

        waitUntil(() -> text(register.get(), R.id.registerTaxiLoginTaxi).equals("jan@gmail.com"));
        assertEquals("Jan", text(register.get(), R.id.registerTaxiDriverName));
        assertEquals("Nowak", text(register.get(), R.id.registerTaxiDriverSurname));
        assertEquals(32, shownBitmap(register.get()).getWidth());

        // The next driver registers without a photo and does not get this Google picture.
        completeAndRegister(register.get());
        RegisterTaxi next = launch(new Intent(app, RegisterTaxi.class));
        setText(next, R.id.registerTaxiLoginTaxi, "ewa@taxi.pl");
        completeAndRegister(next);
        // Preferences is given the application context before the direct WebService call.
        Preferences.setContext(app);
        // Driver 2 is the second driver registered here. Its car photo must be absent or empty.
        byte[] photo = ((Car) WebService.driverFullInfo("driverId", 2)[1]).getCarPhoto();
        assertEquals(0, photo == null ? 0 : photo.length);
    }

    /**
     * Every required driver field except the login, which each test sets itself.
     */
    private static final int[] DRIVER_FIELDS = {R.id.registerTaxiPasswordTaxi1, R.id.registerTaxiPasswordTaxi2,
        R.id.registerTaxiDriverName, R.id.registerTaxiDriverSurname, R.id.registerTaxiDriverLicenseNo,
        R.id.registerTaxiCarPlate, R.id.registerTaxiCarBrand, R.id.registerTaxiCarModel, R.id.registerTaxiCarColor};

    /** Fills the driver form's empty fields and registers. */
    private static void completeAndRegister(RegisterTaxi form) {
        for (int field : DRIVER_FIELDS) {
            // Fields already filled, such as those taken from Google, keep their values.
            if (text(form, field).isEmpty()) setText(form, field, "x");
        }
        form.findViewById(R.id.registerTaxiRegister).performClick();
        nextStarted(form);
    }

    /** From the register screen's click: the token screen, the authorize page, the browser's return, the resumed form. */
    private void signInWithGoogle(ActivityController<? extends Activity> register) throws IOException {
        // The register screen has started the token screen; it is paused and stopped as if covered
        // by it.
        Intent start = nextStarted(register.get());
        register.pause().stop();
        ActivityController<PrepareRequestTokenActivity> prepare = controller(start);
        // The token screen opens the authorize URL with ACTION_VIEW, the way a browser would be
        // asked to.
        Intent browser = nextStarted(prepare.get());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // The redirect is not followed. Instead, the 302's Location header is taken as the
        // callback URL.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest routes the callback to the token screen, so a real browser's
        // return would reach it.
        assertEquals(PrepareRequestTokenActivity.class.getName(),
                app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        // Delivered as a new intent to the existing instance, as singleTask would do. The
        // access-token exchange then runs and closes the screen.
        prepare.newIntent(callback);
        waitUntil(() -> prepare.get().isFinishing());
        assertFalse(oauthToken().isEmpty());
        // The form comes back to the front, as it would when the token screen closes.
        register.restart().start().resume();
    }

    private String oauthToken() {
        // Empty string when no token is stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("oauth_token", "");
    }

    private static Intent logIn(Login login, String user, String password) {
        setText(login, R.id.valueLogin, user);
        setText(login, R.id.valuePassword, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return nextStarted(login);
    }

    /** The menu finished with its result, which Android hands to Login: Login stays for result 2. */
    private static void returnTo(Login login, Intent started, Activity menu) {
        // The menu must finish itself with ACTION_LOGOUT as its result code.
        assertTrue(menu.isFinishing());
        assertEquals(Login.ACTION_LOGOUT, shadowOf(menu).getResultCode());
        // The result goes back with the intent Login started, as Android would deliver it to
        // onActivityResult.
        shadowOf(login).receiveResult(started, shadowOf(menu).getResultCode(), null);
        assertFalse(login.isFinishing());
    }

    /** A registration finished with its result, which Android hands to RoleChooser: the chooser closes too. */
    private static void finishInto(RoleChooser chooser, Intent started, Activity register) {
        assertTrue(register.isFinishing());
        shadowOf(chooser).receiveResult(started, shadowOf(register).getResultCode(), null);
        assertTrue(chooser.isFinishing());
    }

    private static void assertFormMessage(Activity form, int button, int message) {
        form.findViewById(button).performClick();
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
        // A form error is only a toast: no screen is started and no dialog is shown.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The arguments alternate between a tab tag and the activity class expected for that tab.
     */
    private static void assertTabs(ActivityGroup menu, Object... tagsAndClasses) {
        for (int i = 0; i < tagsAndClasses.length; i += 2) {
            assertEquals(tagsAndClasses[i + 1], tabActivity(menu, (String) tagsAndClasses[i]).getClass());
        }
    }

    /** Shows one of the menu's tabs, once the menu has built them, and returns its activity. */
    private static Activity tabActivity(ActivityGroup menu, String tag) {
        TabHost host = menu.findViewById(android.R.id.tabhost);
        // The tabs are built after the menu starts, so this waits for all four; both menus have
        // four.
        waitUntil(() -> host.getTabWidget().getTabCount() == 4);
        host.setCurrentTabByTag(tag);
        return menu.getLocalActivityManager().getActivity(tag);
    }

    /** Starts the taxi service MenuTaxi starts and binds to, as Android would, then the menu. */
    private MenuTaxi openDriverMenu(Intent menu) {
        // The menu intent names the driver under "driver_id"; -1 is used if it is missing.
        startTaxiService(menu.getIntExtra("driver_id", -1));
        return launch(menu);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> controller(Intent intent) {
        try {
            // The intent must name a component. Its class is loaded, and the activity is built
            // with that intent and set up, so the extras reach onCreate.
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    private static Bitmap shownBitmap(Activity screen) {
        // Reads the image shown in taxiPhotograph; its width and height identify which PNG it came
        // from.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.taxiPhotograph)).getDrawable()).getBitmap();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An ARGB_8888 bitmap of the given size, compressed to PNG; the quality 100 has no effect
        // on lossless PNG.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void setText(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Registers straight through WebService and returns the id it gives back. The car has 4 seats.
     */
    private static int registerDriver(String user, String password) {
        Driver driver = new Driver();
        driver.setDriverLogin(user);
        driver.setName("Jan");
        driver.setSurname("Nowak");
        driver.setLicenseNo("L1");
        Car car = new Car();
        car.setCarBrand("Skoda");
        car.setCarModel("Octavia");
        car.setCarColor("white");
        car.setLicensePlateNo("WA123");
        car.setPassengersAmount(4);
        return WebService.registerDriver(driver, car, password);
    }

    private static int registerPassenger(String user, String password) {
        Passenger passenger = new Passenger();
        passenger.setPassengerLogin(user);
        passenger.setLastname("Kowalska");
        // Only the login and last name are set; the remaining arguments are fixed values these
        // tests do not check.
        return WebService.registerPassenger(passenger, password, "", 3.5f, 0, false, new double[] {2.4, 0});
    }
}

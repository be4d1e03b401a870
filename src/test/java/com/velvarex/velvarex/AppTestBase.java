/*
 * Base class for the app's Robolectric tests: it swaps in device-like behaviour for the geocoder,
 * the location manager and hosted activities, and gives subclasses helpers to drive the app.
 * Before each test it clears the geocoder places and the GpsLocation singleton, then starts and
 * resets the stub server. After each test it destroys the taxi service, if one was started, so its
 * timers stop. Tests start the service with startTaxiService before opening screens that bind to
 * it. They pump the main looper through waitUntil while background threads answer, and follow
 * screen changes with nextStarted and launch.
 */
package com.velvarex.velvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TabHost;

import com.velvarex.velvarex.backgroundworkers.TaxiService;
import com.velvarex.velvarex.gpslocation.GpsLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Shared set-up of the job tests: the stub server, waiting for the app's threads, next screens. */
@RunWith(StubRunner.class)
@Config(shadows = {AppTestBase.DeviceGeocoder.class, AppTestBase.Sdk22LocationManager.class,
        AppTestBase.HostedActivity.class, AppTestBase.RealTabActivity.class, AppTestBase.RealActivityGroup.class,
        AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class, AppTestBase.NoSdkSandbox.class})
public abstract class AppTestBase {

    // ---- device services and hosting, as Android gives them to this app ----

    /** The device's geocoder: by name the place whose first line matches, by position the nearest place. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so every Geocoder the app creates sees the same places; freshDevice replaces the
         * list before each test so places never carry over between tests.
         */
        static List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Sorts by planar distance in degrees (hypot of the latitude and longitude
            // differences), not by metres. For example, from (52.19, 21.0) a place at (52.2, 21.0)
            // is 0.01 away and comes before one at (52.3, 21.0), which is 0.11 away. At most max
            // places are returned, and an empty list when none are registered.
            return places.stream().sorted(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)))
                    .limit(max).collect(Collectors.toList());
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Exact, case-insensitive match on the first address line only, so a partial street
            // name finds nothing; matches keep their registration order.
            return places.stream().filter(a -> a.getAddressLine(0).equalsIgnoreCase(name)).limit(max).collect(Collectors.toList());
        }
    }

    /** An app that targets SDK 22 may still add GpsStatus listeners (Robolectric refuses them above SDK 30). */
    @Implements(LocationManager.class)
    public static class Sdk22LocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Reports the listener as added without recording it, so the app never receives
            // GpsStatus callbacks in tests.
            return true;
        }

        /**
         * Nothing to remove, since additions are never recorded.
         */
        @Implementation
        @Override
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /**
     * Tab hosts and activity groups run as on a device: their LocalActivityManager starts the hosted
     * activities (Robolectric's own TabHost, TabActivity and ActivityGroup shadows never start them,
     * its Activity shadow ignores the parent they are attached to, and its ActivityThread has no
     * system context for the SDK sandbox check that a device answers with false).
     */
    @Implements(Activity.class)
    public static class HostedActivity extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            // Reads Activity's own mParent field, which Activity.attach fills with the host when
            // an embedded activity is started. A tab's getParent therefore returns its TabActivity
            // or ActivityGroup, and a top-level screen gets null.
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    // Empty subclasses: registering them for TabActivity and ActivityGroup replaces Robolectric's
    // dedicated shadows, so the framework code runs while getParent still comes from
    // HostedActivity.
    @Implements(TabActivity.class)
    public static class RealTabActivity extends HostedActivity {}

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends HostedActivity {}

    // Empty shadows for TabHost and TabSpec replace Robolectric's own, leaving every framework
    // method of these classes to run unchanged.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    // The class is outside the public SDK, hence isInAndroidSdk = false.
    @Implements(value = android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** Each test is a freshly started app: no geocoder places and no GpsLocation yet. */
    @Before
    public void freshDevice() {
        // A new list rather than clear(), so a list a previous test still holds is not touched.
        DeviceGeocoder.places = new ArrayList<>();
        // Clears GpsLocation's static instance field by reflection, so state in one test's
        // singleton does not reach the next test.
        ReflectionHelpers.setStaticField(GpsLocation.class, "instance", null);
    }


    // JUnit runs these base-class @Before methods before a subclass's own, so the server is up
    // before any account is registered.
    @Before
    public void startStubServer() {
        StubServer.start();
        StubServer.reset();
    }

    // The running service, or null; startTaxiService sets it and stopTaxiService clears it, so at
    // most one exists per test.
    protected ServiceController<TaxiService> taxiService;

    /** Starts the taxi service that MenuTaxi starts and binds to (flags 0), as Android would. */
    protected void startTaxiService(int driverId) {
        // Destroys any earlier service first so its timers do not keep running beside the new one.
        stopTaxiService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaxiService.class).putExtra("driver_id", driverId);
        // Runs create and then onStartCommand with flags 0 and start id 1, as a first start
        // delivers them.
        taxiService = Robolectric.buildService(TaxiService.class, intent).create().startCommand(0, 1);
        // Registers the binder from onBind so a later bindService for this component connects to
        // this instance instead of creating another.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(),
                taxiService.get().onBind(intent));
    }

    /** Ends the service's timers, which would otherwise go on polling into later tests. */
    @After
    public void stopTaxiService() {
        // The null check lets this run both as @After and from startTaxiService when nothing was
        // started.
        if (taxiService != null) {
            taxiService.destroy();
            taxiService = null;
        }
    }

    /** Runs the main looper until the condition holds, while the app's own threads do their work. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is in wall-clock time, since the app's threads run for real while only the
        // main looper is idled by hand.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs posted main-thread work first, so results that background threads handed to the
            // main thread are visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that becomes true just at the deadline
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // A short sleep gives the background threads time to run between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the one seen in the successful check is
        // kept in the single-element array rather than fetched again.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the screen that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name a component, since its class name is loaded here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup drives create, start, postCreate, resume and visible, so the returned screen
            // is fully shown.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

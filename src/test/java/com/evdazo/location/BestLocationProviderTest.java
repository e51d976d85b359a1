/*
 * Tests BestLocationProvider under Robolectric. Each test grants permissions, creates the service
 * and wraps its onBind binder as ILocationProvider, the way a client app would see it. Fixes and
 * GNSS statuses are fed to the shadowed LocationManager, and the main looper is idled so queued
 * work runs before anything is asserted. The assertions check the LocationRequests and listeners
 * registered per provider, the accuracies each Client receives, the service's multiplexers keyed
 * by client name, and the satellite count. The last test exercises LocationListenerMultiplexer on
 * its own, without the service.
 */
package com.evdazo.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import com.evdazo.android.common.util.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BestLocationProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private BestLocationProvider service;

    /** A client app's listener, named as the client names it. */
    static class Client extends ILocationListener.Stub {
        final String name;
        /**
         * Only accuracy is kept, because the test fixes differ in accuracy and that is enough to
         * tell which provider's fix was passed on.
         */
        final List<Float> accuracies = new ArrayList<>();

        Client(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void onLocationChanged(Location location) {
            accuracies.add(location.getAccuracy());
        }
    }

    /**
     * Permissions are granted before the service is created, so they are already in place during
     * its onCreate.
     */
    private ILocationProvider bind(String... granted) {
        shadowOf(app).grantPermissions(granted);
        service = Robolectric.buildService(BestLocationProvider.class).create().get();
        return ILocationProvider.Stub.asInterface(service.onBind(new Intent(app, BestLocationProvider.class)));
    }

    /** gps every 1 s or 5 m, network every 2 s or 10 m. */
    private static LocationProviderConfigParcelable config(String... providers) {
        // Values for both providers are always supplied, but only the listed names count, because
        // writeToParcel and the service's lookups go through locationProviders.
        return new LocationProviderConfigParcelable(Arrays.asList(providers),
                Map.of("gps", 1000L, "network", 2000L), Map.of("gps", 5f, "network", 10f));
    }

    /**
     * A single number drives latitude, wall time and elapsed realtime. For example, 20_000 gives
     * latitude 200.0, 20 s and 20_000_000_000 ns, so a later fix is both newer and at a different
     * position.
     */
    private static Location fix(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setLatitude(time / 100.0);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    private void send(Location location) {
        // Idling the main looper runs any delivery and forwarding queued there before the test
        // goes on.
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private void simulateSatellites(int count) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= count; svid++) {
            // Each satellite gets its own svid from 1 to count, so 3 gives a status listing three.
            // The later arguments are fixed signal strength, elevation and azimuth values and
            // flags.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, true, false, 0, false, 0);
        }
        shadowOf(locationManager).simulateGnssStatus(status.build());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<LocationListener> listeners(String provider) {
        return shadowOf(locationManager).getLocationUpdateListeners(provider);
    }

    @Test
    public void serviceStartsInForegroundWithItsNotification() {
        bind(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        // Title, text, subtext and icon come from the library's resources. The channel must also
        // be registered, because a notification posted on API 26 and later needs one.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.best_location_provider_channel_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.best_location_provider_channel_description),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.best_location_provider_content_info),
                notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(R.drawable.ic_best_location_provider, notification.getSmallIcon().getResId());
        assertEquals("bestLocationProvider", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("bestLocationProvider"));
    }

    @Test
    public void withoutFineLocationAtStartLocationCallsDoNothing() throws Exception {
        // The service is created with no permissions, which are granted only afterwards. The test
        // expects requests and GPS status to stay inert, because the permission state at creation
        // is what counts.
        ILocationProvider provider = bind();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        provider.requestLocationUpdates(new Client("client"), config("gps"));
        idle();

        assertTrue(listeners("gps").isEmpty());
        simulateSatellites(1);
        // A status with one satellite still reads as 0, which shows that no GPS status listener
        // was added.
        assertEquals(0, provider.getSatCount());
    }

    @Test
    public void clientGetsTheMostAccurateFixOfItsProviders() throws Exception {
        ILocationProvider provider = bind(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Client client = new Client("client");

        provider.requestLocationUpdates(client, config("gps", "network"));
        idle();

        // Interval and distance come from the config through getMinTime and getMinDistance: gps
        // 1000 ms and 5 m, network 2000 ms and 10 m.
        LocationRequest gps = shadowOf(locationManager).getLocationRequests("gps").get(0);
        assertEquals(1000, gps.getIntervalMillis());
        assertEquals(5f, gps.getMinUpdateDistanceMeters(), 0f);
        LocationRequest network = shadowOf(locationManager).getLocationRequests("network").get(0);
        assertEquals(2000, network.getIntervalMillis());
        assertEquals(10f, network.getMinUpdateDistanceMeters(), 0f);

        // Trace: network 30 is the only fix, so 30 is passed on. Then gps 5 beats network 30,
        // giving 5. Then network 20 replaces the older network fix, but gps 5 is still more
        // accurate, so 5 again. Every fix, from either provider, yields exactly one callback.
        send(fix("network", 30, 10_000));
        send(fix("gps", 5, 20_000));
        send(fix("network", 20, 30_000));
        assertEquals(Arrays.asList(30f, 5f, 5f), client.accuracies);
    }

    @Test
    public void askingAgainUnderTheSameNameReplacesTheRequest() throws Exception {
        ILocationProvider provider = bind(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        provider.requestLocationUpdates(new Client("client"), config("gps", "network"));
        idle();
        // A new Client object under the same name is expected to remove the whole old
        // registration, including its network listener, and leave one entry.
        provider.requestLocationUpdates(new Client("client"), config("gps"));
        idle();

        assertEquals(1, listeners("gps").size());
        assertTrue(listeners("network").isEmpty());
        assertEquals(1, service.getMultiplexedLocationListenersByName().size());
    }

    @Test
    public void invalidRequestsRegisterNothing() throws Exception {
        ILocationProvider provider = bind(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        // A null client, a null config and an empty provider list are each expected to be rejected
        // before anything is registered.
        provider.requestLocationUpdates(null, config("gps"));
        provider.requestLocationUpdates(new Client("client"), null);
        provider.requestLocationUpdates(new Client("client"), config());
        idle();

        assertTrue(service.getMultiplexedLocationListenersByName().isEmpty());
        assertTrue(listeners("gps").isEmpty());
    }

    @Test
    public void providerIsNotStartedWithoutCoarseLocation() throws Exception {
        // Fine location alone is expected not to be enough to register a provider listener.
        ILocationProvider provider = bind(ACCESS_FINE_LOCATION);

        provider.requestLocationUpdates(new Client("client"), config("gps"));
        idle();

        assertTrue(listeners("gps").isEmpty());
    }

    @Test
    public void removeLocationUpdatesStopsTheListenersProviders() throws Exception {
        ILocationProvider provider = bind(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Client client = new Client("client");
        provider.requestLocationUpdates(client, config("gps", "network"));
        idle();

        provider.removeLocationUpdates(client);
        idle();

        assertTrue(listeners("gps").isEmpty());
        assertTrue(listeners("network").isEmpty());
        assertTrue(service.getMultiplexedLocationListenersByName().isEmpty());
        // A fix sent after removal must not reach the client, which shows that no listener is left
        // to forward it.
        send(fix("gps", 5, 10_000));
        assertTrue(client.accuracies.isEmpty());
    }

    @Test
    public void unbindStopsTheRegistrationNamedByPid() throws Exception {
        ILocationProvider provider = bind(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Client names are pid strings. onUnbind, given the "pid" extra 1234, is expected to stop
        // only the registration named "1234".
        provider.requestLocationUpdates(new Client("1234"), config("gps"));
        provider.requestLocationUpdates(new Client("5678"), config("network"));
        idle();

        service.onUnbind(new Intent(app, BestLocationProvider.class).putExtra("pid", 1234));
        idle();

        assertTrue(listeners("gps").isEmpty());
        assertEquals(1, listeners("network").size());
        assertEquals(List.of("5678"), new ArrayList<>(service.getMultiplexedLocationListenersByName().keySet()));

        // Once the last client is gone the service is destroyed: GPS goes off and its status is
        // no longer followed.
        service.onDestroy();
        idle();
        simulateSatellites(2);
        // After onDestroy the remaining network listener is gone, and the count stays 0 even
        // though a status with two satellites was simulated.
        assertTrue(listeners("network").isEmpty());
        assertEquals(0, provider.getSatCount());
    }

    @Test
    public void satCountIsTheNumberOfSatellitesInTheLastGpsStatus() throws Exception {
        ILocationProvider provider = bind(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Before any status arrives the count is 0.
        assertEquals(0, provider.getSatCount());

        simulateSatellites(3);

        assertEquals(3, provider.getSatCount());
    }

    @Test
    public void multiplexerGivesTheMostAccurateOfEachProvidersLatestFix() {
        List<Float> best = new ArrayList<>();
        // The set names the providers. getInputListeners hands out one LocationListener per name
        // to feed fixes into, and onBestLocation receives the chosen fix.
        LocationListenerMultiplexer multiplexer = new LocationListenerMultiplexer(
                new java.util.HashSet<>(Arrays.asList("gps", "network")),
                new LocationListenerMultiplexer.OutputListener() {
                    @Override
                    public void onBestLocation(Location location) {
                        best.add(location.getAccuracy());
                    }

                    @Override
                    public void onLastLocation(Location location) {
                    }
                });

        // Trace: gps 5 alone gives 5. Network 20 is worse than gps 5, so 5 again. Then gps 50
        // replaces gps's latest fix, which makes network 20 the best, so 20. Only each provider's
        // latest fix counts, not the best one ever seen.
        multiplexer.getInputListeners().get("gps").onLocationChanged(fix("gps", 5, 1));
        multiplexer.getInputListeners().get("network").onLocationChanged(fix("network", 20, 2));
        multiplexer.getInputListeners().get("gps").onLocationChanged(fix("gps", 50, 3));

        assertEquals(Arrays.asList(5f, 5f, 20f), best);
    }
}

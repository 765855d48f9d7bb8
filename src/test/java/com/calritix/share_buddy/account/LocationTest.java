/*
 * Tests the location picker screens against a map faked with dynamic proxies. host answers any
 * maps-library interface and records the listeners it is handed. setFactories puts such proxies
 * into the library's static factory fields, and unloadMaps clears them after each test. openMap
 * grants location, builds GetMapLocation, sets the factories and hands onMapReady a GoogleMap over
 * a proxy delegate. act then replays a tap or drag through the recorded listeners and waits for
 * the address toast. The pin field ties these together: any marker reports the last point acted
 * on.
 */
package com.calritix.share_buddy.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;


import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.map.GetLocation;
import com.calritix.share_buddy.models.mUser;
import com.calritix.share_buddy.utility.Data;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The map is a host that Robolectric cannot run, so these tests do its part: they set up the maps
 * library's factories as its initialiser would, hand onMapReady a map, and call the listeners the
 * app registered on it as the map calls them on a tap or a drag.
 */
public class LocationTest extends AppTestBase {
    /**
     * Both factories are set before a map is handed to a screen and are cleared after each test.
     */
    private static final Class<?>[] FACTORIES = {BitmapDescriptorFactory.class, CameraUpdateFactory.class};
    /**
     * Keyed by the setter's name, for example setOnMapClickListener. A later registration replaces
     * an earlier one.
     */
    private final Map<String, Object> listeners = new HashMap<>();
    /**
     * Every LatLng a proxy returns is this point, so a marker's position follows act.
     */
    private LatLng pin = new LatLng(0, 0);

    /** The maps side of an interface: records the listeners it is given; its marker stands at pin. */
    private Object host(Class<?> type) {
        // Answers every call reflectively. setOn calls store their listener, LatLng results give
        // pin, primitive results their zero value, interface results a further proxy, and anything
        // else null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, args) -> {
            Class<?> r = m.getReturnType();
            if (m.getDeclaringClass() == Object.class) {
                // equals is identity, hashCode is 0, and any other Object method, such as
                // toString, returns the interface name.
                return m.getName().equals("equals") ? self == args[0] : m.getName().equals("hashCode") ? 0 : type.getName();
            }
            if (m.getName().startsWith("setOn")) listeners.put(m.getName(), args[0]);
            if (m.getName().equals("setMyLocationEnabled")
                    && app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Turning on my-location without the fine-location grant throws. A screen that
                // does so after a denial would therefore fail the test.
                throw new SecurityException("my location needs the location permission");
            }
            if (r == LatLng.class) return pin;
            // A one-element array of a primitive type holds its zero value (0, 0.0 or false),
            // which Array.get returns boxed.
            if (r.isPrimitive()) return r == void.class ? null : Array.get(Array.newInstance(r, 1), 0);
            // Returned interfaces become further proxies that share this test's listeners and pin,
            // so chained calls never meet null.
            return r.isInterface() ? host(r) : null;
        });
    }

    private void setFactories(boolean ready) throws Exception {
        for (Class<?> factory : FACTORIES) {
            for (Field f : factory.getDeclaredFields()) {
                // Every static interface-typed field of each factory gets a proxy, or null when
                // unloading; other fields are left alone.
                if (Modifier.isStatic(f.getModifiers()) && f.getType().isInterface()) {
                    f.setAccessible(true);
                    f.set(null, ready ? host(f.getType()) : null);
                }
            }
        }
    }

    @After
    public void unloadMaps() throws Exception {
        // Clearing after each test stops a later test from finding factories already set.
        setFactories(false);
    }

    private GetMapLocation openMap(Intent intent) throws Exception {
        // Without the grant, the screen starts a permission request, as the denial test shows.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        GetMapLocation screen = Robolectric.buildActivity(GetMapLocation.class, intent).setup().get();
        // The factories are set before onMapReady runs, so any factory call it makes finds a
        // proxy.
        setFactories(true);
        screen.onMapReady(new GoogleMap((IGoogleMapDelegate) host(IGoogleMapDelegate.class)));
        return screen;
    }

    /** The user taps the map or drops the dragged pin at that point; waits for its address. */
    private void act(String setter, LatLng at) throws Exception {
        // pin is set first, so a marker the listener reads reports this point.
        pin = at;
        Object listener = listeners.get(setter);
        // A missing listener means the screen never registered for this kind of gesture.
        assertNotNull("the map was never given a listener by " + setter, listener);
        for (Method m : IGoogleMapDelegate.class.getMethods()) {
            if (!m.getName().equals(setter)) continue;
            // Every method the listener interface declares is invoked. A LatLng parameter gets the
            // point and any other parameter a proxy, so a drag listener's callbacks each get a
            // marker standing at pin.
            for (Method call : m.getParameterTypes()[0].getDeclaredMethods()) {
                Class<?> p = call.getParameterTypes()[0];
                call.invoke(listener, p == LatLng.class ? at : host(p));
            }
        }
        // For example, (13.08, 80.27) gives "Lat 13.08, Lng 80.27". Locale.ROOT keeps a decimal
        // point whatever the default locale.
        String address = String.format(Locale.ROOT, "Lat %.2f, Lng %.2f", at.latitude, at.longitude);
        idleUntil(() -> address.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent started(Class<? extends Activity> screen) {
        // Consumes the Intent, so each start is checked only once.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theBooksTabOffersTheMapWhereATapThenADragPlaceMeAndNextSendsIt() throws Exception {
        signIn(newUser("ida", "ida@example.com", "password1"));
        Utility.Companion.saveConstant(app(), "GPS_CHECK", "YES"); // the location filter on, as Settings saves it
        Robolectric.buildActivity(Home.class).setup();
        // The test then expects OK on Home's alert to have started GetMapLocation.
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        GetMapLocation screen = openMap(started(GetMapLocation.class));

        act("setOnMapClickListener", new LatLng(12.97, 77.59));
        // The drag moves the place after the tap, so the server must end up with the dragged
        // point, not the tapped one.
        act("setOnMarkerDragListener", new LatLng(13.08, 80.27));
        screen.findViewById(R.id._tool_next).performClick();
        // Next asks for confirmation, and OK sends the place before Home is started.
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);

        started(Home.class);
        mUser stored = Data.GetUserData(app());
        JsonObject onServer = server.user(stored.USER_ID);
        // Compared within 1e-9, so the coordinates must come through unrounded.
        assertEquals(13.08, onServer.get("USER_LATITUDE").getAsDouble(), 1e-9);
        assertEquals(80.27, onServer.get("USER_LONGITUDE").getAsDouble(), 1e-9);
        assertEquals("Lat 13.08, Lng 80.27", onServer.get("USER_LOCATION").getAsString());
        assertEquals(80.27, stored.USER_LONGITUDE, 1e-9);
        assertEquals("Lat 13.08, Lng 80.27", stored.USER_LOCATION);
    }

    @Test
    public void nextNeedsAPlaceAndSignedOutThePlaceIsKeptOnTheDevice() throws Exception {
        GetMapLocation screen = openMap(new Intent(app(), GetMapLocation.class));
        // With no place chosen, Next shows the select_location alert and starts nothing.
        screen.findViewById(R.id._tool_next).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.select_location), message.getText().toString());
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(app()).getNextStartedActivity());

        act("setOnMapClickListener", new LatLng(48.85, 2.35));
        screen.findViewById(R.id._tool_next).performClick();
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        started(Home.class);
        mUser stored = Data.GetUserData(app());
        assertEquals(48.85, stored.USER_LATITUDE, 1e-9);
        assertEquals("Lat 48.85, Lng 2.35", stored.USER_LOCATION);
        // Signed out, the place is kept only in the device's stored user, and the device stays
        // signed out.
        assertFalse(Data.isSigned(app()));
    }

    @Test
    public void aDeniedLocationIsAskedOnceAndTheMapStillTakesATap() throws Exception {
        // Both screens run in turn. The listeners the second one registers are the ones act uses
        // at the end.
        for (Class<? extends Activity> kind : List.of(GetLocation.class, GetMapLocation.class)) {
            Activity screen = Robolectric.buildActivity(kind).setup().get();
            // The screen's permission request starts Dexter's activity. Building it from that
            // Intent lets the test answer the request.
            Activity asking = Robolectric.buildActivity(DexterActivity.class, started(DexterActivity.class)).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
            // Every requested permission is denied, whatever their number.
            int[] no = new int[request.requestedPermissions.length];
            Arrays.fill(no, PackageManager.PERMISSION_DENIED);
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, no);
            // Drops the queued starts so the check below sees only what onMapReady starts.
            shadowOf(app()).clearNextStartedActivities();   // the system's own dialog
            setFactories(true);
            ((OnMapReadyCallback) screen).onMapReady(new GoogleMap((IGoogleMapDelegate) host(IGoogleMapDelegate.class)));
            // A map that becomes ready after a denial must not start a second request.
            assertNull("asked again", shadowOf(app()).getNextStartedActivity());
        }
        // The tap still has to reach the map's listener and produce an address, with location
        // denied.
        act("setOnMapClickListener", new LatLng(12.97, 77.59));
    }

    @Test
    public void theMapScreenIsDeclaredAndOpens() {
        // resolveActivity returns null unless the manifest declares GetLocation.
        assertNotNull(app().getPackageManager().resolveActivity(new Intent(app(), GetLocation.class), 0));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        GetLocation screen = Robolectric.buildActivity(GetLocation.class).setup().get();
        // The map fragment is looked up by its container id in the screen's layout.
        assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.mapview));
        assertFalse(screen.isFinishing());
    }
}

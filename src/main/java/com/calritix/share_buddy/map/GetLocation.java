package com.calritix.share_buddy.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.ApiFun;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Log;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.utility.Data;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Screen that shows a map with a single draggable pin, starting at the device's position, and asks
 * for an address for wherever the pin is placed.
 */
public class GetLocation extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener {
    private Location location;
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs, which only happens after the permission check has finished.
     */
    private GoogleMap mMap;
    private Context mContext;
    /**
     * Assigned only in the first successful onTrackSuccess of onMapReady. Anything that touches it
     * before then sees null.
     */
    private Marker mMarker;
    private BitmapDescriptor icon;
    private static final String TAG = "MAP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_map_view);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        mContext = GetLocation.this;
        // The map is requested only from the permission listener, so onMapReady always runs after
        // the permission prompt has finished.
        Grand_permission();
    }


    /**
     * Asks for coarse and fine location together. The map loads whatever the user answers, because
     * the report is never read. A denial therefore shows up as a SecurityException in onMapReady,
     * which leaves the map without a pin.
     */
    private void Grand_permission() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        mapFragment.getMapAsync(GetLocation.this);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Goes straight on to the system dialog without showing a rationale first.
                        token.continuePermissionRequest();    // CONTINUE REQUEST PERMISSION
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
            }
        }).onSameThread().check();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin);
            mMap = googleMap;
            // Throws SecurityException when location permission is missing. The catch below keeps
            // the map as it is and asks no more.
            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationButtonClickListener(this);
            // SATELLITE IMAGE WITH STREETS
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            // onPermission and onTrackFailed do nothing, so no marker or listeners are created if
            // no location fix arrives.
            TrackGps.Companion.getTrack(mContext, new TrackGps.MapApi() {
                @Override
                public void onPermission() {

                }

                @Override
                public void onTrackSuccess(Location currentLocation) {
                    // SAVE CURRENT LOCATION
                    location = currentLocation;
                    LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
                    GetAddress(current);
                    // CREATE MARKER AND ADD IN MAP
                    mMarker = mMap.addMarker(new MarkerOptions().position(current).title(""));
                    mMarker.setIcon(icon);
                    mMarker.setDraggable(true);
                    // Jumps to the spot first, then animates in to zoom 18, facing east (bearing
                    // 90) and tilted 30 degrees.
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(current));
                    // DEFINE CAMERA POSITION
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(current)         // LATITUDE LONGITUDE
                            .zoom(18)               // ZOOM IN ZOOM OUT
                            .bearing(90)            // DIRECTION OF CAMERA EAST,WEST,NORTH,SOUTH
                            .tilt(30)               // ANGEL TITL SIDE VIEW FROM TOP VIEW
                            .build();
                    // ANIMATE CAMERA POSITION
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // ON MAP CLICK
                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        // Moves the existing marker rather than adding a new one, so the map never
                        // holds more than one pin.
                        @Override
                        public void onMapClick(LatLng latLng) {
                            // MOVE MARKER AND CAMERA TO CLICKED POSITION
                            mMarker.setPosition(latLng);
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                            // Every tap starts a new network lookup.
                            GetAddress(latLng);
                        }
                    });
                    // ON MARKER DRAG LISTNER
                    mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                        @Override
                        public void onMarkerDragStart(Marker marker) {

                        }

                        // Dropping the pin looks up the address of its new place, as a tap does.
                        @Override
                        public void onMarkerDragEnd(Marker marker) {
                            // MOVE CAMERA TO MARKER POSITION
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                            GetAddress(marker.getPosition());
                        }

                        @Override
                        public void onMarkerDrag(Marker marker) {
                            // Keeps the camera centred on the pin while it is being dragged.
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                        }
                    });
                }

                @Override
                public void onTrackFailed() {

                }
            });
        } catch (SecurityException s) {
            // Asking again would only reload the map and land here again.
            Log.Companion.w(TAG, s.getMessage());
        } catch (Exception e) {
            // Any other failure is only logged, and the map stays as far as it got.
            Log.Companion.w(TAG, e.getMessage());
        }
    }


    /**
     * TrackGps asked to turn GPS on (request 105). Once the user has, the position is looked for
     * again; with no pin yet, the map is set up as on the first fix.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constant.GPS_CHECK_SETTINGS && resultCode == RESULT_OK) {
            if (mMarker == null) onMapReady(mMap); else onMyLocationButtonClick();
        }
    }


    // GET ADDRESS BASIC ON LATITUDE AND LONGITUDE
    private void GetAddress(LatLng latLng) {
        try {
            if (Utility.Companion.onNetwork(mContext)) {
                // PASS LATITUDE AND LONGITUDE AND FETCH ADDRESS BASIC ON LAT AND LNG.
                ApiFun.Companion.getLatLngAddress(mContext, Double.valueOf(latLng.latitude).toString(),
                        Double.valueOf(latLng.longitude).toString(), new Api.Companion.ApiGetResponse() {
                            @Override
                            public void onSuccess(@NotNull String response) {
                                // An empty reply leaves the title unchanged and shows no toast.
                                if (!Data.isEmptyString(response)) {
                                    if (mMarker != null) mMarker.setTitle(response); // UPDATE MARKER TITLE
                                    DataFun.Companion.showToast(mContext, "Info", response);
                                }
                            }

                            @Override
                            public void onFail(@Nullable String response) {
                                // Passes false to Utility.progress before showing the error toast.
                                Utility.Companion.progress(mContext, false);
                                DataFun.Companion.showToast(mContext, "Error", response);
                            }
                        });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gets a fresh fix, moves the pin there and looks up its address.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        try {
            TrackGps.Companion.getTrack(mContext, new TrackGps.MapApi() {
                @Override
                public void onPermission() {

                }

                @Override
                public void onTrackSuccess(Location currentLocation) {
                    location = currentLocation;
                    LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
                    // CALL FUNCTION FOR FETCHING ADDRESS BASIC ON LOCATION LAT AND LNG
                    GetAddress(current);
                    // With no first fix there is no pin yet to move.
                    if (mMarker != null) mMarker.setPosition(current);
                }

                @Override
                public void onTrackFailed() {

                }
            });
        } catch (NullPointerException e) {

        }
        // Returning false lets the map also run its own camera move to the user's location.
        return false;
    }
}

/*
 * Lets the user pick a location on a map, by tapping, by dragging the pin or from the device
 * position, and stores it on the user record before going back to Home. onCreate loads the record
 * and asks for location permissions; once they are checked, the map is loaded and onMapReady wires
 * the listeners and asks for the current position. Each chosen point goes through addMarker or
 * onMarkerDragEnd, which write the coordinates into mUserData and start an address lookup that
 * fills USER_LOCATION. The next button asks for confirmation, then userRegister saves the record
 * locally or posts it, and onBackPressed opens Home with it.
 */
package com.calritix.share_buddy.account

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.calritix.share_buddy.R
import com.calritix.share_buddy.activity.Home
import com.calritix.share_buddy.helper.Api
import com.calritix.share_buddy.helper.Api.Companion.ApiGetResponse
import com.calritix.share_buddy.helper.Api.Companion.ApiResponse
import com.calritix.share_buddy.helper.ApiFun
import com.calritix.share_buddy.helper.Constant
import com.calritix.share_buddy.helper.DataFun
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.map.TrackGps
import com.calritix.share_buddy.models.mUser
import com.calritix.share_buddy.utility.Data
import com.calritix.share_buddy.utility.dcApi

class GetMapLocation : AppCompatActivity(), OnMapReadyCallback,
    GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapClickListener,
    GoogleMap.OnMarkerDragListener, View.OnClickListener {
    private var mContext: Context? = null
    private var mMap: GoogleMap? = null
    private var icon: BitmapDescriptor? = null
    /**
     * The single pin: addMarker creates it on the first pick and only moves it afterwards.
     */
    private var mMarker: Marker? = null
    private var mapFragment: SupportMapFragment? = null
    private var mActionBar: ActionBar? = null
    /**
     * Replaced in onCreate by the stored record; the map callbacks all write into this one object,
     * and onClick reads latitude and longitude both equal to 0.0 as no point picked yet.
     */
    private var mUserData = mUser()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3act_signup_loc)
        // Must be set before grandPermission runs, because the permission listener dereferences it
        // with !!.
        mapFragment = supportFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment
        mContext = this

        // Toolbar set as AppBar
        val mToolBar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolBar)
        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.reg_loc_txt)
        mUserData = Data.GetUserData(mContext)
        findViewById<Button>(R.id._tool_next).setOnClickListener(this)
        grandPermission()
    }

    override fun onSupportNavigateUp(): Boolean {
        // onBackPressed here does not pop this screen; it opens Home, so the up arrow does the
        // same.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        val homeIntent = Intent(mContext, Home::class.java)
        homeIntent.putExtra("Data", mUserData)
        // CLEAR_TASK together with NEW_TASK clears the task before Home starts, so back from Home
        // cannot return to this screen.
        homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homeIntent)
        finish()
    }

    private fun grandPermission() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // Called whatever the report says, so the map loads even after a denial; the
                    // denial then surfaces as the SecurityException caught in onMapReady.
                    mapFragment!!.getMapAsync(this@GetMapLocation)
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Skips any rationale and lets the system permission dialog show straight
                    // away.
                    token.continuePermissionRequest()
                }
            })
            .withErrorListener { error: DexterError? ->
            }
            .onSameThread()
            .check()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin)
            mMap = googleMap
            mMap?.setOnMyLocationButtonClickListener(this)
            mMap?.setOnMapClickListener(this)
            mMap?.setOnMarkerDragListener(this)
            mMap?.mapType = GoogleMap.MAP_TYPE_HYBRID
            // Throws SecurityException without location permission, so trackGPS below runs only
            // when the permission is held.
            mMap?.isMyLocationEnabled = true
            trackGPS()
        } catch (e: SecurityException) {
            // Location was denied: the map still takes a tap or a drag. Asking again would only
            // reload the map and land here again.
            Log.w(TAG, e.toString())
        } catch (ex: Exception) {
            Log.w(TAG, ex.toString())
        }
    }

    /**
     * TrackGps asked to turn GPS on (request 105). Once the user has, the position is looked for
     * again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constant.GPS_CHECK_SETTINGS && resultCode == RESULT_OK) trackGPS()
    }

    override fun onMapClick(latLng: LatLng) {
        addMarker(latLng)
    }

    override fun onMarkerDrag(marker: Marker) {
    }

    override fun onMarkerDragEnd(marker: Marker) {
        mUserData.USER_LATITUDE = marker.position.latitude
        mUserData.USER_LONGITUDE = marker.position.longitude
        // Unlike addMarker, a drag only recentres the camera and keeps the current zoom.
        mMap?.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
        getAddress(marker.position)
    }

    override fun onMarkerDragStart(marker: Marker) {
    }

    override fun onMyLocationButtonClick(): Boolean {
        // Returning true consumes the click, so the map does not recentre on its own; the camera
        // moves only through addMarker if the position is found.
        return trackGPS()
    }

    private fun addMarker(latLng: LatLng) {
        val mLat = latLng.latitude
        val mLng = latLng.longitude
        mUserData.USER_LATITUDE = mLat
        mUserData.USER_LONGITUDE = mLng
        // On the first pick the camera jumps to the point, then animates in to zoom 18 with
        // bearing 90 and tilt 30; later picks only move it and keep whatever zoom the user has.
        if (mMarker == null) {
            mMarker = mMap?.addMarker(MarkerOptions().position(latLng)
                .title(""))
            mMarker?.setIcon(icon)
            mMarker?.isDraggable = true
            mMap?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            val cameraPosition = CameraPosition.Builder()
                .target(latLng)
                .zoom(18f)
                .bearing(90f)
                .tilt(30f)
                .build()
            mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        } else {
            mMarker?.position = latLng
            mMap?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        }
        getAddress(latLng)
    }

    private fun trackGPS(): Boolean {
        TrackGps.getTrack(mContext,object :TrackGps.MapApi{
            override fun onPermission() {
                // Asks for permissions again, which on completion calls getMapAsync, so onMapReady
                // and trackGPS run once more.
                grandPermission()
            }

            override fun onTrackSuccess(location: Location?) {
                val mLat = location!!.latitude
                val mLng = location.longitude
                val latLng = LatLng(mLat,mLng)
                addMarker(latLng)
            }

            override fun onTrackFailed() {
                DataFun.showToast(mContext!!, "Error", "Failed")
            }
        })
        return true
    }

    private fun getAddress(latLng: LatLng) {
        // With no network the lookup is skipped and USER_LOCATION keeps its earlier value, which
        // may belong to a previous point.
        if (!Utility.onNetwork(mContext!!)) return
        ApiFun.getLatLngAddress(mContext, latLng.latitude.toString(), latLng.longitude.toString(),object : ApiGetResponse {
            override fun onSuccess(result: String) {
                // An empty result leaves the stored location and the marker title unchanged.
                if (!Data.isEmptyString(result)) {
                    mUserData.USER_LOCATION = result
                    mMarker?.title = result
                    DataFun.showToast(mContext!!, "Info", result)
                }
            }
            override fun onFail(result: String?) {}
        })
    }

    override fun onClick(v: View) {
        if (v === findViewById<Button>(R.id._tool_next)) {
            // Both values exactly 0.0 count as nothing picked, so a real point at latitude 0 and
            // longitude 0 is rejected too.
            if (mUserData.USER_LATITUDE == 0.0 && mUserData.USER_LONGITUDE == 0.0) {
                Utility.appAlert(mContext,getString(R.string.select_location))
            } else Utility.appConfirm(mContext, getString(R.string.correct_location), object : Utility.Companion.AlertCallback {
                override fun onAlertOk() {userRegister()}
                override fun onAlertCancel() {}
            })
        }
    }

    private fun userRegister(){
        // A USER_ID of 0 skips the server: the whole record is serialised with Gson and saved
        // under the "USER" key, then Home opens.
        if (mUserData.USER_ID == 0){
            val userData = Gson().toJson(mUserData)
            Utility.saveConstant(mContext,"USER",userData)
            onBackPressed()
        }else{
            // The progress shown here is hidden again in both callbacks below, before any toast or
            // navigation.
            Utility.progress(mContext!!,true)
            val apiArray = HashMap<String, Any>()
            apiArray["user_id"] = mUserData.USER_ID
            apiArray["latitude"] = mUserData.USER_LATITUDE
            apiArray["longitude"] = mUserData.USER_LONGITUDE
            apiArray["location"] = mUserData.USER_LOCATION
            // Posts user_id, latitude, longitude and location from mUserData to the "user" /
            // "location" call.
            Api.apiPostCall(mContext!!,"user","location",apiArray,
                object : ApiResponse {
                    override fun onSuccess(responseData: dcApi) {
                        Utility.progress(mContext!!,false)
                        // Only the exact status "Success" counts; the returned data then replaces
                        // the record under "USER", while onBackPressed still hands the in-memory
                        // mUserData to Home.
                        if (responseData.status == "Success") {
                            Utility.saveConstant(mContext, "USER", responseData.data)
                            onBackPressed()
                        }else DataFun.showToast(mContext!!, responseData.status, responseData.message)
                    }
                    override fun onFail(responseData: String?) {
                        Utility.progress(mContext!!,false)
                        // Two toasts follow: the server's own text first, then the generic
                        // connection failure message.
                        DataFun.showToast(mContext!!, "Error", responseData!!)
                        DataFun.showToast(mContext!!,"Error",getString(R.string.connection_failed))
                    }
                })

        }
    }

    companion object {
        private const val TAG = "MAP"
    }
}

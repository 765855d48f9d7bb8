/*
 * Reports the device's last known location through a MapApi callback. getTrack first checks the
 * GPS provider; if it is off, showAlert runs a Play services settings check for high-accuracy
 * location. A SUCCESS result calls getTrack again, so control loops back once settings allow.
 * RESOLUTION_REQUIRED opens the system dialog from the given Activity, so the outcome arrives
 * there rather than through the callback.
 */
package com.calritix.share_buddy.map

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.calritix.share_buddy.helper.Constant

class TrackGps {

  /**
   * Callers get a non-null location, a failure, or a need for location permission.
   */
  interface MapApi {
    fun onTrackSuccess(location: Location?)
    fun onTrackFailed()
    fun onPermission()
  }

  companion object {

    private var isGPSEnabled = false

    fun getTrack(mContext: Context?, callback: MapApi) {
      // A null context makes this cast throw, because the safe call yields null.
      val locationManager =
        mContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
      if (!isGPSEnabled)
        showAlert(mContext, callback)
      else{
        try {
          val client = LocationServices.getFusedLocationProviderClient(mContext)
          // A null lastLocation, meaning no cached fix, goes to onTrackFailed instead of waiting
          // for a new fix.
          client.lastLocation.addOnSuccessListener { location: android.location.Location? ->
            if (location != null)
              callback.onTrackSuccess(location)
            else
              callback.onTrackFailed()
          }
        }catch (e: SecurityException){
          // Missing location permission surfaces as SecurityException.
          callback.onPermission()
        }
      }
    }

    private fun showAlert(mContext: Context?, callback: MapApi) {
      val googleApiClient = GoogleApiClient.Builder(mContext!!)
        .addApi(LocationServices.API).build()
      googleApiClient.connect()

      val locationRequest: LocationRequest = LocationRequest.create()
      locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
      // Intervals are 10000 ms and 5000 ms; the request only describes needed settings and
      // registers no updates.
      locationRequest.interval = (10 * 1000).toLong()
      locationRequest.fastestInterval = (5 * 1000).toLong()
      val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

      builder.setAlwaysShow(true)


      val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
      result.setResultCallback { result: LocationSettingsResult ->
        // The client served only this check.
        googleApiClient.disconnect()
        val status: Status = result.status
        // Status codes outside these three produce no callback at all.
        when (status.statusCode) {
          LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
            callback.onTrackFailed()
          }
          LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
            try {
              // mContext must be an Activity, and the result reaches its onActivityResult under
              // GPS_CHECK_SETTINGS.
              status.startResolutionForResult(mContext as Activity, Constant.GPS_CHECK_SETTINGS)
            } catch (e: IntentSender.SendIntentException) {
              callback.onTrackFailed()
            }
          }
          LocationSettingsStatusCodes.SUCCESS -> getTrack(mContext, callback)
        }
      }
    }
  }
}

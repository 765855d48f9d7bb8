/*
 * Shows and edits the contact part of the user's profile, reading and writing fields of
 * Profile.UserData instead of keeping its own copy. onViewCreated fills the phone, email, address,
 * location, landmark and country picker from Profile.UserData. It then attaches one text watcher
 * whose callback writes each non-empty edit straight back. Picking a country updates the shown
 * dial code and the stored country code. Tapping the pin icon requests location permissions and
 * opens the place picker under request code 101; onActivityResult then stores the chosen
 * coordinates and puts the place's address into the location field.
 */
package com.calritix.share_buddy.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.hbb20.CountryCodePicker;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Profile;
import com.calritix.share_buddy.helper.Log;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.utility.Data;

import java.util.List;

import static android.app.Activity.RESULT_OK;

public class ProfileContact extends Fragment implements CountryCodePicker.OnCountryChangeListener, View.OnClickListener {

    /**
     * Log tag passed to Log.Companion.w when the place picker cannot be built.
     */
    String TAG = "Profile";
    private Context mContext;
    private CountryCodePicker ccp_country;
    private TextView Ev_phone_code;
    private EditText Ev_PhoneNumber, Ev_email, Ev_Address, Ev_Location, Ev_Landmark;
    private ImageView Iv_PinLocation;
    /**
     * Coordinates of the last picked place; set only in onActivityResult and copied into
     * Profile.UserData there.
     */
    private double Lat, Lng;
    private RelativeLayout loader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is captured once here and reused for hiding the keyboard and for reading the
        // picked place.
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pro_contact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ccp_country = (CountryCodePicker) view.findViewById(R.id.ccp);
        ccp_country.setOnCountryChangeListener(this);
        Ev_phone_code = (TextView) view.findViewById(R.id.phone_code);
        Ev_PhoneNumber = (EditText) view.findViewById(R.id.phone_number);
        Ev_email = (EditText) view.findViewById(R.id.email);
        Ev_Address = (EditText) view.findViewById(R.id.address);
        Ev_Location = (EditText) view.findViewById(R.id.location);
        Ev_Landmark = (EditText) view.findViewById(R.id.landmark);
        Iv_PinLocation = (ImageView) view.findViewById(R.id.PinLocation);
        loader = (RelativeLayout) view.findViewById(R.id.loader);

        loader.setVisibility(View.GONE);

        // The pin icon starts hidden, but its click listener is attached regardless of visibility.
        Iv_PinLocation.setVisibility(View.GONE);
        Iv_PinLocation.setOnClickListener(this);

        String PHONE_NUMBER = Profile.UserData.getUSER_PHONE_NUMBER();
        String EMAIL = Profile.UserData.getUSER_EMAIL_ID();
        Ev_PhoneNumber.setText(PHONE_NUMBER);
        Ev_email.setText(EMAIL);

        Ev_Address.setText(Profile.UserData.getUSER_ADDRESS());
        Ev_Location.setText(Profile.UserData.getUSER_LOCATION());
        Ev_Landmark.setText(Profile.UserData.getUSER_LANDMARK());

        // The stored country is a numeric dial code, e.g. 91, so the picker is restored by phone
        // code rather than by region.
        int COUNTRY = Profile.UserData.getUSER_COUNTRY();
        ccp_country.setCountryForPhoneCode(COUNTRY);

        // One watcher serves all five fields; the callback tells them apart by comparing the
        // EditText reference it receives.
        Utility.Companion.MultiTextWatcher MultiTextWatcher = new Utility.Companion.MultiTextWatcher();

        MultiTextWatcher
                .AddListner(Ev_PhoneNumber)
                .AddListner(Ev_email)
                .AddListner(Ev_Address)
                .AddListner(Ev_Location)
                .AddListner(Ev_Landmark)
                .setCallback(new Utility.Companion.TextOnChange() {

                    @Override
                    public void beforeTextChanged(EditText view, CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(EditText view, CharSequence s, int start, int before, int count) {

                        String value = s.toString().trim();

                        // When Data.isEmptyString reports the trimmed text empty, nothing is
                        // saved, so clearing a field leaves the earlier value in Profile.UserData.
                        if (Data.isEmptyString(value))
                            return;

                        if (view == Ev_PhoneNumber) {
                            Profile.UserData.setUSER_PHONE_NUMBER(value);
                        } else if (view == Ev_email) {
                            Profile.UserData.setUSER_EMAIL_ID(value);
                        } else if (view == Ev_Address) {
                            Profile.UserData.setUSER_ADDRESS(value);
                        } else if (view == Ev_Location) {
                            Profile.UserData.setUSER_LOCATION(value);
                        } else if (view == Ev_Landmark) {
                            Profile.UserData.setUSER_LANDMARK(value);
                        }

                    }

                    @Override
                    public void afterTextChanged(EditText view, Editable s) {

                    }

                });
    }

    @Override
    public void onCountrySelected() {
        // Shows the code with a plus sign, e.g. +91, but stores the bare integer 91, the form
        // setCountryForPhoneCode reads back in onViewCreated.
        Ev_phone_code.setText(ccp_country.getSelectedCountryCodeWithPlus());
        Profile.UserData.setUSER_COUNTRY(ccp_country.getSelectedCountryCodeAsInt());
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for any click routed here, before the clicked view is checked.
        Utility.Companion.viewKeyboard(mContext, view, false);

        if (view == Iv_PinLocation)
            Grand_permission();
    }

    private void Grand_permission() {
        // Both location permissions are requested together, and onPermissionsChecked runs once
        // with the combined report before the picker is launched.
        Dexter.withActivity(getActivity())
                .withPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                        try {
                            // The picker is started from the host activity with request code 101,
                            // the value onActivityResult checks; if Play services are missing or
                            // need repair, the exception is only logged and no picker opens.
                            getActivity().startActivityForResult(builder.build(getActivity()), 101);
                        } catch (GooglePlayServicesRepairableException e) {
                            Log.Companion.w(TAG, e.getMessage());
                        } catch (GooglePlayServicesNotAvailableException e) {
                            Log.Companion.w(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // No rationale is shown to the user; the request goes straight on to the
                        // system dialog.
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            // Errors from the permission request are dropped without logging.
            @Override
            public void onError(DexterError error) {

            }
        }).onSameThread().check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code, or a result other than RESULT_OK such as a cancelled picker, is
        // ignored.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                try {
                    Place place = PlacePicker.getPlace(intent, mContext);
                    // A null place ends handling without changing the stored coordinates or the
                    // location text.
                    if (place == null)
                        return;

                    LatLng latlng = place.getLatLng();
                    Lat = latlng.latitude;
                    Lng = latlng.longitude;

                    // Coordinates go to Profile.UserData, and the place's address replaces
                    // whatever was typed in the location field.
                    Profile.UserData.setUSER_LATITUDE(Lat);
                    Profile.UserData.setUSER_LONGITUDE(Lng);

                    Ev_Location.setText(place.getAddress());
                } catch (Exception e) {
                    // Any exception while reading the place is printed through
                    // Log.Companion.print, and the method returns normally.
                    Log.Companion.print(e);
                }
            }
        }
    }

}

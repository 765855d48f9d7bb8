/*
 * A dialog where the user confirms a share request by entering a meetup address, landmark, date
 * and time, and message. The result is posted to the "request" API's "update" action with status
 * Constant.REQ_CONFIRM. onResume binds the views and fills blank fields from the stored user.
 * onClick then sends each tap to one of three paths: validation and sending, the date-time picker,
 * or a location permission check followed by the place picker. The request number and book id come
 * from static data that the setters fill before the dialog is shown. On success, the returned
 * records are written to the local database, the host context is told through iDialogAlert, and
 * the dialog closes.
 */
package com.calritix.share_buddy.Dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.calritix.share_buddy.Interface.iDialogAlert;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Database;
import com.calritix.share_buddy.helper.Log;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.dcBook;
import com.calritix.share_buddy.models.dcRequest;
import com.calritix.share_buddy.models.mUser;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ShareDialog extends DialogFragment implements View.OnClickListener {
    private Context mContext;
    String TAG = "Share Dialog";
    private TextView BtConfirm, BtCancel;
    private EditText TvDateTime, EvLocation, EvLandMark, EvMessage;
    private ImageView Iv_PinLocation, Iv_TimeStampPicker;
    private RelativeLayout loader;
    /**
     * Static, so this and mRequestData are shared by every instance and the setters overwrite them
     * for all. onResume replaces this one with the stored user each time. The request number and
     * book id go into the saved state, so a dialog the system restores still sends them.
     */
    private static mUser mUserData = new mUser();
    private static dcBook mRequestData = new dcBook();
    /**
     * Meetup coordinates sent as latitude and longitude. They stay 0.0 until the stored user or a
     * picked place supplies them.
     */
    double Lat, Lng;

    /**
     * Assigned only after a successful update, by casting mContext to iDialogAlert.
     */
    private iDialogAlert ClickCallback;

    /**
     * Call this and setmRequestData before showing the dialog; because the fields are static, each
     * call replaces the data for every instance.
     */
    public void setmUserData(mUser _mUser) {
        mUserData = _mUser;
    }
    public void setmRequestData(dcBook mRequestData2) {
        mRequestData = mRequestData2;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once here and reused for keyboard handling, toasts, the API call, the database and
        // the callback cast.
        mContext = getContext();
        if (savedInstanceState != null) {
            mRequestData.setREQUEST_NUMBER(savedInstanceState.getString("request_number"));
            mRequestData.setBOOK_ID(savedInstanceState.getInt("book_id"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("request_number", mRequestData.getREQUEST_NUMBER());
        outState.putInt("book_id", mRequestData.getBOOK_ID());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        // Replaces the window background with the rounded card drawable.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.corner_card_bg);
        // Taps outside the dialog do not close it, so it ends through Cancel or a successful send.
        getDialog().setCanceledOnTouchOutside(false);
        Utility.Companion.viewKeyboard(mContext, view, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up here rather than in onCreateView, so every view field stays null
        // until the first resume.
        View view = getView();
        EvLocation = view.findViewById(R.id.dAddress);
        EvLandMark = view.findViewById(R.id.dLandMark);
        TvDateTime = view.findViewById(R.id.dDateTime);
        EvMessage = view.findViewById(R.id.dMessage);
        BtConfirm = view.findViewById(R.id.dConfirm);
        BtCancel = view.findViewById(R.id.dCancel);
        loader = view.findViewById(R.id.loader);
        Iv_PinLocation = view.findViewById(R.id.PinLocation);
        Iv_TimeStampPicker = view.findViewById(R.id.DatePick);
        // The pin icon starts hidden, but its listener is still set below, so the place-picker
        // path runs only if the icon becomes visible.
        Iv_PinLocation.setVisibility(View.GONE);

        BtConfirm.setOnClickListener(this);
        TvDateTime.setOnClickListener(this);
        BtCancel.setOnClickListener(this);
        Iv_TimeStampPicker.setOnClickListener(this);
        Iv_PinLocation.setOnClickListener(this);

        // Runs on every resume, so the stored coordinates are reapplied each time the dialog
        // returns to front; the stored location and landmark fill only empty fields, so typed
        // text stays. A coordinate of 0.0 counts as unset and keeps the current Lat or Lng.
        mUserData = Data.GetUserData(getContext());
        String user_location = mUserData.getUSER_LOCATION();
        String user_landmark = mUserData.getUSER_LANDMARK();

        if (!Data.isEmptyString(user_location) && EvLocation.length() == 0) {
            EvLocation.setText(user_location);
        }
        if (mUserData.getUSER_LATITUDE() != 0.0) {
            Lat = mUserData.getUSER_LATITUDE();
        }
        if (mUserData.getUSER_LONGITUDE() != 0.0) {
            Lng = mUserData.getUSER_LONGITUDE();
        }
        if (!Data.isEmptyString(user_landmark) && EvLandMark.length() == 0) {
            EvLandMark.setText(user_landmark);
        }
    }

    /**
     * Checks the address and the date-time separately, so both field errors can show at once,
     * followed by a single toast. For example, a filled address with an empty date marks only the
     * date field, shows the toast and returns false. The landmark and message are optional.
     */
    private boolean validate() {
        // The text is trimmed first, so surrounding spaces are not counted.
        String location = EvLocation.getText().toString().trim();
        String DateTime = TvDateTime.getText().toString().trim();
        boolean hasLocation = false;
        boolean hasDateTime = false;
        if (Data.isEmptyString(location)) {
            EvLocation.setError("Choose the meetup location");
        } else {
            hasLocation = true;
        }
        if (Data.isEmptyString(DateTime)) {
            TvDateTime.setError("Select date and time for meetup");
        } else {
            hasDateTime = true;
        }
        if (!(hasLocation && hasDateTime)) {
            DataFun.Companion.showToast(mContext, "Error", getString(R.string.fill_details));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Runs before any branch, so every tap in the dialog gets the same keyboard call.
        Utility.Companion.viewKeyboard(mContext, view, false);
        // Compares identity against the views bound in onResume.
        if (view == BtConfirm) {
            if (validate()) {
                SendRequest();
            }
        } else if (view == BtCancel) {
            // Clears the four text fields but leaves the static user and request data and Lat and
            // Lng as they are.
            EvLocation.setText(null);
            EvLandMark.setText(null);
            TvDateTime.setText(null);
            EvMessage.setText(null);
            getDialog().dismiss();
        } else if (view == Iv_PinLocation) {
            Grand_permission();
        } else if (view == TvDateTime || view == Iv_TimeStampPicker) {
            CalenderPick();
        }

    }

    private void CalenderPick() {
        SwitchDateTimeDialogFragment dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(
                getString(R.string.date_time),
                getString(R.string.ok),
                getString(R.string.cancel)
        );
        // The picker is shown before its listener is attached; both happen in this same call,
        // before the user can press anything.
        dateTimeDialogFragment.show(getFragmentManager(), "dialog_time");
        // Formats a chosen date as an abbreviated weekday, " , ", the day, an abbreviated month
        // and the year, then 12-hour time with an AM/PM marker, in the default locale. SendRequest
        // sends this text unchanged as meeting_on.
        final SimpleDateFormat sdf = new SimpleDateFormat("E , d MMM y hh:mm a");
        dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(final Date date) {
                try {
                    String result = sdf.format(date);
                    TvDateTime.setText(result);
                    // Clears the error that validate may have set, so a later picked value removes
                    // the warning.
                    TvDateTime.setError(null);
                } catch (Exception ignored) {

                }

            }

            // Cancelling the picker leaves the field as it was.
            @Override
            public void onNegativeButtonClick(Date date) {

            }
        });
    }

    private void Grand_permission() {
        // Requests coarse and fine location through Dexter. The place picker opens once the check
        // completes; the report is not examined.
        Dexter.withActivity(getActivity())
                .withPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                        try {
                            // The picker is started on the host activity with request code
                            // Constant.ACT_SHARE_LOCATION. If Play services are missing or need
                            // repair, only a warning is logged and no picker opens.
                            getActivity().startActivityForResult(builder.build(getActivity()), Constant.ACT_SHARE_LOCATION);
                        } catch (GooglePlayServicesRepairableException e) {
                            Log.Companion.w(TAG, e.getMessage());
                        } catch (GooglePlayServicesNotAvailableException e) {
                            Log.Companion.w(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing a rationale.
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
            }
        }).onSameThread().check();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as backing out of the picker, leave everything
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            // A picked place sets Lat and Lng, the address text, and the in-memory user's
            // location. Any exception in this block, such as a place without coordinates, is
            // ignored.
            if (requestCode == Constant.ACT_SHARE_LOCATION) {
                Place place = PlacePicker.getPlace(data, mContext);
                LatLng latLng = place.getLatLng();
                Lat = latLng.latitude;
                Lng = latLng.longitude;
                EvLocation.setText(place.getAddress());
                EvLocation.setError(null);
                mUserData.setUSER_LOCATION(place.getAddress().toString());
                mUserData.setUSER_LATITUDE(Lat);
                mUserData.setUSER_LONGITUDE(Lng);
            } else if (requestCode == Constant.GPS_CHECK_SETTINGS) {
                // Coming back with OK from the location settings check restarts the permission and
                // picker flow.
                Grand_permission();
            }
        } catch (Exception ignored) {
        }
    }

    public void SendRequest() {
        // The loader stays visible until onSuccess or onFail hides it.
        loader.setVisibility(View.VISIBLE);
        HashMap<String, Object> stringObjectMap = new HashMap<>();
        stringObjectMap.put("request_number", mRequestData.getREQUEST_NUMBER());
        stringObjectMap.put("address", EvLocation.getText().toString());
        stringObjectMap.put("meeting_on", TvDateTime.getText().toString());
        stringObjectMap.put("landmark", EvLandMark.getText().toString());
        // Sent as doubles; these are 0.0 when neither the stored user nor a picked place gave
        // coordinates.
        stringObjectMap.put("latitude", Lat);
        stringObjectMap.put("longitude", Lng);
        stringObjectMap.put("message", EvMessage.getText().toString());
        stringObjectMap.put("status", Constant.REQ_CONFIRM);
        stringObjectMap.put("book_id", mRequestData.getBOOK_ID());
        // updated_user comes from mUserData, which onResume reloads from storage each time.
        stringObjectMap.put("updated_user", mUserData.getUSER_ID());
        Api.Companion.apiPostCall(mContext, "request", "update", stringObjectMap, new Api.Companion.ApiResponse() {
            @Override
            public void onSuccess(@NotNull dcApi result) {
                loader.setVisibility(View.GONE);
                // Only the literal status "Success" updates the database, notifies the host and
                // dismisses. Any other status just falls through to the toast.
                if ("Success".equals(result.getStatus())) {
                    dcRequest.Fetch mFetch = Data.toRequestFetch(result.getData());
                    Database mDb = new Database(mContext);

                    // Each of book, user and request is written only when the response includes
                    // it. The update callbacks are empty, so write outcomes are not reported.
                    if (mFetch.getBOOk() != null) {
                        mDb.updateBook(mFetch.getBOOk(), new Database.Callback() {
                            @Override
                            public void onSuccess(@Nullable String response) { }
                            @Override
                            public void onFailed() { }
                        });
                    }
                    if (mFetch.getUSER() != null) {
                        mDb.updateUser(mFetch.getUSER(), new Database.Callback() {
                            @Override
                            public void onSuccess(@Nullable String response) { }
                            @Override
                            public void onFailed() { }
                        });
                    }
                    if (mFetch.getREQUEST() != null) {
                        mDb.updateRequest(mFetch.getREQUEST(), new Database.Callback() {
                            @Override
                            public void onSuccess(@Nullable String response) { }
                            @Override
                            public void onFailed() { }
                        });
                    }
                    // close is called right after the three update calls are issued.
                    mDb.close();

                    // The host context is expected to implement iDialogAlert.
                    ClickCallback = (iDialogAlert) mContext;
                    if (ClickCallback == null) {
                        // Returning here also skips the status toast below.
                        return;
                    }

                    ClickCallback.OnDialogResponse(result);
                    // No dialog is left when it was dismissed or recreated while the update was sent.
                    if (getDialog() != null) getDialog().dismiss();
                }
                // Shows the server's own status and message, which is also how a non-Success reply
                // reaches the user.
                DataFun.Companion.showToast(mContext, result.getStatus(), result.getMessage());
            }

            @Override
            public void onFail(@Nullable String Error) {
                // Hides the loader and shows a generic connection-failed toast; the dialog stays
                // open with its fields intact, so the user can press Confirm again.
                loader.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, "Error", mContext.getString(R.string.connection_failed));
            }
        });
    }
}

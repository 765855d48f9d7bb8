/*
 * Shows one book request and lets the user act on it. The screen fetches the request by the number
 * passed in the launching intent, then fills the profile, counters, rating, meeting details and an
 * optional map. It shows the footer buttons that match the request status. Confirm opens a share
 * dialog, Issue and Reject send a status update, and Received opens a rating screen. Every
 * successful outcome leaves through SetActivityResult. The shared dcData is replaced once the
 * fetch succeeds, and the click handlers, dialog and map callback all read that value.
 */
package com.calritix.share_buddy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import com.google.gson.Gson;
import com.calritix.share_buddy.Dialogs.ShareDialog;
import com.calritix.share_buddy.Interface.iDialogAlert;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.ApiFun;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Log;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.dcBook;
import com.calritix.share_buddy.models.mUser;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.io.File;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The activity is the click listener for the four footer buttons, the dialog callback through
 * OnDialogResponse, and the map callback through onMapReady.
 */
public class Issuer extends AppCompatActivity implements View.OnClickListener, iDialogAlert, OnMapReadyCallback {

    private Context mContext;
    private ActionBar mActionBar;
    /**
     * Request number from the intent extra "id". It is sent as request_number in the fetch and
     * returned to the caller in the result intent.
     */
    private String RequestNumber;
    /**
     * Position of this request in the caller's list. The value -1 means leaving opens Home instead
     * of returning a result.
     */
    private int BookIndex;
    private ImageView Iv_propic;
    private RelativeLayout loader;
    private Button Btn_Received, Btn_Issued, Btn_Confirm, Btn_Reject;
    private TextView Tv_Name, TvQuestion, TvUpload, TvRequest, TvReceived, TvReturned, Tv_Address, Tv_LandMark,
            Tv_PhoneNumber, Tv_Email,TvAddress,TvMark,TvMessage,TvMeetOn,SLHeading;
    private RatingBar StarRating;
    private FragmentManager manager;
    /**
     * One dialog instance is kept for the life of the activity. It is reused on each Confirm click
     * and also receives forwarded activity results.
     */
    private ShareDialog shareDialog = new ShareDialog();
    /**
     * Starts as an empty book so fields are never null before the fetch. GetData replaces it with
     * the parsed server data.
     */
    private dcBook dcData = new dcBook();
    private ConstraintLayout ActionLayout,ShareAddress,ShareLandmark,ShareMeetOn,ShareMessages;
    private LinearLayout ContactAddress,ContactLandmark,ContactPhone,ContactEmail;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_confirm);
        mContext = this;
        Toolbar mToolbar = findViewById(R.id.ToolbarView);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        RequestNumber = intent.getStringExtra("id");
        // Defaults to 0 when the "index" extra is absent, so only an explicit -1 takes the Home
        // path.
        BookIndex = intent.getIntExtra("index", 0);
        loader = findViewById(R.id.Afl_avi);
        manager = getSupportFragmentManager();
        Iv_propic = findViewById(R.id.CFI_LogoImage);
        Btn_Confirm = findViewById(R.id.FooterConfirm);
        Btn_Reject = findViewById(R.id.FooterReject);
        Tv_Name = findViewById(R.id.CFT_Name);
        TvUpload = findViewById(R.id.CFT_Upload);
        TvRequest = findViewById(R.id.CFT_Request);
        TvReceived = findViewById(R.id.CFT_Received);
        TvReturned = findViewById(R.id.CFT_Returned);
        Btn_Received = findViewById(R.id.FooterReceived);
        Btn_Issued = findViewById(R.id.FooterIssued);
        TvQuestion = findViewById(R.id.FooterTitle);
        StarRating = findViewById(R.id.StarRating);
        ActionLayout = findViewById(R.id.ActionLayout);

        Tv_Address = findViewById(R.id.CFHTAddress);
        Tv_LandMark = findViewById(R.id.ConfirmContactMark);
        Tv_PhoneNumber = findViewById(R.id.ConfirmContactNumber);
        Tv_Email = findViewById(R.id.ConfirmContactEmailId);
        SLHeading = findViewById(R.id.SLHeading);
        ContactAddress = findViewById(R.id.ConfirmContactAddress);
        ContactLandmark = findViewById(R.id.ConfirmContactLandmark);
        ContactPhone = findViewById(R.id.ConfirmContactPhone);
        ContactEmail = findViewById(R.id.ConfirmContactEmail);
        TvAddress = findViewById(R.id.SLTAddress);
        TvMark = findViewById(R.id.SLTMark);
        TvMessage = findViewById(R.id.SLTMessage);
        TvMeetOn = findViewById(R.id.SLTMeetOn);
        ShareAddress = findViewById(R.id.CollectShareAddress);
        ShareLandmark = findViewById(R.id.CollectShareMark);
        ShareMeetOn = findViewById(R.id.CollectShareMeetOn);
        ShareMessages = findViewById(R.id.CollectShareMessage);

        Btn_Received.setOnClickListener(this);
        Btn_Issued.setOnClickListener(this);
        Btn_Confirm.setOnClickListener(this);
        Btn_Reject.setOnClickListener(this);

        // The map fragment must exist in act_confirm, since its view is read straight away on the
        // next line.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.MapViewFragment);

        // The map stays hidden until SetData knows whether the request has coordinates.
        mapFragment.getView().setVisibility(View.GONE);

        // Runs last so every view and listener is bound before the asynchronous callback fills
        // them.
        GetData();
    }

    private void SetData() {
        Log.Companion.e("dcData", new Gson().toJson(dcData));

        // The language name, when non-empty, overrides the book name as the title.
        mActionBar.setTitle(dcData.getBOOK_NAME());
        if (!Data.isEmptyString(dcData.getBOOK_LANGUAGE_NAME())) {
            mActionBar.setTitle(dcData.getBOOK_LANGUAGE_NAME());
        }

        mUser dc = dcData.getUSER_DATA();
        String PhoneNumber = dc.getUSER_PHONE_NUMBER();
        String Email = dc.getUSER_EMAIL_ID();
        String Address = dc.getUSER_ADDRESS();
        String LandMark = dc.getUSER_LANDMARK();
        // The phone text is "+", then the country code, then the number, joined with no spaces.
        // For example, country 44 and number 7700900123 give "+447700900123".
        String countryCode = String.valueOf(dc.getUSER_COUNTRY());
        String USER_NICKNAME = dc.getUSER_NICKNAME();
        // A non-empty first name is shown in place of the nickname.
        if (!Data.isEmptyString(dc.getUSER_FIRST_NAME()))
            USER_NICKNAME = dc.getUSER_FIRST_NAME();

        Tv_Name.setText(USER_NICKNAME);
        Tv_PhoneNumber.setText("+" + countryCode + PhoneNumber);
        Tv_Email.setText(Email);
        Tv_Address.setText(Address);
        Tv_LandMark.setText(LandMark);

        // These rows are only ever switched to visible here. A row whose value is empty keeps
        // whatever visibility the layout gives it.
        if (!Data.isEmptyString(PhoneNumber))
            ContactPhone.setVisibility(View.VISIBLE);
        if (!Data.isEmptyString(Email))
            ContactEmail.setVisibility(View.VISIBLE);
        if (!Data.isEmptyString(Address))
            ContactAddress.setVisibility(View.VISIBLE);
        if (!Data.isEmptyString(LandMark))
            ContactLandmark.setVisibility(View.VISIBLE);

        TvUpload.setText(String.valueOf(dcData.getCOUNT_UPLOAD()));
        TvRequest.setText(String.valueOf(dcData.getCOUNT_REQUEST()));
        TvReceived.setText(String.valueOf(dcData.getCOUNT_RECEIVED()));
        TvReturned.setText(String.valueOf(dcData.getCOUNT_RETURN()));
        StarRating.setRating(dcData.getAVG_RATING());

        String PhotoPath = dc.getUSER_IMAGE(), Path = dc.getPATH();
        // Colpath is the local file path for this picture name under the "pic" folder.
        String Colpath = Utility.Companion.getPath(mContext, "pic", PhotoPath);
        // A cached local copy is preferred. It is used only if the file exists and the picture
        // name is non-empty.
        if (Utility.Companion.isExist(Colpath) && !Data.isEmptyString(PhotoPath)) {
            Glide.with(mContext).load(new File(Colpath))
                    .apply(RequestOptions.circleCropTransform())
                    .into(Iv_propic);
        } else if (!Data.isEmptyString(Path) && !Data.isEmptyString(PhotoPath)) {
            // The remote URL is the base path and file name joined with no separator. A load
            // failure falls back to the placeholder icon.
            Glide.with(mContext).load(Path + PhotoPath)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.ico_pro_pic))
                    .into(Iv_propic);
            // The picture is also downloaded to Colpath, so the next visit can take the local
            // branch.
            new Api.Companion.DownloadFile(Colpath, Path + PhotoPath).execute();
        } else {
            Glide.with(mContext).load(R.drawable.ico_pro_pic)
                    .apply(RequestOptions.circleCropTransform())
                    .into(Iv_propic);
        }
        // All four buttons are hidden first, so only the ones chosen below for the current status
        // appear.
        Btn_Confirm.setVisibility(View.GONE);
        Btn_Reject.setVisibility(View.GONE);
        Btn_Issued.setVisibility(View.GONE);
        Btn_Received.setVisibility(View.GONE);
        ActionLayout.setVisibility(View.VISIBLE);
        String Question = null;
        int REQUEST_STATUS = dcData.getREQUEST_STATUS();
        // A new request offers Confirm and Reject together with no question text.
        if (REQUEST_STATUS == Constant.REQ_REQUEST) {
            Btn_Confirm.setVisibility(View.VISIBLE);
            Btn_Reject.setVisibility(View.VISIBLE);
        } else if (REQUEST_STATUS == Constant.REQ_MEET_CONFIRM) {
            Question = getString(R.string.confirm_issue);
            Btn_Issued.setVisibility(View.VISIBLE);
        } else if (REQUEST_STATUS == Constant.REQ_COLLECT || REQUEST_STATUS == Constant.REQ_COLLECTED || REQUEST_STATUS == Constant.REQ_RETURN) {
            Question = getString(R.string.confirm_rate_recieved);
            Btn_Received.setVisibility(View.VISIBLE);
        } else
            ActionLayout.setVisibility(View.GONE);

        // For a new request Question is still null, so the text is cleared. The view is only made
        // visible when a question exists.
        TvQuestion.setText(Question);
        if (Question != null)
            TvQuestion.setVisibility(View.VISIBLE);

        String Address2 = dcData.getADDRESS();
        String LandMark2 = dcData.getLANDMARK();
        String MeetOn = dcData.getMEETING_ON();
        String Message = dcData.getMESSAGE();

        TvAddress.setText(Address2);
        TvMark.setText(LandMark2);
        TvMeetOn.setText(MeetOn);
        TvMessage.setText(Message);

        // Only a shared address also reveals the section heading. Landmark, meeting time and
        // message rows appear on their own.
        if (!Data.isEmptyString(Address2)) {
            ShareAddress.setVisibility(View.VISIBLE);
            SLHeading.setVisibility(View.VISIBLE);
        }
        if (!Data.isEmptyString(LandMark2))
            ShareLandmark.setVisibility(View.VISIBLE);
        if (!Data.isEmptyString(MeetOn))
            ShareMeetOn.setVisibility(View.VISIBLE);
        if (!Data.isEmptyString(Message))
            ShareMessages.setVisibility(View.VISIBLE);


        // Latitude and longitude of exactly 0,0 count as no location, so the map stays hidden.
        if(dcData.getLATITUDE() == 0 && dcData.getLONGITUDE() == 0){
            mapFragment.getView().setVisibility(View.GONE);
        }else{
            // Asks for the map asynchronously. onMapReady places the pin once the map is
            // available.
            mapFragment.getMapAsync(this);
            mapFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed already finishes the activity or redirects before the superclass handles
        // up navigation.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (BookIndex == -1) {
            Redirect_home();
        } else {
            // A plain back press returns RESULT_CANCELED with an empty intent, so the caller can
            // tell nothing changed.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * This is the common exit after any successful action. The id and index are returned so the
     * caller can find and update the matching entry in its list.
     */
    public void SetActivityResult() {
        if (BookIndex == -1) {
            Redirect_home();
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("id", RequestNumber);
            resultIntent.putExtra("index", BookIndex);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    public void Redirect_home() {
        // Home is started with no extra flags and this screen is then finished.
        Intent intent = new Intent(mContext, Home.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == Btn_Confirm) {
            // Any dialog still attached under the same tag is removed first, so a second tap does
            // not stack two copies.
            Fragment prev = manager.findFragmentByTag("shareDialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commit();
            }
            // The dialog receives the whole fetched request and reports back through
            // OnDialogResponse.
            shareDialog.setmRequestData(dcData);
            shareDialog.show(manager, "shareDialog");
        } else if (v == Btn_Issued) {
            Utility.Companion.appConfirm(mContext, getString(R.string.confirm_issue), new Utility.Companion.AlertCallback() {
                @Override
                public void onAlertOk() {
                    // Confirming the hand-over moves the request to REQ_COLLECT.
                    SendRequest(Constant.REQ_COLLECT);
                }

                @Override
                public void onAlertCancel() {

                }
            });
        } else if (v == Btn_Received) {
            // The rating screen gets the request number, list index and the role "issuer". Its
            // result comes back in onActivityResult.
            Intent intent = new Intent(mContext, Rating.class);
            intent.putExtra("id", dcData.getREQUEST_NUMBER());
            intent.putExtra("index", BookIndex);
            intent.putExtra("Data", "issuer");
            // The owner rates the borrower as the issuer; the rating screen is started with
            // request code 104.
            startActivityForResult(intent, 104);
        } else if (v == Btn_Reject) {
            Utility.Companion.appConfirm(mContext, getString(R.string.confirm_reject), new Utility.Companion.AlertCallback() {
                @Override
                public void onAlertOk() {
                    // Rejecting sends REQ_REJECT. On success the screen exits through
                    // SetActivityResult.
                    SendRequest(Constant.REQ_REJECT);
                }

                @Override
                public void onAlertCancel() {

                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK with codes 101 or 105 is passed to shareDialog; RESULT_OK with 104, a
        // finished rating, ends this screen with its result. Any other result code returns before
        // super is called.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == Constant.ACT_SHARE_LOCATION || requestCode == Constant.GPS_CHECK_SETTINGS) {
                    // The field is set at declaration and never reassigned, so the check always
                    // passes here.
                    if (shareDialog != null) {
                        shareDialog.onActivityResult(requestCode, resultCode, data);
                    }
                } else if (requestCode == 104) {
                    // A finished rating ends this screen in the same way as any other completed
                    // action.
                    SetActivityResult();
                }
                break;
            default:
                return;
        }

        // The superclass is reached only for RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void GetData() {
        // The loader covers the screen until either callback hides it.
        loader.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("request_number", RequestNumber);

        // On a non-Success status, or a failure, the loader is hidden and the screen stays
        // unfilled; a failure shows the connection message.
        Api.Companion.apiPostFetch(mContext, "request", "get_request_data", params, new Api.Companion.ApiResponse() {
            @Override
            public void onSuccess(@NotNull dcApi dc) {
                loader.setVisibility(View.GONE);
                // The status is compared ignoring case, so "success" also fills the screen.
                if ("Success".equalsIgnoreCase(dc.getStatus())) {
                    // The response payload is parsed into a book. SetData then reads every field
                    // from it.
                    dcData = DataFun.Companion.string2Book(dc.getData());
                    SetData();
                }
            }

            @Override
            public void onFail(@Nullable String msg) {
                loader.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Sends the new status together with the request number and book id of the fetched request.
     * The loader stays up until one of the three callbacks runs.
     */
    void SendRequest(int Status) {
        loader.setVisibility(View.VISIBLE);

        ApiFun.Companion.updateRequest(mContext, dcData.getREQUEST_NUMBER(), dcData.getBOOK_ID(), Status,
                new ApiFun.Callback() {
                    @Override
                    public void onSuccess(@Nullable dcApi dc) {
                        loader.setVisibility(View.GONE);
                        // The activity is finished or redirected before the server's message is
                        // toasted. The toast still uses this activity as its context.
                        SetActivityResult();
                        DataFun.Companion.showToast(mContext, dc.getStatus(),dc.getMessage());
                    }

                    @Override
                    public void onError(@Nullable String msg) {
                        // Transport errors show the fixed connection message, and the screen stays
                        // open for another try.
                        loader.setVisibility(View.GONE);
                        DataFun.Companion.showToast(mContext, "Error",getString(R.string.connection_failed));
                    }

                    @Override
                    public void onFailed(@Nullable dcApi dc) {
                        // A server-side refusal shows the server's own status and message, and the
                        // user stays on the screen.
                        loader.setVisibility(View.GONE);
                        DataFun.Companion.showToast(mContext, dc.getStatus(),dc.getMessage());
                    }
                });
    }

    @Override
    public void OnDialogResponse(dcApi dc) {
        // Any response from the share dialog ends the screen without inspecting the returned data.
        SetActivityResult();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The coordinates are read from dcData when the callback fires, which is after SetData saw
        // a non-zero location.
        LatLng latlng = new LatLng(dcData.getLATITUDE(), dcData.getLONGITUDE());

        // The default marker is replaced with the ic_pin drawable. The marker is also made fixed
        // so the user cannot drag it.
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_pin);

        Marker mMarker = mMap.addMarker(new MarkerOptions()
                .position(latlng)
                .title(""));

        mMarker.setIcon(icon);
        mMarker.setDraggable(false);

        // The camera first jumps to the point, then animates to zoom 18, bearing 90 and tilt 30
        // around the same target.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latlng)
                .zoom(18)
                .bearing(90)
                .tilt(30)
                .build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

}

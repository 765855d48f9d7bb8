/*
 * Shows one book-sharing request, loaded by the request number passed in the launching intent, and
 * lets the user move that request to its next status. onCreate binds the views and calls GetData.
 * A successful fetch replaces dcData, and SetData fills the contact rows, the counts, the meeting
 * details and one footer action chosen by REQUEST_STATUS, and starts the map only for a non-zero
 * location. Footer clicks either confirm through a dialog and then call SendRequest, or open the
 * Rating screen under request code 103. BookIndex from the intent decides how the screen closes:
 * -1 goes to Home, and any other value is returned to the caller as the result's "index".
 */
package com.calritix.share_buddy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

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
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.ApiFun;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.dcBook;
import com.calritix.share_buddy.models.mUser;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.io.File;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the four footer controls through onClick and receives the map for the shared location
 * through onMapReady.
 */
public class Reader extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

    private Context mContext;
    private ActionBar mActionBar;
    /**
     * Starts as an empty dcBook and is replaced when GetData succeeds; SetData, onMapReady,
     * SendRequest and the Return click all read from it.
     */
    private dcBook dcData = new dcBook();
    /**
     * Defaults to 0 when the intent has no "index" extra; -1 makes every exit go to Home instead
     * of returning a result.
     */
    private int BookIndex = 0;

    private RelativeLayout loader,loaderView;
    private ImageView Iv_propic;
    private TextView Tv_Name,Tv_PhoneNumber,Tv_Email,Tv_Address,Tv_LandMark,Tv_Upload,Tv_Request,Tv_Received,Tv_Returned,TB_Collected,TvQuestion,TB_Return;
    private Button BtnConfirm,BtnReject;
    private ConstraintLayout ActionLayout;
    private RatingBar StarRatingBar;

    private TextView TvAddress,TvMark,TvMessage,TvMeetOn;
    private ConstraintLayout ShareAddress,ShareLandmark,ShareMessages,ShareMeetOn;
    private ConstraintLayout ContactAddress,ContactLandMark,ContactPhone,ContactEmail;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_collect);

        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();
        // The up arrow leads to onSupportNavigateUp, which uses the same exit rule as the back
        // button.
        mActionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The id is the request number that GetData sends as "request_number".
        String id = intent.getStringExtra("id");
        BookIndex = intent.getIntExtra("index", 0);

        loader = findViewById(R.id.LoaderParent);
        mActionBar.setTitle(R.string.contact_details);

        loaderView = findViewById(R.id.LoaderParent);
        Iv_propic = findViewById(R.id.CCPropic);
        Tv_Name = findViewById(R.id.CCName);
        Tv_PhoneNumber = findViewById(R.id.ContactNumber);
        Tv_Email = findViewById(R.id.ContactEmailId);
        Tv_Address = findViewById(R.id.ContactAddressText);
        Tv_LandMark = findViewById(R.id.ContactLandMark);
        Tv_Upload = findViewById(R.id.CCT_Upload);
        Tv_Request = findViewById(R.id.CCT_Request);
        Tv_Received = findViewById(R.id.CCT_Received);
        Tv_Returned = findViewById(R.id.CCT_Returned);
        TB_Collected = findViewById(R.id.FooterCollected);
        TvQuestion = findViewById(R.id.FooterTitle);
        TB_Return = findViewById(R.id.FooterReturn);
        ActionLayout = findViewById(R.id.ActionLayout);
        StarRatingBar = findViewById(R.id.RatingBar);
        BtnConfirm = findViewById(R.id.FooterConfirm);
        BtnReject = findViewById(R.id.FooterReject);

        loader = findViewById(R.id.LoaderParent);
        Iv_propic = findViewById(R.id.CCPropic);
        BtnConfirm = findViewById(R.id.FooterConfirm);
        BtnReject = findViewById(R.id.FooterReject);

        TvAddress = findViewById(R.id.SLTAddress);
        TvMark = findViewById(R.id.SLTMark);
        TvMessage = findViewById(R.id.SLTMessage);
        TvMeetOn = findViewById(R.id.SLTMeetOn);

        ContactAddress = findViewById(R.id.CollectContactAddress);
        ContactLandMark = findViewById(R.id.CollectContactLandMark);
        ContactPhone = findViewById(R.id.CollectContactPhone);
        ContactEmail = findViewById(R.id.CollectContactEmail);

        ShareAddress = findViewById(R.id.CollectShareAddress);
        ShareLandmark = findViewById(R.id.CollectShareMark);
        ShareMeetOn = findViewById(R.id.CollectShareMeetOn);
        ShareMessages = findViewById(R.id.CollectShareMessage);

        // onClick tells these four views apart by reference, so only they trigger actions.
        TB_Collected.setOnClickListener(this);
        TB_Return.setOnClickListener(this);
        BtnConfirm.setOnClickListener(this);
        BtnReject.setOnClickListener(this);

        // The map fragment is only looked up here; SetData requests the map only when the request
        // has a location.
        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.MapViewFragment);
        // Called last so that every view is bound before the network callback fills it.
        GetData(id);
    }

    private void SetData(){
        mUser m = dcData.getUSER_DATA();
        String phone = m.getUSER_PHONE_NUMBER();
        String email = m.getUSER_EMAIL_ID();
        String adress = m.getUSER_ADDRESS();
        String mark = m.getUSER_LANDMARK();
        // The country code is turned into text and put after a "+" before the phone number, so
        // country 44 and phone 7700900123 show as "+447700900123".
        String country = String.valueOf(m.getUSER_COUNTRY());
        String nick = m.getUSER_NICKNAME();
        // Prefers the first name and falls back to the nickname when the first name is empty.
        String user_name = !Data.isEmptyString(m.getUSER_FIRST_NAME())? m.getUSER_FIRST_NAME():nick;

        Tv_Name.setText(user_name);
        Tv_PhoneNumber.setText("+"+country+phone);
        Tv_Email.setText(email);
        Tv_Address.setText(adress);
        Tv_LandMark.setText(mark);

        // Each contact row is only ever made visible here, for a non-empty value, so an empty
        // field keeps whatever visibility the layout gives it.
        if ( !Data.isEmptyString(phone) )
            ContactPhone.setVisibility(View.VISIBLE);
        if ( !Data.isEmptyString(email) )
            ContactEmail.setVisibility(View.VISIBLE);
        if ( !Data.isEmptyString(adress) )
            ContactAddress.setVisibility(View.VISIBLE);
        if ( !Data.isEmptyString(mark) )
            ContactLandMark.setVisibility(View.VISIBLE);

        Tv_Upload.setText(String.valueOf(dcData.getCOUNT_UPLOAD()));
        Tv_Request.setText(String.valueOf(dcData.getCOUNT_REQUEST()));
        Tv_Received.setText(String.valueOf(dcData.getCOUNT_RECEIVED()));
        Tv_Returned.setText(String.valueOf(dcData.getCOUNT_RETURN()));
        StarRatingBar.setRating(dcData.getAVG_RATING());
        int status = dcData.getREQUEST_STATUS();

        // Resets the footer so the switch below can reveal exactly one control, or hide the whole
        // action layout.
        ActionLayout.setVisibility(View.VISIBLE);
        TvQuestion.setVisibility(View.VISIBLE);
        TB_Collected.setVisibility(View.GONE);
        TB_Return.setVisibility(View.GONE);
        BtnReject.setVisibility(View.GONE);

        String pic = m.getUSER_IMAGE();
        String path = m.getPATH();
        // Local cache path for the picture file name, checked before any network load.
        String new_path = Utility.Companion.getPath(mContext,"pic",pic);
        // Uses the cached file when it exists. Otherwise it loads the remote path plus file name,
        // with the default icon as the error image, and downloads it to the cache path so a later
        // visit finds it. With no picture name it shows the default icon.
        if ( Utility.Companion.isExist(new_path) && !Data.isEmptyString(pic) ) {
            Glide.with(mContext).load(new File(new_path)).apply(RequestOptions.circleCropTransform()).into(Iv_propic);
        }else if (!Data.isEmptyString(path) && !Data.isEmptyString(pic) ){
            RequestOptions reqOptions = RequestOptions.circleCropTransform().error(R.drawable.ico_pro_pic);
            Glide.with(mContext).load(path + pic).apply(reqOptions).into(Iv_propic);
            new Api.Companion.DownloadFile(new_path,path + pic).execute();
        }else{
            Glide.with(mContext).load(R.drawable.ico_pro_pic).apply(RequestOptions.circleCropTransform()).into(Iv_propic);
        }

        // REQ_MEET and REQ_CONFIRM ask for the place and show Confirm, REQ_MEET_CONFIRM and
        // REQ_COLLECT ask for collection, and REQ_COLLECTED asks for the return. Any other status
        // hides the action layout entirely.
        switch (status){
            case Constant.REQ_MEET:
            case Constant.REQ_CONFIRM:
                TvQuestion.setText(R.string.confirm_place);
                BtnConfirm.setVisibility(View.VISIBLE);
                break;
            case Constant.REQ_MEET_CONFIRM:
            case Constant.REQ_COLLECT:
                TvQuestion.setText(R.string.confirm_collect);
                TB_Collected.setVisibility(View.VISIBLE);
                break;
            case Constant.REQ_COLLECTED:
                TvQuestion.setText(R.string.confirmReturn);
                TB_Return.setVisibility(View.VISIBLE);
                break;
            default:
                ActionLayout.setVisibility(View.GONE);
                break;
        }

        // The meeting details come from the request itself, not the user; each row appears only
        // when its text is non-empty.
        String text_address = dcData.getADDRESS();
        String text_mark = dcData.getLANDMARK();
        String text_meetOn = dcData.getMEETING_ON();
        String text_msg = dcData.getMESSAGE();

        TvAddress.setText(text_address);
        TvMark.setText(text_mark);
        TvMeetOn.setText(text_meetOn);
        TvMessage.setText(text_msg);
        if (!Data.isEmptyString(text_address))
            ShareAddress.setVisibility(View.VISIBLE);
        if (!Data.isEmptyString(text_mark))
            ShareLandmark.setVisibility(View.VISIBLE);
        if (!Data.isEmptyString(text_meetOn))
            ShareMeetOn.setVisibility(View.VISIBLE);
        if (!Data.isEmptyString(text_msg))
            ShareMessages.setVisibility(View.VISIBLE);

        // A latitude and longitude of exactly 0,0 count as no location, and the map view is
        // hidden. Otherwise getMapAsync leads to onMapReady.
        if ( dcData.getLATITUDE() == 0 && dcData.getLONGITUDE() == 0 ){
            mapFragment.getView().setVisibility(View.GONE);
        }else {
            mapFragment.getMapAsync(this);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The marker uses the same coordinates that SetData checked as non-zero.
        LatLng latlng = new LatLng(dcData.getLATITUDE(), dcData.getLONGITUDE());
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin);
        Marker Mk = mMap.addMarker(new MarkerOptions().position(latlng).title(""));
        Mk.setIcon(icon);
        // The pin is fixed; the map only displays the shared point.
        Mk.setDraggable(false);

        // Jumps to the point at once, so the animation below starts from the target rather than
        // from the default camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latlng)      // Sets the center of the map to the shared location
                .zoom(18)                   // Sets the zoom
                .bearing(90)                // Sets the orientation of the camera to east
                .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                .build();                   // Creates a CameraPosition from the builder

        // Animates to zoom 18, facing east (bearing 90), tilted 30 degrees, centred on the pin.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed already finishes this screen or goes to Home before the superclass call
        // runs.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // Leaving without an action gives the caller RESULT_CANCELED with an empty intent, so the
        // caller knows nothing changed.
        if (BookIndex == -1)
            Redirect_home();
        else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Success exit, used after a status update and after the Rating screen reports OK. The caller
     * gets RESULT_OK with its own index back, so it can find the row that changed.
     */
    public void SetActivityResult(){
        if (BookIndex == -1)
            Redirect_home();
        else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("index", BookIndex);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    public void Redirect_home(){
        // The screen finishes after starting Home, so it does not stay on the back stack.
        startActivity( new Intent(mContext,Home.class) );
        finish();
    }

    @Override
    public void onClick(View v) {
        if ( v == BtnConfirm ){     // Confirm meetup location
            // Uses the appSafety dialog rather than appConfirm; only OK sends REQ_MEET_CONFIRM,
            // and cancel does nothing.
            Utility.Companion.appSafety(mContext, getString(R.string.confirm_meetup_location), true, new Utility.Companion.AlertCallback() {
                @Override
                public void onAlertOk() {
                    SendRequest(Constant.REQ_MEET_CONFIRM);
                }
                @Override
                public void onAlertCancel() {}

            });
        }else if ( v == BtnReject ){    // Reject Book
            Utility.Companion.appConfirm(mContext, getString(R.string.confirm_reject), new Utility.Companion.AlertCallback() {
                @Override
                public void onAlertOk() {
                    // On OK the request moves to REQ_MEET_REJECT through the same SendRequest
                    // path.
                    SendRequest(Constant.REQ_MEET_REJECT);
                }
                @Override
                public void onAlertCancel() {}
            });
        }else if ( v == TB_Return ){    // Return Book
            // Returning goes through the rating screen as the reader. This screen closes only when
            // that screen reports success under request code 103.
            Intent intent = new Intent(mContext, Rating.class);
            // The Rating screen gets the request number, this screen's index and the role "reader"
            // under "Data".
            intent.putExtra("id", dcData.getREQUEST_NUMBER() );
            intent.putExtra("index", BookIndex);
            intent.putExtra("Data", "reader");
            startActivityForResult(intent,103);
        }else if ( v == TB_Collected ){    // Collect Book
            Utility.Companion.appConfirm(mContext, getString(R.string.confirm_collect), new Utility.Companion.AlertCallback() {
                @Override
                public void onAlertOk() {
                    // Marks the book as collected after the user confirms; on success the screen
                    // closes like any other status change.
                    SendRequest(Constant.REQ_COLLECTED);
                }
                @Override
                public void onAlertCancel() {}
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any other request code, or a result that is not OK, leaves this screen open and
        // unchanged.
        if (requestCode == 103 && resultCode == RESULT_OK)
            SetActivityResult();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The loader is hidden on both outcomes. A status other than "Success" (case-insensitive) or a
     * failure leaves the fields unfilled; a failure shows the connection message.
     */
    private void GetData(String id){
        loader.setVisibility(View.VISIBLE);
        // A local alias of the field, used inside the anonymous callback below.
        Context mContext = this.mContext;

        HashMap<String, String> params = new HashMap<>();
        params.put("request_number",id);

        // Posts to the "request" module's "get_book_data" action with the request number as its
        // only parameter.
        Api.Companion.apiPostFetch(mContext,"request", "get_book_data", params, new Api.Companion.ApiResponse() {
            @Override
            public void onSuccess(@NotNull dcApi result) {
                loader.setVisibility(View.GONE);
                // The status is compared without regard to case, so "success" or "SUCCESS" also
                // fill the screen.
                if ( "Success".equalsIgnoreCase(result.getStatus()) ) {
                    // The data payload is parsed into a dcBook before SetData runs, because
                    // SetData reads only from dcData.
                    dcData = DataFun.Companion.string2Book(result.getData());
                    SetData();
                }
            }
            @Override
            public void onFail(@Nullable String Error) {
                loader.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }
        });
    }

    /**
     * status is the new status sent for the current request and book.
     */
    void SendRequest(int status ){
        // Every callback below hides the loader again, whatever the outcome.
        loader.setVisibility(View.VISIBLE);
        // The request number and book ID come from the fetched dcData, so this call relies on
        // GetData having succeeded.
        ApiFun.Companion.updateRequest(mContext, dcData.getREQUEST_NUMBER(), dcData.getBOOK_ID(), status, new ApiFun.Callback() {
            @Override
            public void onSuccess(@Nullable dcApi result) {
                loader.setVisibility(View.GONE);
                // A successful update closes the screen, or goes to Home, and then shows the
                // server's status and message.
                SetActivityResult();
                DataFun.Companion.showToast(mContext,result.getStatus(),result.getMessage());
            }
            @Override
            public void onError(@Nullable String message) {
                loader.setVisibility(View.GONE);
                // No usable reply: a generic connection message is shown and the screen stays
                // open, so the user can try again.
                DataFun.Companion.showToast(mContext,"Error",getString(R.string.connection_failed));
            }
            @Override
            public void onFailed(@Nullable dcApi result) {
                loader.setVisibility(View.GONE);
                // The server answered without success; its own status and message are shown and
                // the screen stays open.
                DataFun.Companion.showToast(mContext,result.getStatus(),result.getMessage());
            }
        });
    }

}

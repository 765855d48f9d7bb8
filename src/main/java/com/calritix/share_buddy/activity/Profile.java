/*
 * Lets the user edit a profile across two tab fragments, replace the profile picture with a
 * cropped image, and save everything to the server. The shared mUser in UserData is loaded when
 * the activity is created. Helper_Click and the save step read and write that same object. Saving
 * runs in a fixed order: if a new picture was cropped, SaveDp uploads it first and stores the
 * returned image name in UserData, then SaveChanges posts every profile field. The progress
 * indicator is turned on before saving and turned off in each success or failure callback. Back
 * navigation is blocked until a first name and a nickname are present.
 */
package com.calritix.share_buddy.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.valdesekamdem.library.mdtoast.MDToast;
import com.calritix.share_buddy.Interface.iHelper;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.fragment.ProfileContact;
import com.calritix.share_buddy.fragment.ProfileInfo;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.mHelper;
import com.calritix.share_buddy.models.mUser;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class Profile extends AppCompatActivity implements iHelper, View.OnClickListener {

    private Context mContext;
    private ActionBar mActionBar;
    /**
     * Public and static, so other classes can reach this instance through the class. onCreate
     * replaces it with the stored user, so any reference taken before that still points to the old
     * object.
     */
    public static mUser UserData = new mUser();

    /**
     * The fragment instances are held as fields so Helper_Click can call Info directly, while
     * onActivityResult reaches both of them through the adapter.
     */
    private final ProfileInfo Info = new ProfileInfo();
    private final ProfileContact Info2 = new ProfileContact();
    private Data.PagerAdapter mAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView ProPic, ImagePick;
    /**
     * Passed as the third argument to addFragment for both tabs; nothing shown here changes it, so
     * both tabs receive 0.
     */
    private int count = 0;
    /**
     * Stays null until a crop finishes. When it is non-null, saving takes the upload-first path
     * through SaveDp.
     */
    private Uri Dp_Path = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_profile);

        mContext = this;
        // Loaded before the views are set up so the picture logic below, and later saves, see the
        // stored values.
        UserData = Data.GetUserData(mContext);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        ProPic = (ImageView) findViewById(R.id.ProPicImage);
        ImagePick = (ImageView) findViewById(R.id.ImagePick);
        ImagePick.setOnClickListener(this);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOffscreenPageLimit(2); // keep both tabs loaded
        mAdapter = new Data.PagerAdapter(getSupportFragmentManager(), mContext);
        mAdapter.addFragment(Info, getString(R.string.pro_tab1), count);
        mAdapter.addFragment(Info2, getString(R.string.pro_tab2), count);
        viewPager.setAdapter(mAdapter);
        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) { }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {}

            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position, false);
            }
        });

        // ProPic Set
        String PIC = UserData.getUSER_IMAGE();
        String PATH = UserData.getPATH();
        // Local cache location for the picture file name. It is checked before any network load.
        String filePath = Utility.Companion.getPath(mContext, "pic", PIC);
        // With an empty file name nothing is loaded and the layout's own image stays. A cached
        // file is shown from disk. Otherwise, if a base path exists, the picture is loaded from
        // PATH + PIC (for example "base/" + "a.jpg" gives "base/a.jpg"). It is also downloaded to
        // filePath, so the next launch can take the local branch.
        if (!Data.isEmptyString(PIC)) {
            if (Utility.Companion.isExist(filePath)) {
                Glide.with(mContext).load(new File(filePath)).apply(RequestOptions.circleCropTransform()).into(ProPic);
            } else if (!Data.isEmptyString(PATH)) {
                Glide.with(mContext).load(PATH + PIC)
                        .apply(RequestOptions.circleCropTransform().error(R.drawable.ico_pro_pic))
                        .into(ProPic);
                new Api.Companion.DownloadFile(filePath, PATH + PIC).execute();
            }
        }
    }

    @Override public void onClick(View view) {
        // ImagePick is the only view that registers this listener; it starts the permission check
        // and then the cropper.
        if (view == ImagePick)
            Grandpermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Nothing is saved when the device is offline. The progress indicator shown next stays
            // up until a callback in SaveDp or SaveChanges hides it.
            if (Utility.Companion.isConnected(mContext, viewPager)) {
                Utility.Companion.progress(mContext, true);
                // The picture must be uploaded first, because SaveChanges sends UserData's image
                // name, and SaveDp sets that name only when the upload succeeds.
                if (Dp_Path != null)
                    SaveDp();
                else
                    SaveChanges();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only one toast is shown, with the first name checked before the nickname. The values
        // come from UserData, so edits made in memory count even if they were never saved.
        if (Data.isEmptyString(UserData.getUSER_FIRST_NAME()))
            MDToast.makeText(mContext, getString(R.string.enter_user_name), MDToast.LENGTH_SHORT, 3).show();
        else if (Data.isEmptyString(UserData.getUSER_NICKNAME()))
            MDToast.makeText(mContext, getString(R.string.enter_nick_name), MDToast.LENGTH_SHORT, 3).show();
        else {
            Intent mIntent = new Intent(mContext, Home.class);
            // Brings Home forward if it is already on top, instead of stacking another copy.
            // finish then removes this screen from the back stack.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mIntent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped, both for the cropper and for any result that
        // would be forwarded to the fragments.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult Cresult = CropImage.getActivityResult(data);
            // Only the URI is kept and previewed here; the upload waits until the user taps save.
            Dp_Path = Cresult.getUri();
            Glide.with(mContext).load(Dp_Path)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.ico_pro_pic)).into(ProPic);
        } else {
            // forward other results to the tab fragments
            Iterator it = mAdapter.GetPagerSet().iterator();
            while (it.hasNext()) {
                mHelper.Pager PG = (mHelper.Pager) it.next();
                Fragment mFragment = PG.getFragment();
                mFragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * Reacts only to "Gender" items, and only while the first tab is showing. The display name
     * goes to the info fragment and the id is stored in UserData, which is what SaveChanges sends.
     */
    @Override public void Helper_Click(mHelper helper) {
        if ("Gender".equals(helper.getTYPE())) {
            if (viewPager.getCurrentItem() == 0) {
                Info.ChangeGender(helper.getNAME());
                UserData.setUSER_GENDER(helper.getDATA_ID());
            }
        }
    }

    /**
     * Asks for storage-read and camera access together. The cropper opens only when both are
     * granted; otherwise nothing happens. Rationale prompts just continue the request, and request
     * errors are ignored.
     */
    private void Grandpermission() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // Opens a 1:1 oval crop. Its result comes back in onActivityResult
                            // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setCropShape(CropImageView.CropShape.OVAL)
                                    .setAspectRatio(1, 1).start(Profile.this);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest();}
                }).withErrorListener(new PermissionRequestErrorListener() {@Override public void onError(DexterError error) {}}).onSameThread().check();
    }

    private void SaveDp() {
        HashMap<String, Object> params = new HashMap<>();
        // The cropped file at the URI's path is sent as a base64 string, tagged as a display
        // picture through MediaFor.
        params.put("base64_str", Data.to_base64(mContext, Dp_Path.getPath()));
        params.put("MediaFor", "DP");
        Api.Companion.apiPostCall(mContext, "saveBase64", null, params, new Api.Companion.ApiResponse() {
            @Override public void onSuccess(@NotNull dcApi result) {
                // On "Success" the response data becomes the new image name and the profile save
                // follows, which later hides the progress indicator. Any other status, or a failed
                // call, hides the progress indicator here and shows an alert.
                if ("Success".equals(result.getStatus())) {
                    UserData.setUSER_IMAGE(result.getData());
                    SaveChanges();
                } else {
                    Utility.Companion.progress(mContext, false);
                    Utility.Companion.appAlert(mContext, result.getMessage());
                }
            }

            @Override public void onFail(@Nullable String Message) {
                Utility.Companion.progress(mContext, false);
                Utility.Companion.appAlert(mContext, getString(R.string.connection_failed));
            }
        });
    }

    private void SaveChanges() {
        // The device's ANDROID_ID is sent as device_id.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", UserData.getUSER_ID());
        // JSONObject.NULL keeps the key in the request with an explicit JSON null, instead of
        // leaving it out.
        params.put("pass_wd", JSONObject.NULL);
        params.put("age", UserData.getUSER_AGE());
        params.put("gender", UserData.getUSER_GENDER());
        params.put("country", UserData.getUSER_COUNTRY());
        params.put("nickname", UserData.getUSER_NICKNAME());
        params.put("first_name", UserData.getUSER_FIRST_NAME());
        params.put("last_name", UserData.getUSER_LAST_NAME());
        params.put("phone_number", UserData.getUSER_PHONE_NUMBER());
        params.put("email_id", UserData.getUSER_EMAIL_ID());
        params.put("address", UserData.getUSER_ADDRESS());
        params.put("landmark", UserData.getUSER_LANDMARK());
        params.put("latitude", UserData.getUSER_LATITUDE());
        params.put("longitude", UserData.getUSER_LONGITUDE());
        // Holds the name returned by SaveDp when a picture was just uploaded; otherwise it is the
        // name that was already stored.
        params.put("image", UserData.getUSER_IMAGE());
        params.put("location", UserData.getUSER_LOCATION());
        params.put("device_id", deviceId);
        params.put("device_token", Utility.Companion.getConstant(mContext, "DeviceToken"));
        params.put("device_os", Constant.DEVICE_OS);
        params.put("device_os_version", Build.VERSION.RELEASE);
        params.put("app_version", "3.0.0.6");
        Api.Companion.apiPostCall(mContext, "user", "update", params, new Api.Companion.ApiResponse() {
            @Override public void onSuccess(@NotNull dcApi result) {
                Utility.Companion.progress(mContext, false);
                if ("Success".equals(result.getStatus())) {
                    // On success the returned data is stored as the "USER" constant. The toast
                    // shows the server's status and message whether or not the save succeeded.
                    Utility.Companion.saveConstant(mContext, "USER", result.getData());
                }
                DataFun.Companion.showToast(mContext, result.getStatus(), result.getMessage());
            }

            @Override public void onFail(@Nullable String Message) {
                Utility.Companion.progress(mContext, false);
                DataFun.Companion.showToast(mContext, "Error", Message);
            }
        });
    }
}

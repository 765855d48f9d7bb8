/*
 * Lets one party of a share request rate the other: the user gives per-question stars and a text
 * review. The request id, list index and role come from the launching intent. GetData fetches the
 * request or book data, and SetData fills the header, footer and question list from it. Star taps
 * are written into QuestionDataSet by the adapter's view holders. After confirmation, UpdateRating
 * collects the rated questions and posts them. It then stores the returned book, user and request
 * in the local database and leaves through SetActivityResult.
 */
package com.calritix.share_buddy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.Constant;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Database;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.dcBook;
import com.calritix.share_buddy.models.dcRequest;
import com.calritix.share_buddy.models.mHelper;
import com.calritix.share_buddy.models.mUser;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Rating extends AppCompatActivity implements View.OnClickListener {

    private Context mContext;
    private ActionBar mActionBar;
    /**
     * Action comes from the "Data" extra. The value "reader" selects the reader texts, the
     * get_book_data call and feedback type 2; anything else, including null, takes the other
     * branch.
     */
    private String Action, RequestId;
    /**
     * An index of -1 means no caller is waiting for a result, so leaving goes to Home. Any other
     * value is handed back to the caller.
     */
    private int BookIndex;
    private Button BT_RATING, BT_RETURN, BT_RECEIVED;
    private RecyclerView mRecycleView;
    private EditText EVReview;

    /**
     * Each item is one question and carries its own rating. The list is empty until SetData
     * replaces it.
     */
    private ArrayList<mHelper> QuestionDataSet = new ArrayList<>();
    /**
     * Rebuilt in parallel with Questions on every submit, so index i of one list matches index i
     * of the other.
     */
    private ArrayList<Float> Ratings = new ArrayList<>();
    private ArrayList<Integer> Questions = new ArrayList<>();
    private RelativeLayout loaderView;

    private String Review = "", NickName = null;
    private TextView TV_FOOTER, Tv_Name;
    private RatingBar StarRating;
    private ImageView Iv_propic;
    /**
     * Starts empty and is replaced after a successful fetch. UpdateRating reads its request number
     * and book id.
     */
    private dcBook dcData = new dcBook();
    private listAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rating);

        mContext = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle("Rate Now");

        Intent intent = getIntent();
        RequestId = intent.getStringExtra("id");
        // If the extra is missing the index defaults to 0, so the caller receives a result rather
        // than being sent Home.
        BookIndex = intent.getIntExtra("index", 0);
        Action = intent.getStringExtra("Data");

        TV_FOOTER = (TextView) findViewById(R.id.FooterTitle);
        BT_RATING = (Button) findViewById(R.id.FooterRate);
        BT_RECEIVED = (Button) findViewById(R.id.FooterReceived);
        BT_RETURN = (Button) findViewById(R.id.FooterReturn);

        StarRating = (RatingBar) findViewById(R.id.StarRating);
        Iv_propic = (ImageView) findViewById(R.id.CCPropic);
        Tv_Name = (TextView) findViewById(R.id.CCName);
        EVReview = (EditText) findViewById(R.id.EVReview);
        loaderView = (RelativeLayout) findViewById(R.id.ContentLayout);

        BT_RATING.setOnClickListener(this);
        BT_RECEIVED.setOnClickListener(this);
        BT_RETURN.setOnClickListener(this);

        mRecycleView = (RecyclerView) findViewById(R.id.mRecycler);
        RecyclerView.LayoutManager mManager = new LinearLayoutManager(mContext);
        mRecycleView.setLayoutManager(mManager);

        // The list stays empty until the fetch succeeds, because no adapter has been set yet.
        GetData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // onBackPressed already finishes the activity or starts Home; the super call only supplies
        // the return value.
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (BookIndex == -1)
            Redirect_home();
        else {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Returns the index with RESULT_OK so the caller can tell which row was rated.
     */
    public void SetActivityResult() {
        if (BookIndex == -1)
            Redirect_home();
        else {
            Intent intent = new Intent();
            intent.putExtra("index", BookIndex);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public void Redirect_home() {
        // Home is started without intent flags, and this screen finishes.
        startActivity(new Intent(mContext, Home.class));
        finish();
    }

    /**
     * Depends on dcData being loaded, so it is called only from GetData's success path.
     */
    @SuppressLint("SetTextI18n") private void SetData() {
        mUser user = dcData.getUSER_DATA();
        StarRating.setRating(dcData.getAVG_RATING());
        TV_FOOTER.setVisibility(View.VISIBLE);
        NickName = user.getUSER_NICKNAME();
        // Both branches show the same nickname. They differ in the review hint, the footer text
        // and which confirm button appears.
        if ("reader".equals(Action)) {
            Tv_Name.setText(NickName);
            EVReview.setHint(R.string.review_issuer);
            TV_FOOTER.setText(R.string.confirm_reader_issure);
            BT_RETURN.setVisibility(View.VISIBLE);
        } else {
            Tv_Name.setText(NickName);
            EVReview.setHint(R.string.review_reader);
            TV_FOOTER.setText(R.string.confirm_reader_rating);
            BT_RECEIVED.setVisibility(View.VISIBLE);
        }
        // The question list is built from the Action string, so readers and issuers get different
        // question sets.
        QuestionDataSet = Data.StringToHelperList(mContext, Action);
        mAdapter = new listAdapter();
        mRecycleView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // The default title applies to the rate button. All three buttons run the same
        // UpdateRating once the user confirms.
        String Title = getString(R.string.this_is_rating);
        if (v == BT_RECEIVED)
            Title = getString(R.string.confirm_rate_recieved);
        else if (v == BT_RETURN)
            Title = getString(R.string.confirm_rate_return);

        Utility.Companion.appConfirm(mContext, Title, new Utility.Companion.AlertCallback() {
            @Override public void onAlertOk() { UpdateRating();}

            @Override public void onAlertCancel() {}
        });
    }

    private void GetData() {
        loaderView.setVisibility(View.VISIBLE);
        HashMap<String, Object> params = new HashMap<>();
        params.put("request_number", RequestId);
        // The reader side fetches the book data instead of the request data.
        String apiFunction = "get_request_data";
        if ("reader".equals(Rating.this.Action))
            apiFunction = "get_book_data";
        Api.Companion.apiPostFetch(mContext, "request", apiFunction, params, new Api.Companion.ApiResponse() {
            @Override public void onSuccess(@NotNull dcApi result) {
                loaderView.setVisibility(View.GONE);
                // The status check ignores case here, unlike the one in UpdateRating. Any other
                // status only hides the loader, so the screen stays unfilled and no message
                // appears.
                if ("Success".equalsIgnoreCase(result.getStatus())) {
                    dcData = DataFun.Companion.string2Book(result.getData());
                    SetData();
                }
            }

            @Override public void onFail(@Nullable String Message) {
                loaderView.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }
        });
    }

    // Update the rating
    public void UpdateRating() {
        loaderView.setVisibility(View.VISIBLE);
        Ratings.clear();
        Questions.clear();
        // Only questions with stars are sent. For example, ids 7, 8, 9 rated 4, 0 and 3.5 give
        // Questions [7, 9] and Ratings [4.0, 3.5]. Integer.valueOf throws NumberFormatException if
        // an id is not numeric.
        for (mHelper helper : QuestionDataSet) {
            if (helper.getRATING() > 0) {
                Questions.add(Integer.valueOf(helper.getDATA_ID()));
                Ratings.add(helper.getRATING());
            }
        }
        Review = EVReview.getText().toString().trim();
        HashMap<String, Object> params = new HashMap<>();
        params.put("request_number", dcData.getREQUEST_NUMBER());
        params.put("review_text", Review);
        params.put("Questions", Questions);
        params.put("Ratings", Ratings);
        params.put("book_id", dcData.getBOOK_ID());
        if ("reader".equals(Action)) {
            // Reader feedback is sent as type 2 and issuer feedback as type 1.
            params.put("feedback_type", 2);
        } else {
            params.put("feedback_type", 1);
        }

        params.put("updated_user", Data.GetUserData(mContext).getUSER_ID());
        // The status is REQ_RETURNED whichever confirm button was pressed.
        params.put("status", Constant.REQ_RETURNED);

        Api.Companion.apiPostCall(mContext, "request", "update", params, new Api.Companion.ApiResponse() {
            @Override public void onSuccess(@NotNull dcApi result) {
                loaderView.setVisibility(View.GONE);
                if ("Success".equals(result.getStatus())) {
                    // Each part of the response is saved only when it is present. The empty
                    // callbacks mean a failed local save goes unreported.
                    dcRequest.Fetch f = Data.toRequestFetch(result.getData());
                    Database mData = new Database(mContext);
                    if (f.getBOOk() != null) {
                        // save the book data
                        mData.updateBook(f.getBOOk(), new Database.Callback() {
                            @Override public void onSuccess(@Nullable String id) {}
                            @Override public void onFailed() {}
                        });
                    }
                    if (f.getUSER() != null) {
                        // save the user data
                        mData.updateUser(f.getUSER(), new Database.Callback() {
                            @Override public void onSuccess(@Nullable String id) {}
                            @Override public void onFailed() {}
                        });
                    }
                    if (f.getREQUEST() != null) {
                        // save the request data
                        mData.updateRequest(f.getREQUEST(), new Database.Callback() {
                            @Override public void onSuccess(@Nullable String id) {}
                            @Override public void onFailed() {}
                        });
                    }
                    mData.close();
                    // Leaves the screen after the local saves are issued. The toast below shows
                    // the server's status and message for every response.
                    SetActivityResult();
                }
                DataFun.Companion.showToast(mContext, result.getStatus(), result.getMessage());
            }

            @Override public void onFail(@Nullable String Message) {
                loaderView.setVisibility(View.GONE);
                DataFun.Companion.showToast(mContext, "Error", getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Reads the activity's QuestionDataSet field directly, so every bind sees the current list.
     */
    class listAdapter extends RecyclerView.Adapter<listAdapter.viewHolder> {

        @NonNull @Override public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ConstraintLayout layout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.card_rating, parent, false);
            return new viewHolder(layout);
        }

        @Override public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            // The listener writes stars to the model; binding reads them back, so a recycled row
            // shows its own question's stars.
            holder.RQuestion.setText(QuestionDataSet.get(position).getNAME());
            holder.ratingBar.setRating(QuestionDataSet.get(position).getRATING());
        }

        @Override public int getItemCount() { return QuestionDataSet.size(); }

        /**
         * Each holder listens to its own bar and writes changes back into the model row it
         * currently shows.
         */
        class viewHolder extends RecyclerView.ViewHolder implements RatingBar.OnRatingBarChangeListener {
            TextView RQuestion;
            RatingBar ratingBar;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                RQuestion = (TextView) itemView.findViewById(R.id.RQuestion);
                ratingBar = (RatingBar) itemView.findViewById(R.id.CF_Rating);
                ratingBar.setOnRatingBarChangeListener(this);
            }

            @Override public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // RatingBar also calls this listener for programmatic setRating in
                // onBindViewHolder. Because fromUser is not checked, binding writes back the same
                // value it just read.
                int Position = getAdapterPosition();
                QuestionDataSet.get(Position).setRATING(rating);
            }
        }
    }

}

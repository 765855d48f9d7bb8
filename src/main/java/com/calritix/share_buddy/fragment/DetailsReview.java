/*
 * Lists reviews in a vertical RecyclerView, or shows a no-record message when there are none. The
 * list arrives through setReview or, after recreation, from the saved-state bundle in onCreate.
 * onViewCreated then wires up an inner adapter that reads the fragment's mReviews field directly,
 * so the fragment and adapter share one list. Each row is inflated from card_review and filled
 * with the reviewer's nickname and review text.
 */
package com.calritix.share_buddy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.R;
import com.calritix.share_buddy.models.dcReview;

import java.util.ArrayList;

public class DetailsReview extends Fragment {
    private Context mContext;
    private RecyclerView mRecycler;
    private listAdapter mAdapter;
    private TextView no_record;
    private ArrayList<dcReview> mReviews;

    /**
     * Must be called before the view is created. Both onViewCreated and the adapter call size() on
     * this list, so null throws. The list is also kept in the saved state, so a fragment the system
     * recreates (rotation, process restore) gets it back in onCreate. The adapter reads this same
     * list, and later changes appear only after the adapter is notified.
     */
    public void setReview(ArrayList<dcReview> mReviews) {
        this.mReviews = mReviews;
    }

    public DetailsReview() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getContext();
        // The cast is unchecked: whatever list was stored under "Reviews" is taken as dcReview
        // items without inspection.
        if (savedInstanceState != null){mReviews=(ArrayList<dcReview>)savedInstanceState.getSerializable("Reviews");}
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serializing the ArrayList also serializes each element, so every dcReview in it must be
        // serializable for the state to be written.
        outState.putSerializable("Reviews", mReviews);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.details_review, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        no_record=view.findViewById(R.id.no_record);
        mRecycler=view.findViewById(R.id.mRecycler);
        // A LinearLayoutManager with default settings stacks the rows vertically.
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter=new listAdapter();
        mRecycler.setAdapter(mAdapter);
        // The message is decided only once, here; if the list later grows or empties, no_record
        // keeps this state.
        if (mReviews.size()>0){no_record.setVisibility(View.GONE);}
        else{no_record.setVisibility(View.VISIBLE);}
    }

    /**
     * The class is non-static so it can read mReviews and getContext of the enclosing fragment.
     */
    class listAdapter extends RecyclerView.Adapter< listAdapter.viewHolder>{
        class viewHolder extends RecyclerView.ViewHolder{
            TextView review_name,review_txt;
            public viewHolder(@NonNull View v) {
                super(v);
                review_name=v.findViewById(R.id.review_name);
                review_txt=v.findViewById(R.id.review_txt);
            }
        }
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The cast requires card_review's root to be a ConstraintLayout, otherwise it throws
            // ClassCastException.
            ConstraintLayout v = (ConstraintLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.card_review, parent, false);
            return new viewHolder(v);
        }

        @Override
        public int getItemCount() {
            return mReviews.size();
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            // Position indexes mReviews directly, which stays in range because getItemCount
            // reports the size of the same list.
            holder.review_name.setText(mReviews.get(position).getUSER_NICKNAME());
            holder.review_txt.setText(mReviews.get(position).getREVIEW_TEXT());
        }
    }
}

/*
 * Shows a titled list of items built from the Action key, optionally with a search box that
 * filters the list by name as the user types. Title, Action and the search flag are read once in
 * onViewCreated, so they must be set before the view is created. A tap on a row goes from the view
 * holder to the dialog's own Helper_Click, which tags the item with Action, forwards it to the
 * hosting context as an iHelper and dismisses the dialog. The adapter holds the same list object
 * as ListDataSet, so filtering edits that list in place and then notifies the adapter.
 */
package com.calritix.share_buddy.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.Interface.iHelper;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.mHelper;
import com.calritix.share_buddy.utility.Data;

import java.util.ArrayList;

public class SelectorDialog extends DialogFragment implements iHelper, TextWatcher {

    private Context mContext;
    private TextView tv_title,no_match;
    private ConstraintLayout search_layout;
    private EditText ev_search;
    private RecyclerView mRecycleView;
    private listAdapter mAdapter;
    /**
     * The adapter displays this same object; filter_Search clears and refills it so the adapter
     * sees each change.
     */
    private ArrayList<mHelper> ListDataSet;

    /**
     * Taken from the hosting context on each click rather than set by the caller.
     */
    private iHelper ActClick;
    /**
     * Action both selects which list Data.StringToHelperList builds and becomes the TYPE of the
     * picked item.
     */
    private String Title,Action;
    /**
     * False by default, which gives the shorter list with no search box.
     */
    private boolean isSearch=false;

    public void setTitle(String _title) { this.Title = _title; }
    public void setAction(String _action) { this.Action = _action; }
    public void setSearch(boolean search) { this.isSearch = search; }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.corner_card_bg);
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        tv_title=view.findViewById(R.id.title);
        no_match=view.findViewById(R.id.no_match);
        tv_title.setText(Title);

        ev_search = view.findViewById(R.id.ev_search);
        search_layout = view.findViewById(R.id.search_layout);
        // Every text change re-filters the list through onTextChanged.
        ev_search.addTextChangedListener(this);

        mRecycleView = view.findViewById(R.id.mRecycler);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Built once here for display; filter_Search builds the list again from the same key on
        // each text change.
        ListDataSet= Data.StringToHelperList(mContext,Action);
        mAdapter=new listAdapter(ListDataSet,this);
        mRecycleView.setAdapter(mAdapter);

        // Without search the list gets the dialogMinH height and the search box is hidden; with
        // search it gets dialog_H and the keyboard opens on the search field.
        if(!isSearch) {
            mRecycleView.getLayoutParams().height =getResources().getDimensionPixelSize(R.dimen.dialogMinH);
            search_layout.setVisibility(View.GONE);
        }
        else {
            mRecycleView.getLayoutParams().height =getResources().getDimensionPixelSize(R.dimen.dialog_H);
            ev_search.requestFocus();
            Utility.Companion.viewKeyboard(mContext,ev_search,true);
        }
    }

    @Override
    public void Helper_Click(mHelper mHelp) {
        Utility.Companion.viewKeyboard(mContext,mRecycleView,false);
        // The hosting context has to implement iHelper; if getContext returns null, the item is
        // not delivered and the dialog stays open.
        ActClick=(iHelper) getContext();
        if(ActClick!=null){
            Utility.Companion.viewKeyboard(mContext,ev_search,false);
            // Tags the item with Action, so the receiver gets the list key along with the item.
            mHelp.setTYPE(Action);
            ActClick.Helper_Click(mHelp);
            getDialog().dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the text fires onTextChanged with an empty string, which every name contains,
        // so the full list comes back after each resume.
        ev_search.setText(null);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimmed first, so typing " en " filters the same as "en".
        filter_Search(s.toString().trim());
    }

    @Override
    public void afterTextChanged(Editable s) { }

    private void filter_Search(String searchTXT) {
        // Hidden first and shown again only if the rebuilt list ends up empty.
        no_match.setVisibility(View.GONE);
        ListDataSet.clear();
        // Query and names are both lowercased, so "En" matches "English" through
        // "english".contains("en").
        String txtfilter = searchTXT.toLowerCase();
        ArrayList<mHelper> listSource_data;

        listSource_data = Data.StringToHelperList(mContext, Action);
        if (searchTXT == null) { ListDataSet = listSource_data; }

        for (mHelper data_new : listSource_data) {
            String filterableString = data_new.getNAME().toLowerCase();
            // A match can fall anywhere in the name, not only at its start.
            if (filterableString.contains(txtfilter)) { ListDataSet.add(data_new); }
        }
        if(ListDataSet.size() == 0) { no_match.setVisibility(View.VISIBLE); }
        // A full refresh, since the list shared with the adapter was rebuilt in place.
        mAdapter.notifyDataSetChanged();
    }


    //-----------------Adapter------------------------------------------------------
    class listAdapter extends RecyclerView.Adapter<listAdapter.viewHolder> {
        /**
         * The dialog itself, passed in at construction, so row taps reach its Helper_Click.
         */
        private iHelper Clicker;
        private ArrayList<mHelper> itemSet;

        public listAdapter(ArrayList<mHelper> itemSet,iHelper _clicker) {
            this.itemSet = itemSet;
            this.Clicker=_clicker;
        }

        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The cast requires the root of card_lang to be a ConstraintLayout.
            ConstraintLayout itemview = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.card_lang, parent, false);
            return new listAdapter.viewHolder(itemview);
        }

        @Override
        public int getItemCount() {
            return itemSet.size();
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {
            holder.tv_title.setText(itemSet.get(position).getNAME());
        }

        class viewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView tv_title;

            public viewHolder(@NonNull View itemView) {
                super(itemView);
                tv_title = itemView.findViewById(R.id.language_title);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                // NO_POSITION while the filtered list is being laid out again.
                if(Clicker!=null && position != RecyclerView.NO_POSITION) {
                    // Hands the tapped item to the dialog, which adds the list key and passes it
                    // on to the host.
                    Clicker.Helper_Click(itemSet.get(position));
                }
            }
        }
    }
}

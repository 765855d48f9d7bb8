/*
 * Shows one book's details on a read-only screen. The book passed to setBook is kept across
 * recreation through the saved-state bundle. Once the layout is inflated, onViewCreated binds each
 * field to a TextView. An optional section is made visible only when its value is present, so the
 * layout's default visibility decides how a missing field looks. Nothing here hides a section.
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

import com.calritix.share_buddy.Interface.iHelper;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.models.mBook;
import com.calritix.share_buddy.models.mHelper;
import com.calritix.share_buddy.utility.Data;

public class DetailsInfo extends Fragment implements iHelper {
    private Context mContext;
    private TextView tv_about,tv_title,tv_isbn,tv_pages,tv_cost,tv_lending,tv_year,tv_regional_title, tv_created_on;
    /**
     * This is the source of every displayed value. It stays null until setBook runs or onCreate
     * restores it from the bundle.
     */
    private mBook Book;
    /**
     * These wrap the optional sections. Title, lending type and creation date have no wrapper and
     * are always filled.
     */
    private ConstraintLayout CL_Description,CL_RegionalTitle,CL_Cost,CL_ISBN,CL_NoPages,CL_PublishYear;
    public DetailsInfo() {
        // Required empty public constructor
    }
    /**
     * Must be called before the view is created, since onViewCreated dereferences Book without a
     * null check. The book is also kept in the saved state, so a fragment the system recreates
     * (rotation, process restore) gets it back in onCreate.
     */
    public void setBook(mBook book) {
        this.Book = book;
    }
    @Override public void Helper_Click(final mHelper helper) {}
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the lending-type lookup in onViewCreated; by onCreate the fragment is attached,
        // so getContext returns its context.
        mContext = this.getContext();
        // A restored bundle replaces any book set before recreation; the key matches the one
        // written in onSaveInstanceState.
        if (savedInstanceState != null){Book=(mBook)savedInstanceState.getSerializable("Book");}
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Book", Book);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.details_info, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        tv_title=view.findViewById(R.id.book_title);
        tv_about=view.findViewById(R.id.book_about);
        tv_isbn=view.findViewById(R.id.book_isbn);
        tv_pages=view.findViewById(R.id.book_no_page);
        tv_cost=view.findViewById(R.id.book_cost);
        tv_lending=view.findViewById(R.id.lending_type);
        tv_year=view.findViewById(R.id.book_year);
        tv_regional_title=view.findViewById(R.id.book_regional_title);
        tv_created_on=view.findViewById(R.id.book_created_on);
        CL_Description=view.findViewById(R.id.CL_Description);
        CL_RegionalTitle=view.findViewById(R.id.CL_RegionalTitle);
        CL_Cost=view.findViewById(R.id.CL_Cost);
        CL_ISBN=view.findViewById(R.id.CL_ISBN);
        CL_PublishYear=view.findViewById(R.id.CL_PublishYear);
        CL_NoPages=view.findViewById(R.id.CL_NoPages);

        String LANGUAGE_NAME =Book.getBOOK_LANGUAGE_NAME();
        String ABOUT =Book.getBOOK_ABOUT();
        String ISBN =Book.getBOOK_ISBN();
        // Non-positive numbers become null so the emptiness checks below treat them like missing
        // text. For example, a publish year of 0 gives YEAR null, the year section keeps its
        // layout visibility, and setText(null) leaves the field blank.
        String YEAR =(Book.getBOOK_PUBLISH_YEAR()>0)?String.valueOf(Book.getBOOK_PUBLISH_YEAR()):null;
        String NO_PAGES =(Book.getBOOK_NO_PAGES()>0)?String.valueOf(Book.getBOOK_NO_PAGES()):null;
        String COST =(Book.getBOOK_COST()>0)?String.valueOf(Book.getBOOK_COST()):null;
        int COST_TYPE =  Book.getBOOK_COST_TYPE();
        // The cost section needs both cost type 3 and a positive cost. A cost of 25 under any
        // other type is still written into tv_cost, but its section is not made visible.
        if (COST_TYPE==3 && !Data.isEmptyString(COST)){CL_Cost.setVisibility(View.VISIBLE);}
        if (!Data.isEmptyString(ABOUT)){CL_Description.setVisibility(View.VISIBLE);}
        if (!Data.isEmptyString(LANGUAGE_NAME)){CL_RegionalTitle.setVisibility(View.VISIBLE);}
        if (!Data.isEmptyString(ISBN)){CL_ISBN.setVisibility(View.VISIBLE);}
        if (!Data.isEmptyString(NO_PAGES)){CL_NoPages.setVisibility(View.VISIBLE);}
        if (!Data.isEmptyString(YEAR)){CL_PublishYear.setVisibility(View.VISIBLE);}
        // The lending label is looked up in Data's "LendingType" list, indexed by the same cost
        // type that gates the cost section.
        tv_lending.setText(Data.GetListData(mContext,"LendingType",COST_TYPE));
        tv_title.setText(Book.getBOOK_NAME());
        tv_created_on.setText(Book.getCREATED_DATE());
        tv_regional_title.setText(LANGUAGE_NAME);
        tv_about.setText(ABOUT);
        tv_isbn.setText(ISBN);
        tv_pages.setText(NO_PAGES);
        tv_cost.setText(COST);
        tv_year.setText(YEAR);
    }
}

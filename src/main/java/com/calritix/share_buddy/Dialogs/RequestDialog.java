/*
 * Loads one book from the server by its id and shows its title with the owner's nickname, address,
 * landmark and location, then reports whether the user confirmed or cancelled. The caller sets the
 * book id and a callback before showing the dialog. onViewCreated binds the views and starts
 * GetBookData, whose success path parses the response into BookData and fills the views through
 * SetViewData. The id survives recreation through the saved-state bundle but the callback does
 * not, so a recreated dialog has no callback until one is set again.
 */
package com.calritix.share_buddy.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calritix.share_buddy.Interface.iClickAlert;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.DataFun;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.dcBook;
import com.calritix.share_buddy.utility.Data;
import com.calritix.share_buddy.utility.dcApi;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class RequestDialog extends DialogFragment implements View.OnClickListener {

    private Context mContext;
    private iClickAlert ClickCallback;

    private TextView TvNickName,TvBookName,TvAddress,TvLocation,TvLandMark;

    private ImageView iv_book,iv_user,iv_address,iv_location,iv_landmark;
    private TextView TBConfirm,TBCancel;
    private RelativeLayout loader;

    /**
     * Set through setBook_Id before the dialog is shown, because onViewCreated reads it once to
     * build the request. Kept in the saved state, so a recreated dialog fetches the same book.
     */
    private int Book_Id;
    /**
     * Static, so all instances share it; each successful fetch replaces it and SetViewData reads
     * it right after.
     */
    private static dcBook BookData=new dcBook();

    /**
     * Has to be called before the view is created, since the fetch reads the id only once, in
     * onViewCreated.
     */
    public void setBook_Id(int book_id) { this.Book_Id = book_id; }
    public void setClickCallback(iClickAlert clickerCallback) { this.ClickCallback = clickerCallback; }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=getContext();
        // On recreation the saved id overrides the field; on a first creation the field keeps what
        // setBook_Id stored.
        if (savedInstanceState != null) { Book_Id = savedInstanceState.getInt("Book_Id"); }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Book_Id", Book_Id);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_request, container, false);
        // Gives the dialog window the rounded card background and lets a touch outside the dialog
        // cancel it.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.corner_card_bg);
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        loader=view.findViewById(R.id.loader);
        TvNickName=view.findViewById(R.id.DialogNickName);
        TvBookName=view.findViewById(R.id.DialogBookName);
        TvAddress=view.findViewById(R.id.DialogAddress);
        TvLocation=view.findViewById(R.id.DialogLocation);
        TvLandMark=view.findViewById(R.id.DialogLandMark);
        TBConfirm=view.findViewById(R.id.dialogConfirm);
        TBCancel=view.findViewById(R.id.dialogCancel);
        iv_book=view.findViewById(R.id.iv_book);
        iv_user=view.findViewById(R.id.iv_user);
        iv_address=view.findViewById(R.id.iv_address);
        iv_location=view.findViewById(R.id.iv_location);
        iv_landmark=view.findViewById(R.id.iv_landmark);

        TBConfirm.setOnClickListener(this);
        TBCancel.setOnClickListener(this);

        // The fetch starts only after every view is bound, since all three response paths touch
        // the loader and SetViewData writes into the text and icon views.
        GetBookData();
    }

    /**
     * On "Success" SetViewData hides the loader; any other status or a failure hides it and tells
     * the user why.
     */
    private void GetBookData() {
        // The loader stays visible until one of the response paths hides it.
        loader.setVisibility(View.VISIBLE);
        HashMap<String,Object> param=new HashMap<>();
        // Book_Id is 0 if setBook_Id was never called and no state was restored.
        param.put("book_id", Book_Id);

        Api.Companion.apiPostFetch(mContext, "book", "get_book",  param, new Api.Companion.ApiResponse() {
            @Override
            public void onSuccess(@NotNull dcApi result) {
                // The literal is the receiver, so a null status falls to the else branch instead
                // of throwing; the match is case-sensitive.
                if ("Success".equals(result.getStatus())) {
                    BookData= DataFun.Companion.string2Book(result.getData());
                    SetViewData();
                } else {
                    loader.setVisibility(View.GONE);
                    // The server's status and message are passed to the toast unchanged.
                    DataFun.Companion.showToast(mContext, result.getStatus(), result.getMessage());
                }
            }
            @Override
            public void onFail(@Nullable String ErrorMessage) {
                loader.setVisibility(View.GONE);
                // ErrorMessage is not shown; the user sees the generic connection_failed string
                // instead.
                DataFun.Companion.showToast(mContext, "Error", mContext.getString(R.string.connection_failed));
            }
        });
    }

    private void SetViewData() {
        loader.setVisibility(View.GONE);

        // A non-empty language name replaces the book name in the title line, so a book named X
        // with language name Y shows Y.
        TvBookName.setText(BookData.getBOOK_NAME());
        if(!Data.isEmptyString(BookData.getBOOK_LANGUAGE_NAME())) {
            TvBookName.setText(BookData.getBOOK_LANGUAGE_NAME());
        }
        TvNickName.setText(BookData.getUSER_NICKNAME());
        TvAddress.setText(BookData.getUSER_ADDRESS());
        TvLandMark.setText(BookData.getUSER_LANDMARK());
        TvLocation.setText(BookData.getUSER_LOCATION());

        // Rows are only ever switched to visible here, each with its icon, one per non-empty
        // field; an empty field leaves its row as the layout defines it.
        if(!Data.isEmptyString(BookData.getUSER_ADDRESS())) { TvAddress.setVisibility(View.VISIBLE); iv_address.setVisibility(View.VISIBLE); }
        if(!Data.isEmptyString(BookData.getUSER_LANDMARK())) { TvLandMark.setVisibility(View.VISIBLE); iv_landmark.setVisibility(View.VISIBLE); }
        if(!Data.isEmptyString(BookData.getUSER_LOCATION())) { TvLocation.setVisibility(View.VISIBLE); iv_location.setVisibility(View.VISIBLE); }

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first, for either button.
        Utility.Companion.viewKeyboard(mContext,v,false);
        // With no callback set, the click does nothing more and the dialog stays open.
        if (ClickCallback == null) { return; }
        // The dialog is dismissed before the callback runs, for both buttons.
        getDialog().dismiss();

        // Buttons are told apart by reference to the views bound in onViewCreated.
        if (v == TBConfirm) { ClickCallback.On_Ok(); }
        else if (v == TBCancel) { ClickCallback.On_cancel(); }

    }
}

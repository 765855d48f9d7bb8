/*
 * Shows and edits the personal part of the user's profile against Profile.UserData. onViewCreated
 * fills first name, last name, nickname, age and gender from the stored values. setChangeSaver
 * then wires a shared text watcher that writes edits back. Gender is not typed: a click on its
 * field, or focus moving to it, opens a SelectorDialog with action "Gender", and ChangeGender puts
 * the chosen text into the field.
 */
package com.calritix.share_buddy.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calritix.share_buddy.Dialogs.SelectorDialog;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Profile;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.utility.Data;

public class ProfileInfo extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * A single dialog instance is kept for the fragment's life and shown again under the tag
     * SelectorDialog each time it is requested.
     */
    private SelectorDialog list_dialog = new SelectorDialog();
    private Context mContext;
    private EditText Ev_FirstName, Ev_LastName, EV_Age, Ev_NickName, Ev_Gender;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pro_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Ev_FirstName = (EditText) view.findViewById(R.id.name_1);
        Ev_LastName = (EditText) view.findViewById(R.id.name_2);
        Ev_NickName = (EditText) view.findViewById(R.id.nick_name);
        EV_Age = (EditText) view.findViewById(R.id.age);
        Ev_Gender = (EditText) view.findViewById(R.id.gender);

        Ev_Gender.setOnClickListener(this);
        Ev_Gender.setOnFocusChangeListener(this);

        Ev_FirstName.setText(Profile.UserData.getUSER_FIRST_NAME());
        Ev_LastName.setText(Profile.UserData.getUSER_LAST_NAME());
        Ev_NickName.setText(Profile.UserData.getUSER_NICKNAME());

        // An age of 0 or less leaves the field blank; this pairs with the watcher storing 0 when
        // the field is cleared, e.g. clearing "25" saves 0 and the next view shows an empty age.
        int AGE = Profile.UserData.getUSER_AGE();
        if (AGE > 0)
            EV_Age.setText(String.valueOf(AGE));

        // The stored gender is turned into display text through the "Gender" list in
        // Data.GetListData.
        Ev_Gender.setText(Data.GetListData(mContext, "Gender", Profile.UserData.getUSER_GENDER()));

        setChangeSaver();

    }

    private void setChangeSaver() {

        Utility.Companion.MultiTextWatcher MultiTextWatcher = new Utility.Companion.MultiTextWatcher();

        // Gender is not registered with this watcher, so typing or setText on it is never saved
        // here.
        MultiTextWatcher
                .AddListner(Ev_FirstName)
                .AddListner(Ev_LastName)
                .AddListner(EV_Age)
                .AddListner(Ev_NickName)
                .setCallback(new Utility.Companion.TextOnChange() {

                    @Override
                    public void beforeTextChanged(EditText view, CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(EditText view, CharSequence s, int start, int before, int count) {

                        String value = s.toString().trim();

                        // Names are saved even when empty, so clearing first or last name stores
                        // the empty trimmed text.
                        if (view == Ev_FirstName) {
                            Profile.UserData.setUSER_FIRST_NAME(value);
                        } else if (view == Ev_LastName) {
                            Profile.UserData.setUSER_LAST_NAME(value);
                        } else if (view == EV_Age) {
                            // Empty age text is saved as 0; otherwise the trimmed text is parsed
                            // as an integer, e.g. " 30 " becomes 30.
                            if (Data.isEmptyString(value)) {
                                Profile.UserData.setUSER_AGE(0);
                            } else {
                                Profile.UserData.setUSER_AGE(Integer.valueOf(value));
                            }
                        } else if (view == Ev_NickName) {
                            // Nickname is saved only when non-empty, so clearing it keeps the
                            // earlier nickname.
                            if (!Data.isEmptyString(value))
                                Profile.UserData.setUSER_NICKNAME(value);
                        }
                    }

                    @Override
                    public void afterTextChanged(EditText view, Editable s) {

                    }

                });
    }

    @Override
    public void onClick(View view) {

        if (view == Ev_Gender) {
            FragmentManager fm = getFragmentManager();
            // Any dialog already added under the same tag is removed first, so a repeated tap does
            // not stack a second selector on top.
            Fragment prev = fm.findFragmentByTag("SelectorDialog");
            if (prev != null) {
                fm.beginTransaction().remove(prev).commit();
            }
            list_dialog.setTitle(getString(R.string.gender));
            // The action "Gender" is the same key used with Data.GetListData when the field is
            // filled.
            list_dialog.setAction("Gender");
            list_dialog.setSearch(false);
            list_dialog.show(fm, "SelectorDialog");
        }

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Focus is handled as well as clicks because a tap that only moves focus into the field
        // may not produce a click; the dialog setup repeats the steps in onClick.
        if (view == Ev_Gender) {
            if (hasFocus) {
                FragmentManager fm = getFragmentManager();
                Fragment prev = fm.findFragmentByTag("SelectorDialog");
                if (prev != null) {
                    fm.beginTransaction().remove(prev).commit();
                }
                list_dialog.setTitle(getString(R.string.gender));
                list_dialog.setAction("Gender");
                list_dialog.setSearch(false);
                list_dialog.show(fm, "SelectorDialog");
            }
        }
    }

    /**
     * Only updates the visible text; it writes nothing to Profile.UserData, and because the gender
     * field is outside the text watcher, nothing in this class stores the choice.
     */
    public void ChangeGender(String value) {
        Ev_Gender.setText(value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

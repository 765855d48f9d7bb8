package com.calritix.share_buddy.helper

import android.database.Cursor

import com.google.gson.Gson
import com.calritix.share_buddy.models.dcReqSteps

import kotlin.jvm.internal.Ref

internal class GetRequestStepCursorHandler(private val outData:Ref.ObjectRef<String?>):(Cursor)-> Unit{
    /**
     * Folds every update row into one dcReqSteps, one timestamp per status.
     */
    override fun invoke(cursor: Cursor) {
        val steps = dcReqSteps()
        val result = DataFun.string2DRequestList(Utility.cursor2Json(cursor))
        for (tmp in result){
            val book_userStatus = tmp.BOOK_USER_STATUS
            val requested_userStatus = tmp.REQUESTED_USER_STATUS
            // Chooses whose status to read by who made the update. For example, a row updated by
            // the requester with status 5 sets collectOn. A row updated by anyone else with
            // BOOK_USER_STATUS 2 sets confirmOn.
            if (tmp.REQUESTED_USER_ID == tmp.UPDATED_USER_ID){
                //update made by request maker
                when(requested_userStatus){
                    // A later row with the same status overwrites the earlier date, so cursor
                    // order decides which date is kept.
                    1 ->{steps.requestedOn = tmp.UPDATED_ON}
                    2 ->{steps.confirmOn = tmp.UPDATED_ON}
                    3 ->{steps.rejectedOn = tmp.UPDATED_ON}
                    4 ->{steps.reqCanceledOn = tmp.UPDATED_ON}
                    5 ->{steps.collectOn = tmp.UPDATED_ON}
                    6 ->{steps.collectedOn = tmp.UPDATED_ON}
                    7 ->{steps.returnOn = tmp.UPDATED_ON}
                    8 ->{steps.returnedOn = tmp.UPDATED_ON}
                    9 ->{steps.meetOn = tmp.UPDATED_ON}
                    10 ->{steps.meetConfirmOn = tmp.UPDATED_ON}
                    11 -> {steps.meetRejectOn = tmp.UPDATED_ON}
                }
            }else{
                // update made by Book curator
                when(book_userStatus){
                    1 ->{steps.requestedOn = tmp.UPDATED_ON}
                    2 ->{steps.confirmOn = tmp.UPDATED_ON}
                    3 ->{steps.rejectedOn = tmp.UPDATED_ON}
                    4 ->{steps.reqCanceledOn = tmp.UPDATED_ON}
                    5 ->{steps.collectOn = tmp.UPDATED_ON}
                    6 ->{steps.collectedOn = tmp.UPDATED_ON}
                    7 ->{steps.returnOn = tmp.UPDATED_ON}
                    8 ->{steps.returnedOn = tmp.UPDATED_ON}
                    9 ->{steps.meetOn = tmp.UPDATED_ON}
                    10 ->{steps.meetConfirmOn = tmp.UPDATED_ON}
                    11 -> {steps.meetRejectOn = tmp.UPDATED_ON}
                }
            }
            // status 3 is rejected, 4 is request canceled, from either side
            if (requested_userStatus == 3 || book_userStatus == 3){
                steps.rejectedOn = tmp.UPDATED_ON
            }
            if (requested_userStatus == 4 || book_userStatus == 4){
                steps.reqCanceledOn = tmp.UPDATED_ON
            }

        }
        // Written as JSON so string2Steps can read it back.
        outData.element = Gson().toJson(steps)
    }
}

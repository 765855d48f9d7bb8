/*
 * Builds a request's step timeline from its history rows. The cursor is converted to JSON, parsed
 * into dcRequest rows, and walked in cursor order. Each row's UPDATED_ON goes into the dcReqSteps
 * field that matches the status changed by whichever side made that update. A later row with the
 * same status overwrites an earlier date. For example, a requester row with REQ_REQUEST at t1 and
 * a curator row with REQ_CONFIRM at t2 give requestedOn=t1 and confirmOn=t2. The finished timeline
 * is handed back as Gson JSON through the ref.
 */
package com.calritix.share_buddy.helper

import android.database.Cursor

import com.google.gson.Gson
import com.calritix.share_buddy.models.dcReqSteps

import kotlin.jvm.internal.Ref

internal class GetRequestStepCursorHandler(private val outData:Ref.ObjectRef<String?>):(Cursor)-> Unit{
    override fun invoke(cursor: Cursor) {
        val steps = dcReqSteps()
        val result = DataFun.string2DRequestList(Utility.cursor2Json(cursor))
        for (row in result){
            val book_userStatus = row.BOOK_USER_STATUS
            val requested_userStatus = row.REQUESTED_USER_STATUS
            // When the updater is the requester, the requester's status column is read; otherwise
            // the book-side column is read. A status matching no constant leaves the steps
            // unchanged.
            if (row.REQUESTED_USER_ID == row.UPDATED_USER_ID){
                //update made by request maker
                when(requested_userStatus){
                    Constant.REQ_REQUEST ->{steps.requestedOn = row.UPDATED_ON}
                    Constant.REQ_CONFIRM ->{steps.confirmOn = row.UPDATED_ON}
                    Constant.REQ_REJECT ->{steps.rejectedOn = row.UPDATED_ON}
                    Constant.REQ_CANCEL ->{steps.reqCanceledOn = row.UPDATED_ON}
                    Constant.REQ_COLLECT ->{steps.collectOn = row.UPDATED_ON}
                    Constant.REQ_COLLECTED ->{steps.collectedOn = row.UPDATED_ON}
                    Constant.REQ_RETURN ->{steps.returnOn = row.UPDATED_ON}
                    Constant.REQ_RETURNED ->{steps.returnedOn = row.UPDATED_ON}
                    Constant.REQ_MEET ->{steps.meetOn = row.UPDATED_ON}
                    Constant.REQ_MEET_CONFIRM ->{steps.meetConfirmOn = row.UPDATED_ON}
                    Constant.REQ_MEET_REJECT -> {steps.meetRejectOn = row.UPDATED_ON}
                }
            }else{
                // update made by Book curator
                when(book_userStatus){
                    Constant.REQ_REQUEST ->{steps.requestedOn = row.UPDATED_ON}
                    Constant.REQ_CONFIRM ->{steps.confirmOn = row.UPDATED_ON}
                    Constant.REQ_REJECT ->{steps.rejectedOn = row.UPDATED_ON}
                    Constant.REQ_CANCEL ->{steps.reqCanceledOn = row.UPDATED_ON}
                    Constant.REQ_COLLECT ->{steps.collectOn = row.UPDATED_ON}
                    Constant.REQ_COLLECTED ->{steps.collectedOn = row.UPDATED_ON}
                    Constant.REQ_RETURN ->{steps.returnOn = row.UPDATED_ON}
                    Constant.REQ_RETURNED ->{steps.returnedOn = row.UPDATED_ON}
                    Constant.REQ_MEET ->{steps.meetOn = row.UPDATED_ON}
                    Constant.REQ_MEET_CONFIRM ->{steps.meetConfirmOn = row.UPDATED_ON}
                    Constant.REQ_MEET_REJECT -> {steps.meetRejectOn = row.UPDATED_ON}
                }
            }
            // status 3 is rejected, 4 is request canceled, from either side
            if (requested_userStatus == Constant.REQ_REJECT || book_userStatus == Constant.REQ_REJECT){
                // This runs after the side-based branch, so a rejection recorded only on the side
                // that did not make the update still gets this row's date.
                steps.rejectedOn = row.UPDATED_ON
            }
            if (requested_userStatus == Constant.REQ_CANCEL || book_userStatus == Constant.REQ_CANCEL){
                steps.reqCanceledOn = row.UPDATED_ON
            }

        }
        // Serialised as JSON so the caller can rebuild it with DataFun.string2Steps.
        outData.element = Gson().toJson(steps)
    }
}

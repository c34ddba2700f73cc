/*
 * Runs either a comment-list fetch or a comment post inside a retry cycle, and passes the results
 * to registered observers through the CommentList callbacks. requestComment creates a RetryHelper
 * for the current activity. The helper's action picks one of the two network calls based on
 * checkApi. Each call's observer ends the cycle on success or on chosen HTTP codes, and otherwise
 * may ask for another attempt. The shared retryHelper field is used by both observers and by the
 * disable, pause and resume methods.
 */
package ir.nordetor.biyab.UiWebServiceHelper

import android.widget.Toast

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.Model.CommentModel
import ir.nordetor.biyab.Observer.CommandObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper

import retrofit2.HttpException

class CommentRequest : CommandObserver<CommentRequest.CommentList>() {
    /**
     * Replaced on each requestComment call. If no activity was ever current it stays null, and the
     * disable, pause and resume methods then do nothing.
     */
    private var retryHelper: RetryHelper? = null

    fun requestComment(checkApi: String, pelak: String, page: String, message: String) {
        // With no current activity, nothing runs and no observer is informed.
        if (Beeyab.currentActivity != null)
            retryHelper = RetryHelper.getInstanceAndCall(Beeyab.currentActivity!!, {
                // "0" fetches the comment list, "1" posts a new comment
                if (checkApi == "0") {
                    getCommentList(pelak, page)
                }
                if (checkApi == "1") {
                    sendComment(pelak, page, message)
                }
            }, 1)
    }

    private fun getCommentList(pelak: String, page: String) {

        ServiceHelper.getCommnetList("", pelak, page, "", "", object : CustomObserver<ServiceHelper.GetCommnetList>() {
            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    // 404, 400 and 204 end the cycle without informing observers. Any other HTTP
                    // code, or a non-HTTP error such as a dropped connection, starts another
                    // attempt.
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) retryHelper!!.finished()
                    else retryHelper!!.retry()
                } else retryHelper!!.retry()
            }

            override fun onNext(response: ServiceHelper.GetCommnetList) {
                super.onNext(response)
                retryHelper!!.finished()
                // A null data field finishes quietly. Once data is present, records is asserted
                // non-null.
                if (response.data != null)
                    informObservers { it.getCommentList(response.data.records!!) }
            }
        })

    }

    private fun sendComment(pelak: String, page: String, mmessage: String) {
        // The token is passed as is, even when no user model is stored and it is null.
        val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
        ServiceHelper.sendCommnet(userModel?.access_token, pelak, "comment", mmessage, object : CustomObserver<ServiceHelper.GetSendCommnetResult>() {
            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) retryHelper!!.finished()
                    else if (e.code() == 401) {
                        // A 401 shows the unauthorized message and then ends the cycle.
                        Toast.makeText(Beeyab.currentActivity, Beeyab.context.resources.getString(R.string.error_unAutorization), Toast.LENGTH_SHORT).show()
                        retryHelper!!.finished()
                    }
                } else retryHelper!!.retry()
            }

            override fun onNext(response: ServiceHelper.GetSendCommnetResult) {
                super.onNext(response)
                retryHelper!!.finished()
                // Both branches forward the server description, so observers must read it
                // themselves to tell success from failure.
                if (response.state == "success_pps_insert")
                    informObservers { it.sendComment(response.description) }
                else
                    informObservers { it.sendComment(response.description) }
            }
        }.enableLoadingDialog(Beeyab.context))
    }

    fun disableRetry() {
        retryHelper?.disable()
    }

    fun pauseRetry() {
        retryHelper?.pauseRetry()
    }

    fun resumeRetry() {
        retryHelper?.resumeRetry()
    }

    interface CommentList {
        fun getCommentList(list: List<CommentModel>)
        fun sendComment(result: String)
    }

}

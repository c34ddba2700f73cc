/*
 * Fetches the combobox entries for a caption and passes the response's data to GetDataCombobox
 * observers through getResponseCombobox. sendRequest wraps callRequest in a RetryHelper, and the
 * observer callbacks later end or retry it. pauseRetry, resumeRetry and disableRetry act on that
 * stored helper.
 */
package ir.nordetor.biyab.UiWebServiceHelper

import android.annotation.SuppressLint

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.Model.DataComboboxModel
import ir.nordetor.biyab.Observer.CommandObserver
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper

import retrofit2.HttpException

class RequestDataCombobox : CommandObserver<RequestDataCombobox.GetDataCombobox>() {

    /**
     * This interface adds no members; observers implement the DataComboboxListener methods,
     * including getResponseCombobox.
     */
    interface GetDataCombobox : DataComboboxListener

    private var retryHelper: RetryHelper? = null

    fun sendRequest(caption: String) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            this@RequestDataCombobox.callRequest(caption)
        }, 1)
    }

    @SuppressLint("CheckResult")
    private fun callRequest(caption: String) {

        ServiceHelper.getListConbobox(caption,object : CustomObserver<ServiceHelper.GetListConbobox>() {
            @SuppressLint("CheckResult")
            override fun onError(e: Throwable) {
                super.onError(e)
                // HTTP 404, 400 or 204 ends retrying and returns. Every other failure, HTTP 500
                // included, falls through to retry(), whereas ProgramRequest calls neither for
                // other HTTP codes.
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        // The !! assumes sendRequest stored a helper before this callback fires.
                        retryHelper!!.finished()
                        return
                    }
                }
                retryHelper!!.retry()
            }

            @SuppressLint("CheckResult")
            override fun onNext(response: ServiceHelper.GetListConbobox) {
                super.onNext(response)
                retryHelper!!.finished()
                // Observers receive only response.data, not the whole response.
                informObservers { observer -> observer.getResponseCombobox(response.data) }
            }
        })
    }

    fun disableRetry() {
        if (retryHelper != null) {
            retryHelper!!.disable()
        }
    }

    fun pauseRetry() {
        if (retryHelper != null) {
            retryHelper!!.pauseRetry()
        }
    }

    fun resumeRetry() {
        if (retryHelper != null) {
            retryHelper!!.resumeRetry()
        }
    }

}

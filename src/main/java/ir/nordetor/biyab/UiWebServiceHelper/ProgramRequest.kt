/*
 * Makes three program-related web calls (an update check, a report message and a recently changed
 * list) and passes each successful result to the ProgramResponse observers through
 * informObservers. Each public send method stores a RetryHelper built around a lambda that calls
 * the matching private call method. The CustomObserver callbacks then signal that stored helper
 * with finished() or retry(). Only one helper is held at a time, so pauseRetry, resumeRetry and
 * disableRetry act on the one stored by the latest send call.
 */
package ir.nordetor.biyab.UiWebServiceHelper

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.Observer.CommandObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper

import retrofit2.HttpException

class ProgramRequest : CommandObserver<ProgramRequest.ProgramResponse>() {

    /**
     * Callbacks that subscribers implement; each request type delivers its successful result
     * through one of these methods.
     */
    interface ProgramResponse {
        fun getResponseUpdateProgram(response: ServiceHelper.GetProgramResult)

        fun getResponseListChangedProgram(response: ServiceHelper.GetVersionCodeProgramResult)

        fun getResponseReportProgram(response: ServiceHelper.GetReportProgramResult)
    }

    /**
     * Every send method overwrites this, and it is null until the first send. The callbacks read
     * the field when they fire rather than capturing it, so a response that arrives after a newer
     * send signals the newer helper.
     */
    private var retryHelper: RetryHelper? = null

    /**
     * checkDialog only decides whether the observer gets the enableLoadingDialog wrapper; the
     * request and its result handling are the same either way.
     */
    fun sendRequestCheckUpdate(checkDialog: Boolean) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            this@ProgramRequest.callRequestUpdateProgram(checkDialog)
        }, 1)
    }

    @SuppressLint("CheckResult")
    private fun callRequestUpdateProgram(checkDialog: Boolean) {
        if (checkDialog) {

            ServiceHelper.getNewVersionProgram(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token,object : CustomObserver<ServiceHelper.GetProgramResult>() {
                @SuppressLint("CheckResult")
                override fun onError(e: Throwable) {
                    super.onError(e)
                    // HTTP 404, 400 or 204 ends retrying, and a non-HTTP failure asks for a retry.
                    // Any other HTTP status, such as 500, calls neither, leaving the helper as it
                    // was.
                    if (e is HttpException) {
                        if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                            retryHelper?.finished()
                        }
                    } else {
                        retryHelper?.retry()
                    }
                }

                @SuppressLint("CheckResult")
                override fun onNext(response: ServiceHelper.GetProgramResult) {
                    super.onNext(response)
                    // Retrying is ended before the result is delivered to observers.
                    retryHelper?.finished()
                    informObservers {
                        it.getResponseUpdateProgram(response)
                    }


                }
            }.enableLoadingDialog(Beeyab.context))


        } else {

            // This branch handles responses the same way as the one above, but its observer has no
            // enableLoadingDialog wrapper.
            ServiceHelper.getNewVersionProgram(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token,object : CustomObserver<ServiceHelper.GetProgramResult>() {
                @SuppressLint("CheckResult")
                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (e is HttpException) {
                        if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                            retryHelper?.finished()
                        }
                    } else {
                        retryHelper?.retry()
                    }
                }

                @SuppressLint("CheckResult")
                override fun onNext(response: ServiceHelper.GetProgramResult) {
                    super.onNext(response)
                    retryHelper?.finished()
                    informObservers {
                        it.getResponseUpdateProgram(response)
                    }


                }
            })


        }
    }

    fun sendRequestReportProgram(message: String) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            this@ProgramRequest.callRequestReportProgram(message)
        }, 1)
    }

    private fun callRequestReportProgram(message: String) {

        // Unlike the other requests, an error here never retries: finished() runs first on every
        // error, and the user is shown a toast instead.
        ServiceHelper.sendCommentForProgram(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token,message,object : CustomObserver<ServiceHelper.GetReportProgramResult>() {
            @SuppressLint("CheckResult")
            override fun onError(e: Throwable) {
                super.onError(e)
                retryHelper?.finished()

                // A 404, 400 or 204 shows error_error, while a 401 or any non-HTTP failure shows
                // error_unAutorization. Other HTTP codes, e.g. 500, show no toast.
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400|| e.code() == 204) {
                        Toast.makeText(Beeyab.currentActivity as Context, Beeyab.context.resources.getString(R.string.error_error), Toast.LENGTH_SHORT).show()
                    }else if (e.code() == 401) {
                        Toast.makeText(Beeyab.currentActivity as Context, Beeyab.context.resources.getString(R.string.error_unAutorization), Toast.LENGTH_SHORT).show()

                    }
                }else{
                    Toast.makeText(Beeyab.currentActivity as Context, Beeyab.context.resources.getString(R.string.error_unAutorization), Toast.LENGTH_SHORT).show()

                }

            }

            @SuppressLint("CheckResult")
            override fun onNext(response: ServiceHelper.GetReportProgramResult) {
                super.onNext(response)
                retryHelper?.finished()
                informObservers {
                    it.getResponseReportProgram(response)
                }

            }
        }.enableLoadingDialog(Beeyab.context))
    }

    fun getListRecentlyChangedProgram() {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            this@ProgramRequest.callRequestListRecentlyChangedProgram()
        }, 1)
    }

    @SuppressLint("CheckResult")
    private fun callRequestListRecentlyChangedProgram() {

        // This endpoint is keyed by the stored user_code rather than the access_token the other
        // two requests send; the argument is null when no user model is saved.
        ServiceHelper.getCurrentVersionProgram(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.user_code,object : CustomObserver<ServiceHelper.GetVersionCodeProgramResult>() {
            @SuppressLint("CheckResult")
            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400|| e.code() == 204) {
                        retryHelper?.finished()
                    }
                }else{
                    retryHelper?.retry()
                }

            }

            @SuppressLint("CheckResult")
            override fun onNext(response: ServiceHelper.GetVersionCodeProgramResult) {
                super.onNext(response)
                retryHelper?.finished()
                informObservers {
                    it.getResponseListChangedProgram(response)
                }

            }
        }.enableLoadingDialog(Beeyab.context))
    }


    /**
     * These three control methods forward to whichever helper the latest send stored, and they do
     * nothing before the first send.
     */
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

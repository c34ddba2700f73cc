/*
 * Sends user-account requests to the server through ServiceHelper: location change, a
 * favourite-category update followed by a profile edit, a profile image upload, and a rating. Each
 * public send method creates a RetryHelper around a private call method, and that call method
 * reads the access token from shared preferences when it runs. Results go out through
 * informObservers to registered UpdateLocation listeners. The image upload passes a RegisterUser,
 * and the other flows pass a GetStringResult. The retryHelper field keeps only the helper of the
 * most recently started request, and that is the one the pause, resume and disable methods act on.
 */
package ir.nordetor.biyab.UiWebServiceHelper

import android.app.Dialog
import android.widget.Toast
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.Observer.CommandObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder
import java.io.File
import retrofit2.HttpException

/**
 * Because it extends CommandObserver with UpdateLocation as the type argument, informObservers
 * hands each registered UpdateLocation listener to the given lambda.
 */
class RequestUser : CommandObserver<RequestUser.UpdateLocation>() {

    /**
     * The call methods' callbacks use this with !!, so they assume a send method has already
     * assigned it. They read the field when they fire, not when the request started.
     */
    private var retryHelper: RetryHelper? = null
    /**
     * Only the profile-update flow uses this. It is created in sendRequestUpdateProfile and kept
     * open across both the category step and the profile step.
     */
    private var loadingDialog: Dialog? = null


    fun sendRequestUpdateLocation(cityCode: String) {
        // The lambda captures cityCode, so each time RetryHelper invokes it, the same city code is
        // sent again.
        retryHelper = RetryHelper.getInstanceAndCall(
                Beeyab.context!!,
                { callRequestUpdateLocation(cityCode) },
                1
        )
    }


    private fun callRequestUpdateLocation(cityCode: String) {
        // enableLoadingDialog makes the observer handle its own loading dialog, unlike the profile
        // flow, which uses loadingDialog.
        ServiceHelper.changeLocation(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token, BiyabSharedPreferencesHelper(Beeyab.context).userModel?.user_code, cityCode, object : CustomObserver<ServiceHelper.GetStringResult>() {
            override fun onNext(getStringResult: ServiceHelper.GetStringResult) {
                // Any response ends retrying and reaches listeners without a check of state. The
                // profile calls, by contrast, require "ok".
                super.onNext(getStringResult)
                retryHelper!!.finished()
                informObservers { listener: UpdateLocation ->
                    listener.getResponse(getStringResult)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // Every error here is retried, with no split by HTTP code.
                retryHelper!!.retry()
            }
        }.enableLoadingDialog(Beeyab.context))
    }

    fun sendRequestUpdateProfile(name: String, family: String, jensiat: String, birthDate: String, category: String) {
        // The dialog is shown before the first request and is not tied to an observer. Only the
        // two profile callbacks close it.
        loadingDialog = BiyabUtils.showWaitingDialog(Beeyab.context!!)
        loadingDialog!!.show()
        retryHelper = RetryHelper.getInstanceAndCall(
                Beeyab.context!!,
                { callRequestUpdateFavoritCategory(name, family, jensiat, birthDate, category) },
                2
        )
    }

    // The favourite category is saved first; the profile itself is sent once that succeeds.
    private fun callRequestUpdateFavoritCategory(name: String, family: String, jensiat: String, birthDate: String, category: String) {
        ServiceHelper.editFavoritCategory(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token, BiyabSharedPreferencesHelper(Beeyab.context).userModel?.user_code, category, object : CustomObserver<ServiceHelper.GetStringResult>() {

            override fun onNext(getStringResult: ServiceHelper.GetStringResult) {
                super.onNext(getStringResult)
                // Kotlin's nullable equals treats a null state as unequal. So a null or non-"ok"
                // state repeats the category request instead of moving on to the profile step.
                if (getStringResult.state.equals("ok")) {
                    // The category helper is finished before the profile step starts. The profile
                    // step then reuses this same retryHelper field instead of getting a new
                    // helper.
                    retryHelper!!.finished()
                    callRequestUpdateProfile(name, family, jensiat, birthDate)
                } else {
                    retryHelper!!.retry()
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // HTTP 404, 400, 204, 401 and 405 end the flow and close the dialog. Only 401 and
                // 405 show a toast. Other HTTP codes and non-HTTP errors, such as network
                // failures, are retried with the dialog left open.
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    } else if (e.code() == 401) {
                        Toast.makeText(
                                Beeyab.currentActivity,
                                Beeyab.context!!.resources.getString(R.string.error_unAutorization),
                                Toast.LENGTH_SHORT
                        ).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    } else if (e.code() == 405) {
                        Toast.makeText(
                                Beeyab.currentActivity,
                                "عملیات مجاز نمیباشد",
                                Toast.LENGTH_SHORT
                        ).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    } else {
                        retryHelper!!.retry()
                    }
                } else {
                    retryHelper!!.retry()
                }
            }
        })
    }

    private fun callRequestUpdateProfile(name: String, family: String, jensiat: String, birthDate: String) {
        ServiceHelper.editProfile(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token,
                BiyabSharedPreferencesHelper(Beeyab.context).userModel?.user_code,
                name, family, jensiat, birthDate, object : CustomObserver<ServiceHelper.GetStringResult>() {
            override fun onNext(getStringResult: ServiceHelper.GetStringResult) {
                super.onNext(getStringResult)
                if (getStringResult.state.equals("ok")) {
                    retryHelper!!.finished()
                    // The stored user is reloaded, updated with the new values and written back
                    // with setUser. The !! assumes a user is already stored.
                    val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
                    userModel!!.name = name
                    userModel.family = family
                    userModel.sex_id = jensiat
                    userModel.birth_year = birthDate
                    // The saved categories come from DataHolder.favoritCategoryyUser, not from the
                    // category argument that was sent to the server.
                    userModel.favorite_categories = DataHolder.favoritCategoryyUser
                    // The birth date is stored twice: under its own key and inside the saved user
                    // model.
                    BiyabSharedPreferencesHelper(Beeyab.context).setBirthDate(birthDate)

                    BiyabSharedPreferencesHelper(Beeyab.context).setUser(userModel)
                    // Listeners are told only after preferences are written, so a listener that
                    // reads the stored user sees the new values.
                    informObservers { listener: UpdateLocation ->
                        listener.getResponse(getStringResult)
                    }
                    // The dialog closes only on the "ok" path. A non-"ok" state retries while the
                    // dialog stays open.
                    loadingDialog!!.dismiss()
                } else {
                    retryHelper!!.retry()
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // Any error retries and also closes the dialog, so later retries of this step run
                // with no dialog showing.
                retryHelper!!.retry()
                loadingDialog!!.dismiss()
            }
        })
    }


    fun sendRequestUpdateProfileImage(files: File) {
        retryHelper = RetryHelper.getInstanceAndCall(
                Beeyab.context!!,
                { callRequestUpdateProfileImage(files) },
                1
        )
    }

    private fun callRequestUpdateProfileImage(files: File) {
        ServiceHelper.uploadImageProfile(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token,
                BiyabSharedPreferencesHelper(Beeyab.context).userModel?.user_code,
                "4", "3", files, object : CustomObserver<ServiceHelper.RegisterUser>() {
            override fun onNext(result: ServiceHelper.RegisterUser) {
                super.onNext(result)
                // The upload result goes to getResponseUpdateImageProfile, not getResponse,
                // because its type is RegisterUser.
                informObservers { listener: UpdateLocation ->
                    listener.getResponseUpdateImageProfile(result)
                }
                retryHelper!!.finished()
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // Only HTTP 404, 400, 204 and 401 end the upload, each with a toast. Other HTTP
                // codes and non-HTTP errors are retried.
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        Toast.makeText(
                                Beeyab.currentActivity,
                                Beeyab.context!!.resources.getString(R.string.error_error),
                                Toast.LENGTH_SHORT
                        ).show()
                        retryHelper!!.finished()
                    } else if (e.code() == 401) {
                        Toast.makeText(
                                Beeyab.currentActivity,
                                Beeyab.context!!.resources.getString(R.string.error_unAutorization),
                                Toast.LENGTH_SHORT
                        ).show()
                        retryHelper!!.finished()
                    } else {
                        retryHelper!!.retry()
                    }
                } else {
                    retryHelper!!.retry()
                }
            }
        }.enableLoadingDialog(Beeyab.context))
    }


    fun sendRequestSendRate(pelak: String, rate: String) {
        retryHelper = RetryHelper.getInstanceAndCall(
                Beeyab.context!!,
                { callRequestSendRate(pelak, rate) },
                1
        )
    }

    private fun callRequestSendRate(pelak: String, rate: String) {
        // Unlike the other requests, this one sends only the access token, not user_code. pelak
        // and rate are passed through unchanged.
        ServiceHelper.getResultSendRate(BiyabSharedPreferencesHelper(Beeyab.context).userModel?.access_token,
                pelak, rate, object : CustomObserver<ServiceHelper.GetStringResult>() {
            override fun onNext(result: ServiceHelper.GetStringResult) {
                super.onNext(result)
                informObservers { listener: UpdateLocation ->
                    listener.getResponse(result)
                }
                retryHelper!!.finished()
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // Errors are sorted the same way as in the image upload. For example, 400 shows
                // error_error and stops, 401 shows error_unAutorization and stops, and 500 or a
                // non-HTTP failure is retried silently.
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        Toast.makeText(
                                Beeyab.currentActivity,
                                Beeyab.context!!.resources.getString(R.string.error_error),
                                Toast.LENGTH_SHORT
                        ).show()
                        retryHelper!!.finished()
                    } else if (e.code() == 401) {
                        Toast.makeText(
                                Beeyab.currentActivity,
                                Beeyab.context!!.resources.getString(R.string.error_unAutorization),
                                Toast.LENGTH_SHORT
                        ).show()
                        retryHelper!!.finished()
                    } else {
                        retryHelper!!.retry()
                    }
                } else {
                    retryHelper!!.retry()
                }
            }
        }.enableLoadingDialog(Beeyab.context))
    }

    /**
     * A listener must implement both methods even if it needs only one. The location, profile and
     * rate flows all call getResponse, so the callback alone does not tell a listener which
     * request answered.
     */
    interface UpdateLocation {
        fun getResponse(getStringResult: ServiceHelper.GetStringResult)
        fun getResponseUpdateImageProfile(result: ServiceHelper.RegisterUser)
    }

    fun disableRetry() {
        // The safe call makes these three methods do nothing before any send method has run.
        // Afterwards they affect only the latest request's helper.
        retryHelper?.disable()
    }

    fun pauseRetry() {
        retryHelper?.pauseRetry()
    }

    fun resumeRetry() {
        retryHelper?.resumeRetry()
    }


}

/*
 * Registers a place on the server as a chain of requests run one after another: name and category
 * first, which returns the place's pelak, then location, then one upload per media file, then one
 * request per contact. registerPlace resets all progress state, shows a waiting dialog and hands
 * the first step to RetryHelper. Each step's success handler calls the next step method directly,
 * and the failure handlers dismiss the dialog and call finished on the retry helper. The step
 * flags let a step method that runs again skip requests already done. When the contacts stage
 * completes, observers implementing Register are informed.
 */
package ir.nordetor.biyab.UiWebServiceHelper

import android.app.Dialog
import android.widget.Toast

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Observer.CommandObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder

import retrofit2.HttpException

/**
 * Observers registered through CommandObserver receive the final result through informObservers,
 * which is called only when the contacts stage ends.
 */
class RegisterPlace : CommandObserver<RegisterPlace.Register>() {


    /**
     * The place being registered, replaced on each registerPlace call; step 1 writes the server's
     * pelak into it, and the later requests send that pelak.
     */
    private var placeModel: PlaceModel = PlaceModel()
    /**
     * Each step flag turns true once its stage has succeeded, so calling that stage's method again
     * skips the request and moves on.
     */
    private var step1 = false
    private var step2 = false
    /**
     * Set only after the last media file has uploaded, not after each one.
     */
    private var step3 = false
    /**
     * Total request count: contacts + 2 + media; for example, 3 contacts and 2 media files give 7.
     */
    private var numStep = 0
    /**
     * Counts successful requests across all stages; step 4 compares it with numStep to decide when
     * the whole chain is done.
     */
    private var counterStep = 0
    /**
     * Index of the next media file to upload; it advances only on a successful upload.
     */
    private var counterStepListMedia = 0
    /**
     * Index of the next contact to send; it advances only on a successful response.
     */
    private var counterStepListContact = 0
    /**
     * Created anew by each registerPlace call; every success and failure handler calls finished on
     * it.
     */
    private var retryHelper: RetryHelper? = null
    /**
     * Shown for the whole chain and dismissed on completion or on any handled failure.
     */
    private var loadingDialog: Dialog? = null


    /**
     * Callback for a completed registration: getResponse receives an empty string when there are
     * no contacts, otherwise the description from the last contact response.
     */
    interface Register {
        fun getResponse(response: String)
    }


    /**
     * Entry point; placeModel must have non-null contact and media lists, or the !! on them throws
     * before any request is made.
     */
    fun registerPlace(placeModel: PlaceModel) {
        // one step each for the name and the location, plus one per contact and one per media file
        numStep = placeModel.listTotalContact!!.size + 2 + placeModel.listMedia!!.size
        // Clearing flags and counters lets one instance run a second registration from step 1
        // instead of skipping stages done last time.
        step1 = false
        step2 = false
        step3 = false
        counterStepListMedia = 0
        counterStepListContact = 0
        counterStep = 0
        loadingDialog = BiyabUtils.showWaitingDialog(Beeyab.context!!)
        loadingDialog!!.show()
        this.placeModel = placeModel
        // Passes registerPlaceStep1 as the action to run, together with the step count.
        retryHelper = RetryHelper.getInstanceAndCall(
            Beeyab.context!!,
            { registerPlaceStep1() }, numStep
        )
    }


    /**
     * Sends the name and favorite category; when step1 is already true it goes straight to step 2.
     */
    private fun registerPlaceStep1() {
        if (!step1) {
            val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
            ServiceHelper.stepRegisterPlace1(
                userModel?.access_token,
                placeModel.name,
                placeModel.favorite_category,
                object : CustomObserver<ServiceHelper.GetInfoPlace>() {
                    // The listed HTTP codes and non-HTTP errors end the chain with a toast; 401
                    // shows the unauthorized message; other HTTP codes get no handling here.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is HttpException) {
                            if (e.code() == 404 || e.code() == 500 || e.code() == 400 || e.code() == 204) {
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                                Toast.makeText(
                                    Beeyab.context,
                                    Beeyab.context.resources
                                        .getString(R.string.error_failed),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                // Returning keeps the 401 check below from running for these
                                // codes.
                                return
                            }
                            if (e.code() == 401) {
                                Toast.makeText(
                                    Beeyab.currentActivity,
                                    Beeyab.context.resources
                                        .getString(R.string.error_unAutorization),
                                    Toast.LENGTH_SHORT
                                ).show()
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                            }
                        } else {
                            Toast.makeText(
                                Beeyab.context,
                                Beeyab.context.resources
                                    .getString(R.string.error_failed),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }

                    // "ok" stores the returned pelak before moving on; "err" shows the server's
                    // own description; any other state shows the generic failure text.
                    override fun onNext(response: ServiceHelper.GetInfoPlace) {
                        super.onNext(response)
                        if (response.state == "ok") {
                            retryHelper!!.finished()
                            step1 = true
                            counterStep++
                            placeModel.pelak = response.data.pelak
                            // Also kept in DataHolder so code outside this class can read the new
                            // place's pelak.
                            DataHolder.pelakNewPlace = response.data.pelak
                            // Step 2 starts only after the pelak is stored, because its request
                            // sends placeModel.pelak.
                            registerPlaceStep2()
                        } else if (response.state == "err") {
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                            Toast.makeText(
                                Beeyab.currentActivity,
                                response.description,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                Beeyab.context,
                                Beeyab.context.resources
                                    .getString(R.string.error_failed),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }
                })
        } else {
            registerPlaceStep2()
        }
    }

    /**
     * Sends the pelak with the geo point, city and address; skipped when step2 is already true.
     */
    private fun registerPlaceStep2() {
        if (!step2) {
            val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
            ServiceHelper.stepRegisterPlace2(
                userModel?.access_token,
                placeModel.pelak,
                placeModel.geo_point,
                placeModel.city,
                placeModel.address,
                object : CustomObserver<ServiceHelper.GetInfoPlace>() {
                    override fun onError(e: Throwable) {
                        if (e is HttpException) {
                            // Unlike step 1, 500 is not in this list, so a 500 here gets none of
                            // the handling below.
                            if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                                Toast.makeText(
                                    Beeyab.currentActivity,
                                    Beeyab.context.resources
                                        .getString(R.string.error_failed),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                return
                            }
                            if (e.code() == 401) {
                                Toast.makeText(
                                    Beeyab.currentActivity,
                                    Beeyab.context.resources
                                        .getString(R.string.error_unAutorization),
                                    Toast.LENGTH_SHORT
                                ).show()
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                            }
                        } else {
                            Toast.makeText(
                                Beeyab.context,
                                Beeyab.context.resources
                                    .getString(R.string.error_failed),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }

                    // Here every state other than "ok" is shown as the generic failure, without
                    // the server's description.
                    override fun onNext(response: ServiceHelper.GetInfoPlace) {
                        super.onNext(response)
                        if (response.state == "ok") {
                            retryHelper!!.finished()
                            step2 = true
                            counterStep++
                            registerPlaceStep3()
                        } else {
                            Toast.makeText(
                                Beeyab.context,
                                Beeyab.context.resources
                                    .getString(R.string.error_failed),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }
                })
        } else {
            registerPlaceStep3()
        }
    }


    /**
     * With an empty media list this stage is skipped and contacts follow directly; counterStep
     * then never counts media, which matches numStep having no media steps either.
     */
    private fun registerPlaceStep3() {
        if (DataHolder.placeModel.listMedia!!.size == 0) {
            registerPlaceStep4()
        } else {
            if (!step3) {
                val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
                // Uploads one file per call, the one at counterStepListMedia in
                // DataHolder.placeModel's media list, sending the user code and pelak along with
                // the literal arguments "6" and "3".
                ServiceHelper.uploadImagePlace(
                    userModel?.access_token, userModel
                        ?.user_code,
                    placeModel.pelak, "6", "3", DataHolder.placeModel.listMedia!!
                        .get(counterStepListMedia).file,
                    object : CustomObserver<ServiceHelper.RegisterUser>() {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            if (e is HttpException) {
                                if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                                    retryHelper!!.finished()
                                    loadingDialog!!.dismiss()
                                    Toast.makeText(
                                        Beeyab.currentActivity,
                                        Beeyab.context.resources
                                            .getString(R.string.error_failed),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                    retryHelper!!.finished()
                                    loadingDialog!!.dismiss()
                                    return
                                }
                                if (e.code() == 401) {
                                    Toast.makeText(
                                        Beeyab.currentActivity,
                                        Beeyab.context.resources
                                            .getString(R.string.error_unAutorization),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    retryHelper!!.finished()
                                    loadingDialog!!.dismiss()
                                }
                            } else {
                                Toast.makeText(
                                    Beeyab.context,
                                    Beeyab.context.resources
                                        .getString(R.string.error_failed),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                            }
                        }

                        // After each success the method calls itself again. With 2 files, the
                        // first success makes the index 1 and uploads the second; the second makes
                        // it 2, equal to the size, so step3 becomes true and the next call goes on
                        // to step 4.
                        override fun onNext(response: ServiceHelper.RegisterUser) {
                            super.onNext(response)
                            if (response.state == "ok") {
                                retryHelper!!.finished()
                                counterStep++
                                counterStepListMedia++
                                if (counterStepListMedia == DataHolder.placeModel.listMedia!!
                                        .size
                                ) {
                                    step3 = true
                                }
                                registerPlaceStep3()
                            } else {
                                Toast.makeText(
                                    Beeyab.context,
                                    Beeyab.context.resources
                                        .getString(R.string.error_failed),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                            }
                        }
                    })
            } else {
                registerPlaceStep4()
            }
        }
    }


    /**
     * Sends contacts one per call, with the one at counterStepListContact; with no contacts the
     * chain ends at once and observers get an empty string.
     */
    private fun registerPlaceStep4() {
        if (DataHolder.placeModel.listTotalContact!!.size == 0) {
            loadingDialog!!.dismiss()
            informObservers { success ->
                success.getResponse("")
            }
        } else {
            val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
            ServiceHelper.stepRegisterPlace3(
                userModel?.access_token,
                placeModel.pelak,
                placeModel.listTotalContact!![counterStepListContact]
                    .contact_type,
                placeModel.listTotalContact!![counterStepListContact]
                    .contact_value,
                placeModel.listTotalContact!![counterStepListContact]
                    .usage,
                object : CustomObserver<ServiceHelper.GetInfoPlace>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is HttpException) {
                            // These codes dismiss the dialog and end the chain without a toast,
                            // unlike the earlier stages.
                            if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                                return
                            }
                            if (e.code() == 401) {
                                Toast.makeText(
                                    Beeyab.currentActivity,
                                    Beeyab.context.resources
                                        .getString(R.string.error_unAutorization),
                                    Toast.LENGTH_SHORT
                                ).show()
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                            }
                        } else {
                            Toast.makeText(
                                Beeyab.context,
                                Beeyab.context.resources
                                    .getString(R.string.error_failed),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }

                    // The chain finishes when counterStep reaches numStep. With 2 media and 3
                    // contacts, numStep is 7: steps 1 and 2 make 2, the uploads make 4, and the
                    // third contact makes 7, so the observers get that response's description.
                    override fun onNext(response: ServiceHelper.GetInfoPlace) {
                        super.onNext(response)
                        if (response.state == "ok") {
                            retryHelper!!.finished()
                            counterStep++
                            counterStepListContact++
                            if (counterStep == numStep) {
                                loadingDialog!!.dismiss()
                                informObservers { success ->
                                    success.getResponse(response.description)
                                }
                            } else {
                                // Not done yet, so send the next contact; the index was already
                                // advanced above.
                                registerPlaceStep4()
                            }
                        } else {
                            Toast.makeText(
                                Beeyab.context,
                                Beeyab.context.resources
                                    .getString(R.string.error_failed),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }
                })
        }
    }

    /**
     * Before the first registerPlace call there is no retry helper, so this and the two methods
     * below do nothing.
     */
    fun disableRetry() {
        if (retryHelper != null) retryHelper!!.disable()
    }

    /**
     * Forwards the pause to the current registration's retry helper.
     */
    fun pauseRetry() {
        if (retryHelper != null) retryHelper!!.pauseRetry()
    }

    /**
     * Forwards the resume to the current registration's retry helper.
     */
    fun resumeRetry() {
        if (retryHelper != null) retryHelper!!.resumeRetry()
    }

}

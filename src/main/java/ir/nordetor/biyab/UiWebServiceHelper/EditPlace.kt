/*
 * Updates a place on the server through a chain of calls, and also deletes single place contacts
 * or images, reporting each outcome to registered Edit listeners. editPlace counts the work, shows
 * a waiting dialog and hands the start of the chain to a RetryHelper. Each successful response
 * moves to the next stage: place fields, then the first address, then each media item, then each
 * contact. The step flags and counters are reset only in editPlace, so re-entering at
 * editPlaceStep1 skips finished stages and resumes at the first unfinished item. All operations
 * share the loadingDialog and retryHelper fields, and each public entry point replaces both.
 */
package ir.nordetor.biyab.UiWebServiceHelper

import android.app.Dialog
import android.content.Context
import android.widget.Toast

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.ListItem.RegisterPlace.MediaItem
import ir.nordetor.biyab.Model.PlaceModel
import ir.nordetor.biyab.Observer.CommandObserver
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.Observer.MediaObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.Tools.BiyabUtils
import ir.nordetor.biyab.Tools.DataHolder

import retrofit2.HttpException

class EditPlace : CommandObserver<EditPlace.Edit>() {
    /**
     * Listeners get one string when an operation ends. A finished edit sends the txt_update_place
     * text, and a delete sends "ok" or the server description. A failed edit step only closes the
     * dialog, sometimes with a toast, and sends nothing to listeners.
     */
    interface Edit {
        fun getResponse(response: String)
    }

    /**
     * The place being edited. Every stage reads its lists from it, and the finished chain
     * publishes it to DataHolder.editPlaceModel.
     */
    private var placeModel: PlaceModel = PlaceModel()
    private var retryHelper: RetryHelper? = null
    /**
     * Set true once the matching stage has succeeded, so a repeated run of the chain skips that
     * stage. step3 is set only when an upload finishes the last media item.
     */
    private var step1: Boolean = false
    private var step2: Boolean = false
    private var step3: Boolean = false
    /**
     * Counts finished units: the place, the address, each media item and each contact. The chain
     * ends only when this equals numStep.
     */
    private var counterStep: Int = 0
    private var numStep: Int = 0
    /**
     * Indices of the next media item and the next contact to handle. They only grow during a
     * chain, which is what lets a re-run resume at the right item.
     */
    private var counterStepListMedia: Int = 0
    private var counterStepListContact: Int = 0
    private var loadingDialog: Dialog? = null

    fun editPlace(placeModel: PlaceModel) {
        // one step per contact and media item, plus the place and address updates
        numStep = placeModel.listTotalContact!!.size + 2 + placeModel.listMedia!!.size
        // Example: 2 contacts and 3 media give numStep 2 + 2 + 3 = 7. Clearing the flags and
        // counters here makes a new edit start again with the place update.
        step1 = false
        step2 = false
        step3 = false
        counterStepListMedia = 0
        counterStepListContact = 0
        counterStep = 0
        // Precondition: listTotalContact and listMedia must be non-null, because the count above
        // uses !!, and the address stage also reads addresses[0].
        loadingDialog = BiyabUtils.showWaitingDialog(Beeyab.context)
        loadingDialog!!.show()
        this.placeModel = placeModel
        // numStep is also handed to the RetryHelper. The lambda always enters at editPlaceStep1,
        // so it depends on the flags to jump past work that is already done.
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            editPlaceStep1()
        },numStep)
    }

    private fun editPlaceStep1() {
        // On a repeated run with step1 already true, the place update is not sent again and
        // control goes straight to the address stage.
        if (step1 == false) {
            var userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
            // Sends pelak, name and favorite_category with the stored access token. If no user
            // model is saved, the token argument is null.
            ServiceHelper.updatePlace(userModel?.access_token,placeModel.pelak,placeModel.name,placeModel.favorite_category,object : CustomObserver<ServiceHelper.GetStringResult>(){
                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (e is HttpException) {
                        // A 404, 400 or 204 ends the chain quietly: the helper is finished and the
                        // dialog closes, with no toast and no listener notification.
                        if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                            return
                        } else if (e.code() == 401) {
                            // For 401 the current activity is used as the toast context, unlike
                            // the application context used for other failures.
                            Toast.makeText(Beeyab.currentActivity as Context,Beeyab.context!!.resources.getString(R.string.error_unAutorization),Toast.LENGTH_SHORT).show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }else{
                        Toast.makeText(Beeyab.context,Beeyab.context!!.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    }
                }
                override fun onNext(response: ServiceHelper.GetStringResult) {
                    super.onNext(response)
                    // Only state "ok" advances. Each success adds exactly one to counterStep,
                    // which the final equality check with numStep depends on.
                    if (response.state == "ok")
                    {
                        retryHelper!!.finished()
                        step1 = true
                        counterStep++
                        editAddressPlaceStep2()
                    }else
                    {
                        Toast.makeText(Beeyab.context,Beeyab.context!!.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    }
                }
            })
        } else {
            editAddressPlaceStep2()
        }
    }

    private fun editAddressPlaceStep2() {
        if (step2 == false) {
            var userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
            // Only the first entry of addresses is updated, so addresses must be non-null and
            // non-empty. Its id is sent together with geo_point, city and address.
            ServiceHelper.updatePlaceAddress(userModel?.access_token, placeModel.pelak,placeModel.addresses!![0].id, placeModel.geo_point, placeModel.city, placeModel.address, object : CustomObserver<ServiceHelper.GetStringResult>() {
                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        // Same outcome as in the place stage: these codes close the dialog without
                        // a toast.
                        if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                            return
                        } else if (e.code() == 401) {
                            Toast.makeText(Beeyab.currentActivity as Context,Beeyab.context!!.resources.getString(R.string.error_unAutorization),Toast.LENGTH_SHORT).show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }else{
                        Toast.makeText(Beeyab.context,Beeyab.context!!.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    }
                }

                override fun onNext(response: ServiceHelper.GetStringResult) {
                    super.onNext(response)
                    // Success marks step2 and moves on to the media stage. Any other state shows a
                    // failure toast and stops the chain.
                    if (response.state == "ok") {
                        retryHelper!!.finished()
                        step2 = true
                        counterStep++
                        addContactPlaceStep3()
                    } else {
                        Toast.makeText(Beeyab.context,Beeyab.context!!.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    }
                }
            })
        } else {
            addContactPlaceStep3()
        }
    }

    private fun addContactPlaceStep3() {
        // Each call of the media stage handles the item at counterStepListMedia, then calls
        // itself. The chain reaches the contact stage once the index equals the list size, or at
        // once when the list is empty.
        if (placeModel.listMedia!!.size ==0)
        {
            addContactPlaceStep4()
            return
        }else if (counterStepListMedia == placeModel.listMedia!!.size)
        {
            addContactPlaceStep4()
            return
        }
        // media that already has a link is counted without uploading it again
        else if (placeModel.listMedia!![counterStepListMedia].link != ""){
            // Such an item still counts in both counters, so counterStep keeps pace with numStep
            // even though no request is made.
            counterStep++
            counterStepListMedia++
            if (counterStepListMedia == placeModel.listMedia!!.size) {
                addContactPlaceStep4()
            } else {
                addContactPlaceStep3()
            }
            return
        }
        // step3 is true only after the last upload has moved the index to the list size, and that
        // case is already caught by the size check above.
        if (step3 == false) {
            var userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
            var userModelCode = BiyabSharedPreferencesHelper(Beeyab.context).userModel
            // Uploads the file of the current media item with the token, user_code and pelak, plus
            // the fixed string arguments "6" and "3".
            ServiceHelper.uploadImagePlace(
                userModel?.access_token,
                userModelCode?.user_code,
                placeModel.pelak,
                "6",
                "3",
                placeModel.listMedia!![counterStepListMedia].file,
                object : CustomObserver<ServiceHelper.RegisterUser>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is HttpException) {
                            // Unlike the other stages, a failed upload with these codes also shows
                            // a failure toast before the chain stops.
                            if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                                Toast.makeText(
                                    Beeyab.currentActivity as Context,
                                    Beeyab.context!!.resources.getString(
                                        R.string.error_failed
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show()
                                return
                            } else if (e.code() == 401) {
                                Toast.makeText(
                                    Beeyab.currentActivity as Context,
                                    Beeyab.context!!.resources.getString(
                                        R.string.error_unAutorization
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show()
                                retryHelper!!.finished()
                                loadingDialog!!.dismiss()
                            }
                        } else {
                            Toast.makeText(
                                Beeyab.context,
                                Beeyab.context!!.resources.getString(
                                    R.string.error_failed
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }

                    override fun onNext(response: ServiceHelper.RegisterUser) {
                        super.onNext(response)
                        // Example with 3 media: after the third upload the index becomes 3, step3
                        // is set, and the recursive call sees 3 == size and moves to the contacts.
                        if (response.state == "ok") {
                            retryHelper!!.finished()
                            counterStep++
                            counterStepListMedia++
                            if (counterStepListMedia == placeModel.listMedia!!.size) {
                                step3 = true
                            }
                            addContactPlaceStep3()
                        } else {
                            Toast.makeText(
                                Beeyab.context,
                                Beeyab.context!!.resources.getString(
                                    R.string.error_failed
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                            retryHelper!!.finished()
                            loadingDialog!!.dismiss()
                        }
                    }
                })
        } else {
            addContactPlaceStep4()
        }
    }

    private fun addContactPlaceStep4() {
        // The finish test comes first, so the chain can end with no contacts. With 0 contacts and
        // 1 media, numStep is 3, and after place, address and media counterStep is 3. The model is
        // stored in DataHolder before listeners are told, so they can read it.
        if (counterStep == numStep)
        {
            loadingDialog!!.dismiss()
            DataHolder.editPlaceModel = placeModel
            informObservers {
                it.getResponse(Beeyab.context!!.resources.getString(R.string.txt_update_place))
            }
            return
        }else if (placeModel.listTotalContact!![counterStepListContact].check == "1")
        {
            counterStep++
            counterStepListContact++
            if (counterStep == numStep)
            {
                loadingDialog!!.dismiss()
                DataHolder.editPlaceModel = placeModel
                informObservers {
                    it.getResponse(Beeyab.context!!.resources.getString(R.string.txt_update_place))
                }
            }else
            {
                addContactPlaceStep4()
            }
            return
        }
        var userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
        // Any other contact is sent with its contact_type, contact_value and usage. On success the
        // index advances and the stage runs again for the next contact.
        ServiceHelper.stepRegisterPlace3(userModel?.access_token, placeModel.pelak,placeModel.listTotalContact!![counterStepListContact].contact_type, placeModel.listTotalContact!![counterStepListContact].contact_value,placeModel.listTotalContact!![counterStepListContact].usage, object : CustomObserver<ServiceHelper.GetInfoPlace>() {
            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                        return
                    } else if (e.code() == 401) {
                        Toast.makeText(Beeyab.currentActivity as Context,Beeyab.context!!.resources.getString(R.string.error_unAutorization),Toast.LENGTH_SHORT).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    }
                }else{
                    Toast.makeText(Beeyab.context,Beeyab.context!!.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
                    retryHelper!!.finished()
                    loadingDialog!!.dismiss()
                }
            }
            override fun onNext(response: ServiceHelper.GetInfoPlace) {
                super.onNext(response)
                // The same bookkeeping as for a skipped contact: one more unit and the next index,
                // then either finish or handle the following contact.
                if (response.state == "ok") {
                    retryHelper!!.finished()
                    counterStep++
                    counterStepListContact++
                    if (counterStep == numStep)
                    {
                        loadingDialog!!.dismiss()
                        DataHolder.editPlaceModel = placeModel
                        informObservers {
                            it.getResponse(Beeyab.context!!.resources.getString(R.string.txt_update_place))
                        }
                    }else
                    {
                        addContactPlaceStep4()
                    }
                } else {
                    // Failure stops the chain where it is. The counters keep their values, so a
                    // later run from editPlaceStep1 resumes at this contact.
                    Toast.makeText(Beeyab.context,Beeyab.context!!.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
                    retryHelper!!.finished()
                    loadingDialog!!.dismiss()
                }
            }
        })
    }

    /**
     * Deletes one contact of a place as a single call. It replaces the shared dialog and helper,
     * and gives the RetryHelper a count of 1.
     */
    fun deletePhonePlace(pelak: String, idContact: String) {
        loadingDialog = BiyabUtils.showWaitingDialog(Beeyab.context)
        loadingDialog!!.show()
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            callDeletePhonePlace(pelak,idContact)
        },1)
    }

    private fun callDeletePhonePlace(pelak: String, idContact: String) {
        var userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
        ServiceHelper.deletePlaceContact(userModel?.access_token,pelak,idContact,object : CustomObserver<ServiceHelper.GetStringResult>() {
            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    // These codes close the dialog without telling listeners, so a caller waiting
                    // for a response gets none.
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                        return
                    } else if (e.code() == 401) {
                        Toast.makeText(Beeyab.currentActivity as Context,Beeyab.context!!.resources.getString(R.string.error_unAutorization),Toast.LENGTH_SHORT).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    }
                }else{
                    Toast.makeText(Beeyab.context,Beeyab.context!!.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
                    retryHelper!!.finished()
                    loadingDialog!!.dismiss()
                }
            }
            override fun onNext(response: ServiceHelper.GetStringResult) {
                super.onNext(response)
                // The helper and dialog are finished before the state is checked, so every parsed
                // response ends the operation. Listeners get "ok", or the server description
                // otherwise.
                retryHelper!!.finished()
                loadingDialog!!.dismiss()
                if (response.state.equals("ok")) {
                    informObservers {
                        it.getResponse("ok")
                    }
                } else {
                    informObservers {
                        it.getResponse(response.description)
                    }
                }
            }
        })
    }

    /**
     * Deletes one file of a place by its fileId, in the same way as the contact delete: it sets up
     * a new dialog and a helper with count 1.
     */
    fun deleteImagePlace(pelak: String, fileId: String) {
        loadingDialog = BiyabUtils.showWaitingDialog(Beeyab.context)
        loadingDialog!!.show()
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            callDeleteImagePlace(pelak,fileId)
        },1)
    }

    private fun callDeleteImagePlace(pelak: String, fileId: String) {
        var userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel
        // Besides handling the response, this observer also implements the media and int observer
        // interfaces, so it can register itself on the shared named channels below. Its own
        // callbacks for those channels do nothing.
        ServiceHelper.deleteImagePlace(userModel?.access_token,pelak,fileId,object : CustomObserver<ServiceHelper.GetStringResult>(), MediaObserver.MediaDataObserver,IntObserver.IntDataObserver{
            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                        return
                    } else if (e.code() == 401) {
                        Toast.makeText(Beeyab.currentActivity as Context,Beeyab.context!!.resources.getString(R.string.error_unAutorization),Toast.LENGTH_SHORT).show()
                        retryHelper!!.finished()
                        loadingDialog!!.dismiss()
                    }
                }else{
                    Toast.makeText(Beeyab.context,Beeyab.context!!.resources.getString(R.string.error_failed),Toast.LENGTH_SHORT).show()
                    retryHelper!!.finished()
                    loadingDialog!!.dismiss()
                }
            }
            override fun onDataChanged(intData: Int) {

            }

            override fun setMediaItem(mediaItem: MediaItem) {

            }

            override fun onNext(response: ServiceHelper.GetStringResult) {
                super.onNext(response)
                retryHelper!!.finished()
                loadingDialog!!.dismiss()
                // The server description is shown as a toast whatever the state is, and it is also
                // sent to listeners if the state is not "ok".
                Toast.makeText(Beeyab.context,response.description,Toast.LENGTH_SHORT).show()
                if (response.state.equals("ok")) {
                    // On success the deletion is broadcast to other subscribers of the named
                    // channels: the deleteImage channel gets whatever DataHolder.mediaItem holds
                    // at this moment, and the DELETE_ONE_FILE channel gets -100. Listeners get
                    // "ok" after both broadcasts.
                    MediaObserver.getInstance("deleteImage").addObserver(this)
                    MediaObserver.getInstance("deleteImage").informObservers(DataHolder.mediaItem)
                    IntObserver.getInstance("DELETE_ONE_FILE").addObserver(this)
                    IntObserver.getInstance("DELETE_ONE_FILE").informObservers(-100)
                    informObservers {
                        it.getResponse("ok")
                    }
                    MediaObserver.getInstance("deleteImage").removeObserver(this)
                } else {
                    informObservers {
                        it.getResponse(response.description)
                    }
                }
            }
        })
    }

    /**
     * Acts only on the most recently created helper. It does nothing before any operation has
     * started.
     */
    fun disableRetry()
    {
        if (retryHelper != null)
            retryHelper!!.disable()
    }
    /**
     * Forwards to the current helper when one exists. The chain state and counters are left
     * unchanged.
     */
    fun pauseRetry()
    {
        if (retryHelper != null)
            retryHelper?.pauseRetry()
    }
    /**
     * Forwards to the current helper when one exists. Any re-run of the edit chain still enters at
     * editPlaceStep1 and skips finished work through the flags.
     */
    fun resumeRetry()
    {
        if (retryHelper != null)
            retryHelper?.resumeRetry()
    }
}

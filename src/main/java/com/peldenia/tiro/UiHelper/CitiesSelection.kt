/*
 * Fetches the province list and then the cities of a chosen province through
 * ServiceHelper.getLocations, and hands the received records to the registered
 * CitySelectionInterface observers through informObservers. Each request runs inside a RetryHelper
 * made by getInstanceAndCall. Both requests store their helper in the one retryHelper field, and
 * the callbacks and the retry controls act on that field. Callers run loadProvinces first and then
 * provinceSelected with the id of a province the observers were given.
 */
package com.peldenia.tiro.UiHelper

import com.talrafen.commontools.Utils.SmartLogger
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.Observer.CommandObserver
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper
import retrofit2.HttpException

class CitiesSelection : CommandObserver<CitiesSelection.CitySelectionInterface>() {

    interface CitySelectionInterface : CitySelectionListener

    private var retryHelper: RetryHelper? = null


    fun loadProvinces() {
        // Beeyab.context must be set before this call, or the !! throws a NullPointerException.
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!) {
            getProvinces()
        }
    }


    private fun getProvinces() {
        SmartLogger.logDebug("get")
        // Asks for locations of type "province" filtered by country_id, and reads the answer as
        // GetProvinces.
        ServiceHelper.getLocations("country_id", "1", "province", object : CustomObserver<ServiceHelper.GetProvinces>() {
            override fun onError(e: Throwable) {
                super.onError(e)
                // client-side errors end the retry loop, anything else retries
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        retryHelper!!.finished()
                        return
                    }
                }
                retryHelper!!.retry()
            }

            override fun onNext(response: ServiceHelper.GetProvinces) {
                super.onNext(response)
                // The helper is finished before the null check, so a response without data still
                // ends the retries but informs no observer.
                retryHelper!!.finished()
                if (response.data != null) {
                    informObservers {
                        // The !! throws if data is present but records is null.
                        it.fillProvince(response.data.records!!)
                    }
                }
            } })

    }


    fun provinceSelected(idProvinces: String) {
        SmartLogger.logDebug(idProvinces)
        // The city request gets its own helper, so a retry asks for these cities again.
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!) {
            // Uses the same endpoint and response type as getProvinces, filtered by province_id
            // and asking for type "city".
            ServiceHelper.getLocations("province_id", idProvinces, "city", object : CustomObserver<ServiceHelper.GetProvinces>() {
                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (e is HttpException) {
                        if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                            retryHelper!!.finished()
                        } else {
                            retryHelper!!.retry()
                        }
                    }
                }

                override fun onNext(response: ServiceHelper.GetProvinces) {
                    super.onNext(response)
                    retryHelper!!.finished()
                    if (response.data != null) {
                        informObservers {
                             it.fillCities(response.data.records!!)
                        }
                    }
                }
            })
        }
    }

    /**
     * These act on the helper of the latest request; before any request, they do nothing.
     */
    fun disableRetry() { retryHelper?.disable() }
    fun pauseRetry() { retryHelper?.pauseRetry() }
    fun resumeRetry() { retryHelper?.resumeRetry() }


}

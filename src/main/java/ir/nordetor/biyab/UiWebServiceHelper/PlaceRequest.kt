/*
 * Fetches place data from the web service (nearby lists, filtered searches, one place's details,
 * places the user commented on, and the user's own places) and passes the results to registered
 * GetPlace observers through informObservers. Each public send method wraps a private call method
 * in RetryHelper.getInstanceAndCall and stores the helper in retryHelper. The response callbacks
 * then call finished() or retry() on that helper. The nearby and search calls share lastRequest,
 * so starting one disposes whichever of them is still running. disableRetry, pauseRetry and
 * resumeRetry act on the latest stored helper.
 */
package ir.nordetor.biyab.UiWebServiceHelper

import io.reactivex.disposables.Disposable

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Helper.RetryHelper
import ir.nordetor.biyab.Model.FilterModel
import ir.nordetor.biyab.Observer.CommandObserver
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper

import retrofit2.HttpException

class PlaceRequest : CommandObserver<PlaceRequest.GetPlace>() {

    /**
     * Replaced by every public send call. Callbacks read it with !! only when they fire, so a late
     * response from an older request acts on the newest helper.
     */
    private var retryHelper: RetryHelper? = null
    // previous place request, disposed before a new one is sent
    private var lastRequest: Disposable? = null

    /**
     * The check value picks the request. "0" is the plain nearby list. "1" is a name search. "2"
     * and "-1" apply the filter, taking the category from the filter or from categoryId. "3" uses
     * a fixed 2000 radius. "4" and "5" are the user's comments and places. "-3" is the category
     * with no distance. A filter distance of 3 is sent as "3000". Any other check does nothing.
     * Cases "4" and "5" go through another public send method, which creates a second helper and
     * overwrites retryHelper.
     */
    fun sendRequestGetPlace(check: String, lat: String, lon: String, page: String, nameMajmoe: String, categoryId: String, filterModel: FilterModel) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            when (check) {
                "0" -> callRequestGetPlace(lat, lon, page)
                "1" -> callRequestGetPlaceSearch(lat, lon, page, nameMajmoe, "", "", "", "")
            //filter
                "2" -> callRequestGetPlaceSearch(lat, lon, page, nameMajmoe, (filterModel.distance.toInt() * 1000).toString(), filterModel.minRate, filterModel.maxRate, filterModel.category)
            // pletype
                "-1" -> callRequestGetPlaceSearch(lat, lon, page, nameMajmoe, (filterModel.distance.toInt() * 1000).toString(), filterModel.minRate, filterModel.maxRate, categoryId)
            // search with a fixed distance of 2000
                "3" -> callRequestGetPlaceSearch(lat, lon, page, nameMajmoe, "2000", "", "", "")
            //get my comment place
                "4" -> sendRequestGetMyComment(page)
            //getMyPlace
                "5" -> sendRequestGetMyPlace(page,nameMajmoe)
                //get place with pletType without distance
            "-3" -> callRequestGetPlaceSearch(lat, lon, page, nameMajmoe, "", "", "", categoryId)
            }
        }, 1)
    }

    fun sendRequestGetInfoPlace(pelak: String) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            callRequestGetInfoPlace(pelak)
        }, 1)
    }

    private fun callRequestGetPlace(lat: String, lon: String, page: String) {

        // Disposing the earlier nearby or search subscription stops its response from reaching
        // observers after this newer page or query has started.
        lastRequest?.dispose()
        val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel

        // The location goes out as "lat, lon" with a space; the search call sends it without one.
        ServiceHelper.getListPlaceArroundMe(userModel?.access_token, "$lat, $lon", page, object : CustomObserver<ServiceHelper.GetListPlaceArroundMe>() {
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                lastRequest = d
            }

            override fun onNext(response: ServiceHelper.GetListPlaceArroundMe) {
                super.onNext(response)
                retryHelper!!.finished()
                //response true
                if (response.data != null)
                    // Null data still notifies observers, with a null list, so they learn the
                    // request ended with no records.
                    informObservers { it.getPlace(response.data.records!!) }
                else informObservers { it.getPlace(null) }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // Only non-HTTP failures, such as connection errors, are retried. A 404, 400 or
                // 204 finishes the helper, and any other HTTP code neither finishes nor retries.
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        retryHelper!!.finished()
                    }
                } else retryHelper!!.retry()
            }
        })
    }

    //search place
    private fun callRequestGetPlaceSearch(lat: String, lon: String, page: String, nameMajmoe: String, distance: String, minRate: String, maxRate: String, category: String) {

        lastRequest?.dispose()
        val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel

        // Empty strings leave a filter unset. Case "1", for example, sends empty distance, rates
        // and category with only the name filled in.
        ServiceHelper.getListPlaceArroundMeFilter(userModel?.access_token, "$lat,$lon", page, distance, category, nameMajmoe, minRate, maxRate, "medium", object : CustomObserver<ServiceHelper.GetListPlaceArroundMe>() {
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                lastRequest = d
            }

            override fun onNext(response: ServiceHelper.GetListPlaceArroundMe) {
                super.onNext(response)
                retryHelper!!.finished()
                //response true
                if (response.data != null)
                    informObservers { it.getPlace(response.data.records!!) }
                else informObservers { it.getPlace(null) }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                // Unlike the nearby call, every failure except these three codes is retried here,
                // including other HTTP status codes.
                if (e is HttpException && (e.code() == 404 || e.code() == 400 || e.code() == 204)) {
                    retryHelper!!.finished()
                    return
                } else retryHelper!!.retry()
            }
        })
    }

    private fun callRequestGetInfoPlace(pelak: String) {
        // Sent with an empty first argument and with the loading dialog enabled. It does not touch
        // lastRequest, so it can run alongside a list request.
        ServiceHelper.getInfoPlace("", pelak, object : CustomObserver<ServiceHelper.GetInfoPlace>() {

            override fun onNext(response: ServiceHelper.GetInfoPlace) {
                super.onNext(response)
                retryHelper!!.finished()
                //response true
                if (response.data != null)
                    // When data is null, no observer is notified at all.
                    informObservers { it.getInfoPlace(response.data) }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException && (e.code() == 404 || e.code() == 400 || e.code() == 204)) {
                    retryHelper!!.finished()
                    return
                } else retryHelper!!.retry()
            }
        }.enableLoadingDialog(Beeyab.context))
    }

    fun sendRequestGetMyComment(page: String) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            callRequestGetMyComment(page)
        }, 1)
    }

    /**
     * Identifies the user by user_code rather than the access token. It does not dispose
     * lastRequest, so a running nearby or search request is not cancelled.
     */
    private fun callRequestGetMyComment(page: String) {
        val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel

        ServiceHelper.getListMyComment(userModel?.user_code, page, object : CustomObserver<ServiceHelper.GetListPlaceArroundMe>() {
            override fun onNext(response: ServiceHelper.GetListPlaceArroundMe) {
                super.onNext(response)
                retryHelper!!.finished()
                //response true
                if (response.data != null)
                    // Results go to getMyCommentPlace instead of getPlace, so observers can tell
                    // comment lists apart from place lists.
                    informObservers { it.getMyCommentPlace(response.data.records!!) }
                else informObservers { it.getMyCommentPlace(null)}
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        retryHelper!!.finished()
                    }
                } else retryHelper!!.retry()
            }
        })
    }

    fun sendRequestGetMyPlace(page: String,type:String) {
        retryHelper = RetryHelper.getInstanceAndCall(Beeyab.context!!, {
            callRequestGetMyPlace(page,type)
        }, 1)
    }

    private fun callRequestGetMyPlace(page: String,type:String) {
        val userModel = BiyabSharedPreferencesHelper(Beeyab.context).userModel

        // The type argument, which sendRequestGetPlace fills from nameMajmoe, is passed through
        // unchanged. Results reach observers through getPlace, the same path as the nearby and
        // search lists.
        ServiceHelper.getListMyPlace(userModel?.user_code, page,type, object : CustomObserver<ServiceHelper.GetListPlaceArroundMe>() {
            override fun onNext(response: ServiceHelper.GetListPlaceArroundMe) {
                super.onNext(response)
                retryHelper!!.finished()
                //response true
                if (response.data != null)
                    informObservers { it.getPlace(response.data.records!!) }
                else informObservers { it.getPlace(null) }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                if (e is HttpException) {
                    if (e.code() == 404 || e.code() == 400 || e.code() == 204) {
                        retryHelper!!.finished()
                    }
                } else retryHelper!!.retry()
            }
        })
    }

    /**
     * Each of these three acts only on the most recently stored helper and does nothing before the
     * first send call.
     */
    fun disableRetry() {
        retryHelper?.disable()
    }

    fun pauseRetry() {
        retryHelper?.pauseRetry()
    }

    fun resumeRetry() {

        retryHelper?.resumeRetry()
    }

    /**
     * Observers implement this interface; informObservers calls its getPlace, getInfoPlace and
     * getMyCommentPlace methods with the results.
     */
    interface GetPlace : GetPlaceListener
}

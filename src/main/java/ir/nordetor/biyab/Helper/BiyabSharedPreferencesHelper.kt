/*
 * Stores the app's login state, phone, birthdate, IMEI, first-run flag, display flags and the
 * current user in the preferences file from SharedPreferenceHelper. Each setter puts one string
 * under a fixed key and commits it with the inherited editor, and each getter reads it back
 * through sharedPreferences with a default of "" or "0". The user is kept as Gson JSON. logOut
 * resets the stored state and then restarts the app through BiyabUtils.
 */
package ir.nordetor.biyab.Helper

import android.content.Context

import com.google.gson.Gson
import com.talrafen.commontools.Utils.SharedPreferenceHelper

import ir.nordetor.biyab.Model.UserModel
import ir.nordetor.biyab.Tools.BiyabUtils

class BiyabSharedPreferencesHelper(context: Context?) : SharedPreferenceHelper(context) {
    /**
     * These key strings identify the stored values; renaming one makes values already saved under
     * the old key unreachable.
     */
    private val IS_LOGGIN = "is_loggin"
    private val USER_ID = "user_id"
    private val PHONE = "phone"
    private val USER_MODEL = "user_model"
    private val SHOW_VIEW = "show_view"
    private val SHORTCUT = "short_cut"
    private val BIRTHDATE = "birthdate"
    private val IMEI = "imei"
    private val FIRST_RUN="FIRST_RUN"
    fun setFirstRun(value: String) {
        // commit writes synchronously, so the value is saved before the method returns.
        editor.putString(FIRST_RUN, value)
        editor.commit()
    }

    val firstRun: String
        get() = sharedPreferences.getString(FIRST_RUN, "")!!
     fun setBirthDate(birthdate: String) {
        editor.putString(BIRTHDATE, birthdate)
        editor.commit()
    }

    fun setIsLoggin(isLoggin: String) {
        editor.putString(IS_LOGGIN, isLoggin)
        editor.commit()
    }

    fun setPhone(phone: String) {
        editor.putString(PHONE, phone)
        editor.commit()
    }

    fun setShowView(show: String) {
        editor.putString(SHOW_VIEW, show)
        editor.commit()
    }

    fun setShortcut(show: String) {
        editor.putString(SHORTCUT, show)
        editor.commit()
    }

    val shortcut: String
        get() = sharedPreferences.getString(SHORTCUT, "0")!!

    fun setImei(imei: String) {
        editor.putString(IMEI, imei)
        editor.commit()
    }

    val imei: String
        get() = sharedPreferences.getString(IMEI, "")!!

    /**
     * Serialises the whole model with a fresh Gson and stores it as one JSON string under
     * USER_MODEL.
     */
    fun setUser(userModel: UserModel) {
        val gson = Gson()
        val json = gson.toJson(userModel)
        editor.putString(USER_MODEL, json)
        editor.commit()
        editor.apply()
    }

    /**
     * Clears the login flag to "", sets showView to "0" and overwrites the stored user with a
     * default UserModel, then restarts; each write is committed before restartApp runs.
     */
    fun logOut() {
        setIsLoggin("")
        setShowView("0")
        setUser(UserModel())
        BiyabUtils.restartApp(context)
    }

    val birthdate: String
        get() = sharedPreferences.getString(BIRTHDATE, "")!!

    val showView: String
        get() = sharedPreferences.getString(SHOW_VIEW, "0")!!

    /**
     * Returns "" when nothing is stored or after logOut; the splash pages store "-3" here.
     */
    fun getIsLoggin(): String = sharedPreferences.getString(IS_LOGGIN, "")!!

    val phone: String
        get() = sharedPreferences.getString(PHONE, "")!!

    val userModel: UserModel?
        get() {
            val gson = Gson()
            val json = sharedPreferences.getString(USER_MODEL, "")
            return if (gson.fromJson<UserModel?>(json, UserModel::class.java) != null) {
                gson.fromJson<UserModel?>(json, UserModel::class.java)
            } else null
        }
}

package ir.nordetor.biyab

import android.os.Looper
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.JsonParser
import ir.nordetor.biyab.Helper.BiyabSharedPreferencesHelper
import ir.nordetor.biyab.Model.UserModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStub
import java.net.HttpURLConnection
import java.net.URL

/** The backend stand-in, started once for the test JVM, with the app pointed at it. */
object TestBackend {
    val stub: BackendStub by lazy { BackendStub.start(0).useAsAppBackend() }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** A device as the app finds it: its id set and the phone-state permission granted. */
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5d1c0ffee0ddba11")
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
    }

    /** Logs the phone in at the stand-in and stores the user as the login pages do (seeded users have profiles). */
    fun signIn(phone: String = "09120000001"): UserModel {
        post("Users/$phone/RequestRegisterUser", "package_name=net.biyab.app&current_version=1.0")
        val answer = post("Users/$phone/RegisterUser", "confirm_code=${stub.lastSmsCode(phone)}&client_id=test&scope=test&client_name=test")
        val user = Gson().fromJson(JsonParser.parseString(answer).asJsonObject["data"], UserModel::class.java)
        BiyabSharedPreferencesHelper(RuntimeEnvironment.getApplication()).run { setUser(user); setPhone(phone); setIsLoggin("0") }
        return user
    }

    private fun post(path: String, form: String): String {
        val connection = URL(stub.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}

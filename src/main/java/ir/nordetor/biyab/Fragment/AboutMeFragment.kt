/*
 * Shows an about page with a title, a back control and a web view filled with HTML from the
 * server. onViewCreated enables JavaScript, sets the title, wires the back control and then
 * requests the text through ServiceHelper.getAboutMe. The answer arrives in a CustomObserver,
 * which wraps the HTML and loads it into the web view.
 */
package ir.nordetor.biyab.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.CustomObserver
import ir.nordetor.biyab.Service.ServiceHelper

class AboutMeFragment : Fragment() {

    /**
     * Set in onCreateView; the later lookups go through requireView(), which returns this same
     * view.
     */
    private lateinit var contentView : View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = inflater.inflate(R.layout.fragment_about_me , container , false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webSettings: WebSettings = requireView().findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true


        // Reads the string through Beeyab.currentActivity, so it throws if no activity is current.
        requireView().findViewById<AppCompatTextView>(R.id.txtTitle).text = Beeyab.currentActivity!!.getString(R.string.drawer_aboutme)

        onClick()
        getData()
    }

    private fun getData() {
        ServiceHelper.getAboutMe(object : CustomObserver<ServiceHelper.GetAboutMe>(){
            // Only passes the error on, so the web view stays empty.
            override fun onError(e: Throwable) {
                super.onError(e)
            }

            override fun onNext(response: ServiceHelper.GetAboutMe) {
                super.onNext(response)
                // When data is null, the page stays empty.
                if(response.data != null) {
                    // Wraps the server HTML fragment in html and body tags before loading it, as
                    // UTF-8 text, so '#', '%' and non-ASCII letters show as written.
                    val taggedString = "<html><body>" + response.data!!.about + "</body></html>"
                    // The view is gone if the user left before the answer came.
                    view?.findViewById<WebView>(R.id.webView)?.loadDataWithBaseURL(null, taggedString, "text/html", "UTF-8", null)
                }
            }
        }.enableLoadingDialog(Beeyab.context))
    }

    private fun onClick() {

        requireView().findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            // Pops the top entry of the app-wide fragment manager held in Beeyab.
            Beeyab.fragmentManagerV4.popBackStack()
        }
    }

}

/*
 * Shows a list of recently changed program versions. When the view is created, the fragment sets
 * the title, registers itself as an observer on a ProgramRequest and asks for the changed list.
 * The answer arrives in getResponseListChangedProgram, which turns each returned entry into a
 * CurrentVersionProgramItem and binds the rows to the RecyclerView. The request object stays for
 * the fragment's whole life. The observer link and the held rows go with each view in
 * onDestroyView.
 */
package ir.nordetor.biyab.Fragment.DrawerFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.talrafen.listtools.ListTools.Adapter.RecyclerView.RecyclerViewDataItemAdapter

import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.ListItem.Program.CurrentVersionProgramItem
import ir.nordetor.biyab.Model.CurrentVersionModel
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Service.ServiceHelper
import ir.nordetor.biyab.UiWebServiceHelper.ProgramRequest

/**
 * Screen listing recently changed program versions. Only the changed-list callback of
 * ProgramResponse does any work here.
 */
class RecentlyListChangedFragment : Fragment() , ProgramRequest.ProgramResponse {

    /**
     * Created once per fragment instance and reused by every later view of it.
     */
    private var updateRequest: ProgramRequest? = null
    private var contentView: View? = null
    /**
     * Rows bound to the RecyclerView; only getResponseListChangedProgram adds to it.
     */
    private val listItem = mutableListOf<CurrentVersionProgramItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView  = inflater.inflate(R.layout.fragment_list_recently_changed, container, false);
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
        setOnClick()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The gone view takes no answer, and the next one asks again and lists each version once.
        updateRequest?.removeObserver(this)
        listItem.clear()
    }

    private fun initialize() {
        view!!.findViewById<AppCompatTextView>(R.id.txtTitle).text = context!!.resources.getString(R.string.date_changed)
        //getData
        if (updateRequest==null){
            updateRequest = ProgramRequest()
        }
        // The observer is added before the request is sent, so the fragment is listening when the
        // answer is delivered.
        updateRequest!!.addObserver(this)
        updateRequest?.getListRecentlyChangedProgram()
    }

    private fun setOnClick() {
        view!!.findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            Beeyab.fragmentManagerV4.popBackStack()
        }
    }

    override fun getResponseListChangedProgram(response: ServiceHelper.GetVersionCodeProgramResult) {
        val listData = response.data
        if (listData != null) {
            for (i in 0 until listData.size){
                val model =  CurrentVersionModel()
                model.version = listData[i].version
                // Keeps only the text before the first space, so a value such as "day time"
                // becomes "day"; a value with no space is kept whole.
                model.release_date = listData[i].release_date.split(" ")[0]
                model.description = listData[i].description
                // listItem is cleared only when the view goes, so each response adds its rows
                // after those already held for this view.
                listItem.add(CurrentVersionProgramItem(model))
            }
        }
        // The adapter is rebuilt on every response, even when data is null, so the list always
        // shows what listItem currently holds.
        RecyclerViewDataItemAdapter.initializeLinearRecyclerView(view!!.findViewById<RecyclerView>(R.id.recyclerView), listItem )
        // The empty notice is only ever made visible here, never hidden again by this code; it
        // shows when no response for this view has added a row.
        if (listItem.size==0) {
            view!!.findViewById<AppCompatTextView>(R.id.txtNothing).visibility = View.VISIBLE
        }
    }

    override fun getResponseReportProgram(response: ServiceHelper.GetReportProgramResult) {
    }

    override fun getResponseUpdateProgram(response: ServiceHelper.GetProgramResult) {
    }
}

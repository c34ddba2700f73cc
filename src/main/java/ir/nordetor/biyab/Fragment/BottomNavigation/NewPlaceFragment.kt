/*
 * Runs a five-step place registration flow: one ViewGroupSwitcher holds the step fragments, and
 * five stepper icons above it mark steps as done (tick), current (blue circle) or still ahead
 * (gray circle). Step changes arrive three ways: the "StepperRegister" IntObserver channel, taps
 * on the first four stepper headers, and the activity's back button through onBackPressed. Each
 * path ends in a checkStateStepper method, which picks the view to show, redraws all five icons
 * and records the step in checkStatusStepper. Header taps, and back presses on any view but 4, act
 * only while DataHolder.checkRegisterPlace is 0; otherwise they show an error toast.
 */
package ir.nordetor.biyab.Fragment.BottomNavigation

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewContainerFragment
import com.talrafen.listtools.ListTools.ViewGroupSwitcher.ViewGroupSwitcher

import ir.nordetor.biyab.Activity.BeeyabBaseActivity
import ir.nordetor.biyab.Application.Beeyab
import ir.nordetor.biyab.Fragment.RegisterPlace.Step1Fragment
import ir.nordetor.biyab.Fragment.RegisterPlace.Step2Fragment
import ir.nordetor.biyab.Fragment.RegisterPlace.Step3Fragment
import ir.nordetor.biyab.Fragment.RegisterPlace.Step4Fragment
import ir.nordetor.biyab.Fragment.RegisterPlace.Step5Fragment
import ir.nordetor.biyab.Observer.IntObserver
import ir.nordetor.biyab.R
import ir.nordetor.biyab.Tools.DataHolder

import kotlinx.android.synthetic.main.fragment_new_place.*

class NewPlaceFragment : ViewContainerFragment(), IntObserver.IntDataObserver,BeeyabBaseActivity.onBackPressedListener {
    // Holds the step last drawn: 1 to 5, -1 or -2 after a reset, or any other value pushed through
    // onDataChanged; checkStateStepperOnBack stores 5 minus the view index instead. Header taps
    // compare against it, so only earlier steps can be reached: with 3 stored, headers 1 and 2
    // move and header 4 does nothing.
    private var checkStatusStepper :Int=0
    private lateinit var contentView: View
    // Null until onViewCreated builds it over viewGroup. Before that, the ?. calls do nothing,
    // while the !! in onBackPressed would throw.
    private var viewChangerNewPlace: ViewGroupSwitcher?=null

    // Replaced by the fragment arguments in onViewCreated. onBackPressed reads its "stepper"
    // string to decide whether this instance owns the back press.
    private var bundle  = Bundle()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets other code push a step number, or -1 or -2, through the "StepperRegister" channel
        // to onDataChanged.
        IntObserver.getInstance("StepperRegister").addObserver(this)
        IntObserver.getInstance("pageDrawer").addObserver(object : IntObserver.IntDataObserver{
            override fun onDataChanged(intData: Int) {

            }
        })
        // Must exist before initialize, because setupViewPager adds the step fragments through ?.
        // and would add nothing to a null switcher.
        viewChangerNewPlace = ViewGroupSwitcher(viewGroup)
        // Throws if the fragment was created without arguments.
        bundle = arguments!!
        initialize()
        setOnClick()
        // Starts on step 1, which is view 4. This needs the populated switcher and the inflated
        // stepper icons, so it runs last.
        checkStateStepper(1)
    }

    private fun initialize(){
        setupViewPager()
        // Registered on the current activity so that onBackPressed can intercept back presses for
        // the stepper; removed again in onDestroyView.
        Beeyab.currentActivity.onBackPressedListeners.add(this)
    }

    // Returns true to consume the back press and false to leave it to the activity. Only the
    // instance whose "stepper" argument equals DataHolder.currentPagerSelect as text acts; for
    // example "2" matches a currentPagerSelect of 2, case-sensitively.
    override fun onBackPressed(): Boolean {
        if (bundle.getString("stepper").equals(DataHolder.currentPagerSelect.toString(),false)){
            // View 4 is step 1, so there is no earlier step. The press is passed on as 4 to the
            // "pageDrawer" channel and the stepper is redrawn at step 1.
            if (viewChangerNewPlace!!.currentItem != null&&viewChangerNewPlace!!.currentItem==4){
                IntObserver.getInstance("pageDrawer").informObservers(4)
                checkStateStepper(1)
                return true
            }else {
                // Stepping back needs DataHolder.checkRegisterPlace to be 0. Either way the press
                // is consumed, so the activity never handles it from here.
                if (checkRegister()){
                    // While DataHolder reports the image show fragment as open, the step stays
                    // unchanged but the press is still consumed.
                    if (!DataHolder.checkOpenImageShowFragment)
                        // Passes the next view index, which is the previous step; for example, on
                        // view 2 (step 3) this passes 3. Because view 4 is handled above, check is
                        // 1 to 4 here.
                        checkStateStepperOnBack(viewChangerNewPlace!!.currentItem!!+1)
                    return true
                }else{
                    Toast.makeText(Beeyab.currentActivity, Beeyab.currentActivity.resources.getString(R.string.txt_error_register_place),Toast.LENGTH_SHORT).show()
                    return true
                }
            }
        }
        return false
    }

    // Only the first four headers get listeners. A tap jumps to its step only when that step comes
    // before the current one; forward taps are ignored without any message.
    private fun setOnClick(){
        requireView().findViewById<RelativeLayout>(R.id.rlStepper1).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
             // With checkStatusStepper at 3 this tap moves to step 1. At 1, or at a negative reset
             // value, it does nothing.
             if (checkRegister()){
                 if (checkStatusStepper>1) checkStateStepper(1)
             }else{
                 Toast.makeText(Beeyab.currentActivity, Beeyab.currentActivity.resources.getString(R.string.txt_error_register_place),Toast.LENGTH_SHORT).show()
             }
            }
        })
        requireView().findViewById<RelativeLayout>(R.id.rlStepper2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if (checkRegister()){
                    if (checkStatusStepper>2) checkStateStepper(2)
                }else{
                    Toast.makeText(Beeyab.currentActivity, Beeyab.currentActivity.resources.getString(R.string.txt_error_register_place),Toast.LENGTH_SHORT).show()
                }
            }
        })
        requireView().findViewById<RelativeLayout>(R.id.rlStepper3).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if (checkRegister()){
                    if (checkStatusStepper>3) checkStateStepper(3)
                }else{
                    Toast.makeText(Beeyab.currentActivity, Beeyab.currentActivity.resources.getString(R.string.txt_error_register_place),Toast.LENGTH_SHORT).show()
                }
            }
        })
        requireView().findViewById<RelativeLayout>(R.id.rlStepper4).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if (checkRegister()){
                    // Only a stored value above 4, normally step 5, lets header 4 act.
                    if (checkStatusStepper>4) checkStateStepper(4)
                }else{
                    Toast.makeText(Beeyab.currentActivity, Beeyab.currentActivity.resources.getString(R.string.txt_error_register_place),Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    // True when DataHolder.checkRegisterPlace is 0. The -1 and -2 branches of checkStateStepper
    // set it back to 0.
    private fun checkRegister():Boolean{
        return DataHolder.checkRegisterPlace==0
    }

    // Steps are added in reverse order, so step n sits at index 5 - n
    private fun setupViewPager() {
        // The order of these calls fixes the indices that every showView call in this class refers
        // to.
        this.viewChangerNewPlace?.addView(Step1Fragment())
        this.viewChangerNewPlace?.addView(Step5Fragment())
        this.viewChangerNewPlace?.addView(Step4Fragment())
        this.viewChangerNewPlace?.addView(Step3Fragment())
        this.viewChangerNewPlace?.addView(Step2Fragment())
    }

    // Layout supplied to ViewContainerFragment; the synthetic imgStepper1 to imgStepper5 views and
    // the rlStepper ids resolve against it.
    override val viewRes: Int get() {
        return R.layout.fragment_new_place
    }

    // Undoes the listener registration from initialize, so a destroyed view no longer gets back
    // presses. The cast throws if the activity is not a BeeyabBaseActivity.
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as BeeyabBaseActivity).onBackPressedListeners.remove(this)
    }

    // The "StepperRegister" observer added in onViewCreated is dropped only here, after the view
    // is already gone, not in onDestroyView.
    override fun onDestroy() {
        super.onDestroy()
        IntObserver.getInstance("StepperRegister").removeObserver(this)
    }

    // Forwards pushed values unchanged. A value with no branch, such as 0 or 6, only overwrites
    // checkStatusStepper and leaves the view and icons as they are.
    override fun onDataChanged(intData: Int) {
       checkStateStepper(intData)
    }

    // Here check is a view index, not a step number. Back from view k calls this with k + 1, which
    // is one step earlier under the 5-minus-step mapping. For example, back on view 2 (step 3)
    // shows view 3 and marks step 2 as current. The icons for each index match the ones
    // checkStateStepper draws for that view. The step shown, 5 - check, is what gets stored in
    // checkStatusStepper, as checkStateStepper stores its step.
    private fun checkStateStepperOnBack(check: Int) {
        checkStatusStepper=5-check
        // Each of the values 1 to 4 that onBackPressed can pass has a branch here; any other value
        // would only change checkStatusStepper.
        when (check) {
                1 -> {
                    viewChangerNewPlace?.showView(1)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                }

                2 -> {
                    viewChangerNewPlace?.showView(2)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                }
                3 -> {
                    viewChangerNewPlace?.showView(3)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                }
                4 -> {
                    viewChangerNewPlace?.showView(4)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                }
            }
    }

    // Shows step check at view 5 - check and redraws the icons: steps before it get the tick, step
    // check gets the blue circle and later steps get the gray circle. For check 3 that is view 2,
    // with icons 1 and 2 ticked, 3 blue and 4 and 5 gray. Each branch needs an attached context,
    // or context!! throws.
    private fun checkStateStepper(check: Int) {
        checkStatusStepper=check
        when (check) {
            -2 -> {
                    // -2 looks the same as step 1, but it also shows a cancel toast and clears
                    // DataHolder.checkRegisterPlace so that checkRegister passes again.
                    viewChangerNewPlace?.showView(4)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    Toast.makeText(context,Beeyab.currentActivity.resources.getString(R.string.successfull_cancle_place),Toast.LENGTH_SHORT).show()
                    DataHolder.checkRegisterPlace=0
            }
            -1 -> {
                // The same reset as -2 but without the toast. checkStatusStepper keeps the
                // negative value, so no header tap moves until another step is drawn.
                viewChangerNewPlace?.showView(4)
                imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))

                DataHolder.checkRegisterPlace=0
                }
            // Step 1 shows view 4 with only the first icon blue. Because 1 is not above any header
            // number, no header tap moves from here.
            1 -> {
                    viewChangerNewPlace?.showView(4)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                }

            2 -> {
                    viewChangerNewPlace?.showView(3)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                }
            3 -> {
                    viewChangerNewPlace?.showView(2)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))

                }
            4 -> {
                    viewChangerNewPlace?.showView(1)
                    imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                    imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                    imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                }
            5 -> {
                // The last step is the only case that shows view 0 and ticks icons 1 to 4.
                viewChangerNewPlace?.showView(0)
                imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
        }
        }
    }

    // Takes a view index directly, not a step: it shows view check and draws the icons for step 5
    // - check. For check 2 that is view 2, with icons 1 and 2 ticked and 3 blue.
    // checkStatusStepper receives the index exactly as passed.
    private fun checkStateStepperBack(check: Int) {
        checkStatusStepper=check
        when (check) {
            0 -> {
                viewChangerNewPlace?.showView(0)
                imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
            }
            1 -> {
                viewChangerNewPlace?.showView(1)
                imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
            }

            2 -> {
                viewChangerNewPlace?.showView(2)
                imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
            }
            3 -> {
                viewChangerNewPlace?.showView(3)
                imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.tik_stepper_blue))
                imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
            }
            4 -> {
                viewChangerNewPlace?.showView(4)
                imgStepper1.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_blue))
                imgStepper2.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper3.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper4.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
                imgStepper5.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.circle_stepper_gray))
            }
        }
    }
}

/*
 * Shows the signed-in player's profile screen: name, email, level progress and a four-column grid
 * of achievement badges, plus logout and password-reset actions. onCreateView fills the views,
 * registers the fragment with AchievementManager and stores the host MainActivity in the companion
 * object. Badge cells read AchievementManager's list on each bind, and a tap opens the achievement
 * through that stored activity. setupPlayerLevel reads a level bundle from PlayerManager and
 * animates both a ProgressBar and a layout weight through ViewWeightAnimationWrapper. Password
 * reset first passes through a ParentalControlFragment whose success callback sends the email.
 */
package br.com.belvizo.bigquestions.oxford.fragments

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import br.com.belvizo.bigquestions.R
import br.com.belvizo.bigquestions.oxford.activities.MainActivity
import br.com.belvizo.bigquestions.oxford.helpers.AchievementManager
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager
import br.com.belvizo.bigquestions.oxford.helpers.RankingManager
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager
import br.com.belvizo.bigquestions.oxford.models.Achievement

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth

import kotlinx.android.synthetic.main.fragment_info.view.*

class InfoFragment: Fragment() {
    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
        // Inflated without a parent, so the root's layout params come from the fragment container
        // when it is attached.
        var view = inflater.inflate(R.layout.fragment_info, null, false)
        view!!.in_recycler.apply {
            // Four badges per row; nested scrolling is off so the grid does not scroll apart from
            // its container.
            layoutManager = GridLayoutManager(this@InfoFragment.context, 4)
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            adapter = AchievementAdapter()
        }
        view.in_name.text = PlayerManager.getInstance(activity).gamerName
        view.in_email.text = PlayerManager.getInstance(activity).getCurrentUser()?.email
        view.in_logout.setOnClickListener(onClickLogout())
        view.btnResetPassword.setOnClickListener(onClickResetPassword())
        // Hands this fragment to AchievementManager, then stores the host activity in the shared
        // companion field used by openAchievementFragment.
        AchievementManager.getInstance().setInfoFragment(this)
        mActivity = activity as MainActivity?
        RankingManager.getInstance()
        setupPlayerLevel(view)
        return view
    }

    // Safe calls make this a no-op when the fragment's view has not been created or has been
    // destroyed.
    fun loadGamerNameFromManager(gamername: String) {
        view?.findViewById<TextView>(R.id.in_name)?.let{
            it.text = gamername
        }
    }

    fun setupPlayerLevel(view: View) {
        // The bundle supplies currentLevel, nextLevel, roundsForNextLevel and a double "value";
        // missing ints show as 0.
        val bundle = PlayerManager.getInstance(context).getPlayerLevelInformation()

        var textView = view.findViewById(R.id.currentLevel) as TextView
        textView.setText(bundle.getInt("currentLevel", 0).toString())
        textView = view.findViewById(R.id.nextLevel) as TextView
        textView.setText(bundle.getInt("nextLevel", 0).toString())
        var progressWeight = view.findViewById<View>(R.id.progressWeight)
        var params = progressWeight.layoutParams as LinearLayout.LayoutParams

        // Weight starts at zero so the delayed weight animation, which begins from getWeight(),
        // grows from empty.
        params.weight = 0.0f
        // Only counts above 1 use the plural string; 1, 0 or a negative count use the singular
        // format.
        if(bundle.getInt("roundsForNextLevel", 0) > 1) {
            textView = view.findViewById(R.id.numberToNextlevel) as TextView
            textView.setText(String.format(getString(R.string.roundsToNextLevel), bundle.getInt("roundsForNextLevel", 0).toString()))
        } else {
            textView = view.findViewById(R.id.numberToNextlevel) as TextView
            textView.setText(String.format(getString(R.string.roundsToNextLevel_one), bundle.getInt("roundsForNextLevel", 0).toString()))
        }

        // Both animations start 300 ms after this call and use the same "value": the bar gets its
        // truncated integer, the weight the full float, so 42.7 gives progress 42 and weight 42.7.
        view.postDelayed({
            val animation = ObjectAnimator.ofInt(view.findViewById<View>(R.id.levelProgress) as ProgressBar, "progress", 0, bundle.getDouble("value",0.0).toInt())
            animation.setDuration(1080)
            animation.setInterpolator(AccelerateDecelerateInterpolator())
            animation.start()

            val weightWrapper = ViewWeightAnimationWrapper(view.findViewById(R.id.progressWeight))

            // ObjectAnimator drives the "weight" property by calling the wrapper's setWeight on
            // each frame.
            ObjectAnimator.ofFloat(
                    weightWrapper,
                    "weight",
                    weightWrapper.getWeight(),
                    bundle.getDouble("value",0.0).toFloat()).apply {
                duration = 1200
                interpolator = AccelerateDecelerateInterpolator()
            }.start()
        }, 300)
    }

    // Returns a fresh listener; confirming runs sign-out steps in order: Firebase sign-out,
    // PlayerManager logout, subscription reset, tutorial preference reset, then onboarding.
    fun onClickLogout() : View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View?) {
                AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                val dialog = AlertDialog.Builder(activity as MainActivity)
                dialog.setCancelable(true)
                dialog.setMessage(resources.getString(R.string.logout_message))
                dialog.setPositiveButton(resources.getString(android.R.string.yes), object: DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                        FirebaseAuth.getInstance().signOut()
                        PlayerManager.getInstance(context).logout()
                        ZUSubscriptionManager.getInstance().resetSubscriptions()
                        val mainActivity = activity as MainActivity
                        mainActivity.resetMultiplayerTutorialPreferences()
                        mainActivity.openOnboardFromHome()
                    }
                })
                // A null listener means "no" just closes the dialog.
                dialog.setNegativeButton(resources.getString(android.R.string.no), null)
                dialog.show()
            }

        }
    }

    // The reset email is only sent after the parental-control fragment reports success through its
    // Runnable.
    fun onClickResetPassword() : View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View?) {
                AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                val parental = ParentalControlFragment()
                parental.setSuccessListener(Runnable{
                    // Shows the loading overlay while the request is pending; both success and
                    // failure hide it again.
                    view?.findViewById<FrameLayout>(R.id.onLoading)?.visibility = View.VISIBLE
                    view?.findViewById<FrameLayout>(R.id.onLoading)?.animate()?.alpha(1.0f)

                    val auth = FirebaseAuth.getInstance()
                    // The !! throws if the current user has no email.
                    auth.sendPasswordResetEmail(PlayerManager.getInstance(context).getCurrentUser().email!!)
                    .addOnSuccessListener(object : OnSuccessListener<Void> {
                        override fun onSuccess(result: Void?) {
                            val dialog = AlertDialog.Builder(activity as MainActivity)
                            dialog.setCancelable(true)
                            // Shows the same address the email was sent to, read again from
                            // PlayerManager.
                            dialog.setMessage("An email was sent to " + PlayerManager.getInstance(context).getCurrentUser().email!! + " with instructions to redefine your password")
                            dialog.setPositiveButton(resources.getString(android.R.string.ok), null)
                            dialog.show()
                            view?.findViewById<FrameLayout>(R.id.onLoading)?.animate()?.alpha(0.0f)
                            view?.findViewById<FrameLayout>(R.id.onLoading)?.visibility = View.GONE
                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            // Failures are only printed; the user sees the overlay disappear with
                            // no dialog.
                            e.printStackTrace()
                            view?.findViewById<FrameLayout>(R.id.onLoading)?.animate()?.alpha(0.0f)
                            view?.findViewById<FrameLayout>(R.id.onLoading)?.visibility = View.GONE
                        }
                    })
                })
                // Placed in a child container and added to the back stack under "parental", so
                // Back removes it; commitAllowingStateLoss lets the commit proceed even after
                // state is saved, at the risk of losing it on restore.
                childFragmentManager.beginTransaction().replace(br.com.belvizo.oxford.bigquestions.R.id.parental_frame, parental, "parental").addToBackStack("parental").commitAllowingStateLoss()
            }
        }
    }

    fun openAchievementFragment(achievement: Achievement) {
        mActivity?.openAchievementFragment(achievement)
    }

    // Rebinds every cell so badges reflect the current unlocked state in AchievementManager.
    fun notifyAchievements() {
        (view?.in_recycler as RecyclerView).adapter?.notifyDataSetChanged()
    }
    companion object {
        /**
         * Shared by all InfoFragment instances, so any instance can open an achievement once
         * onCreateView has set it.
         */
        var mActivity : MainActivity? = null
    }
    inner class AchievementAdapter : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Each cell is a bare ImageView with 10 px padding; no layout is inflated.
         */
        override fun onCreateViewHolder(parent:ViewGroup, viewType:Int): ViewHolder {
            var view = ImageView(context)
            view.setPadding(10, 10, 10, 10)
            view.scaleType = ImageView.ScaleType.CENTER_INSIDE
            return ViewHolder(view)
        }

        /**
         * The grid size follows AchievementManager's list directly, so notifyAchievements must be
         * called after that list changes.
         */
        override fun getItemCount(): Int {
            return AchievementManager.getInstance().achievements.size
        }

        override fun onBindViewHolder(holder:ViewHolder, position:Int) {
            var achievement = AchievementManager.getInstance().achievements[position]
            var unlocked = achievement.isUnlocked
            // Locked badges use the drawable named badge + "_disabled", e.g. "gold" becomes
            // "gold_disabled", looked up by name in the activity's package.
            if (unlocked) {
                holder.thumb.setImageResource(resources.getIdentifier(achievement.badge, "drawable", activity?.packageName))
            } else {
                holder.thumb.setImageResource(resources.getIdentifier(achievement.badge + "_disabled", "drawable", activity?.packageName))
            }
        }

    }

    inner class ViewHolder : RecyclerView.ViewHolder {
        val thumb : ImageView

        /**
         * The whole item view is the ImageView, so the cast holds for views created by
         * AchievementAdapter.
         */
        constructor(thumb: View?) : super(thumb!!) {
            this.thumb = thumb as ImageView
            this.thumb.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view:View?) {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                    // adapterPosition is read at click time, so the achievement matches the cell's
                    // current position.
                    var achievement = AchievementManager.getInstance().achievements[adapterPosition]
                    // Works through a new instance because mActivity lives in the companion
                    // object, not in this fragment.
                    InfoFragment().openAchievementFragment(achievement)
                }
            })
        }

    }

    // Shows a Snackbar anchored to the receiver view, long by default.
    fun View.snack(message: String, length: Int = Snackbar.LENGTH_LONG){
        Snackbar.make(this, message, length).show()
    }

    // Exposes the layout weight of a LinearLayout child so ObjectAnimator can animate it
    inner class ViewWeightAnimationWrapper (private val view: View) {
        /**
         * Rejects views without LinearLayout params at construction, so the casts in getWeight and
         * setWeight hold afterwards.
         */
        init {
            if (view.getLayoutParams() !is LinearLayout.LayoutParams) {
                throw IllegalArgumentException("The view should have LinearLayout as parent")
            }
        }

        fun getWeight() : Float{
            return (view.getLayoutParams() as LinearLayout.LayoutParams).weight
        }

        fun setWeight(weight : Float) {
            val params = view.getLayoutParams() as LinearLayout.LayoutParams
            params.weight = weight
            // The parent must re-measure for a changed weight to take effect; this runs on every
            // animation frame.
            view.getParent().requestLayout()
        }

    }
}

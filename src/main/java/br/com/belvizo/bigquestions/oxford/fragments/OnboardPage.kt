/*
 * Builds one of six onboarding pages that sit in a ViewPager owned by a parent OnboardFragment.
 * The position passed through newInstance picks both the layout and which buttons get wired.
 * Buttons move the shared pager by fixed offsets or jump to the data policy page at index 5, and
 * they run Firebase email sign-in, sign-up or password reset. Help links first pass through a
 * ParentalControlFragment shown in a child frame. Finishing paths call closeOnboard, which records
 * that onboarding was shown, places the home screen underneath and plays the curtain animation
 * before removing the parent fragment.
 */
package br.com.belvizo.bigquestions.oxford.fragments

import android.animation.Animator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import br.com.belvizo.bigquestions.R
import br.com.belvizo.bigquestions.oxford.MyApplication
import br.com.belvizo.bigquestions.oxford.activities.MainActivity
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper
import br.com.belvizo.bigquestions.oxford.helpers.CustomLinkMovementMethod
import br.com.belvizo.bigquestions.oxford.helpers.PlayerManager
import br.com.belvizo.bigquestions.oxford.views.NonSwipeableViewPager

import com.google.firebase.auth.FirebaseAuth

class OnboardPage : Fragment() {
    /**
     * Read only when the help button on page 2 or page 4 is wired, so a change takes effect only
     * for views created afterwards.
     */
    var helpLink = "https://help.example/hc/en-us/requests/new"
    /**
     * Set only by the checkbox on page 4 and checked only by signUp, which is also reached only
     * from page 4. Because each page is its own fragment instance, the value on other pages never
     * matters.
     */
    var agreedWithTerms = false
    /**
     * Filled from the arguments in onCreateView; page 2's back button reads it to decide between
     * closing onboarding and stepping back.
     */
    var comingFromHome = false

    companion object {
        /**
         * The index into this list is the page position, so the pager's item numbers are fixed to
         * these layouts: 3 is login, 4 is sign-up and 5 is the data policy page that other code
         * jumps to by number.
         */
        val PAGES = listOf(R.layout.page_onboard_1, R.layout.page_onboard_2,
                R.layout.page_onboard_3, R.layout.page_onboard_4, R.layout.page_onboard_5,
                R.layout.page_onboard_6)

        /**
         * Stores its parameters in the arguments Bundle rather than in fields, so they are read
         * back under the same keys when the fragment is recreated.
         */
        fun newInstance(position: Int, isComingFromHome: Boolean): OnboardPage {
            return OnboardPage().apply {
                arguments = Bundle().apply {
                    putInt("position", position)
                    putBoolean("isComingFromHome", isComingFromHome)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A position outside 0 to 5 makes PAGES[position] throw, and calling this without
        // newInstance fails on the non-null assertion.
        val position = arguments!!.getInt("position")
        comingFromHome = arguments!!.getBoolean("isComingFromHome")
        val layout = PAGES[position]

        // With a null root the layout's own layout_* attributes are not applied; the pager sizes
        // the returned view when it adds it.
        val v = inflater.inflate(layout, null, false)

        // Requires the parent to be an OnboardFragment whose view already exists; otherwise the
        // cast or the non-null assertion throws while this page is created.
        val viewPager = (parentFragment as OnboardFragment).view!!.findViewById<NonSwipeableViewPager>(R.id.onViewPager)

        when (position) {
            0 -> {
                v.findViewById<TextView>(R.id.on_bt).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)

                    val auth = FirebaseAuth.getInstance()

                    // A user who is already signed in skips the rest of onboarding; otherwise page
                    // 1 is shown.
                    when (auth.currentUser) {
                        null -> viewPager.currentItem = viewPager.currentItem + 1
                        else -> closeOnboard()
                    }
                }
            }
            1 -> {
                v.findViewById<TextView>(R.id.on_bt2).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)

                    // With the policy already answered, onboarding closes; otherwise the pager
                    // jumps straight to page 5 without animation.
                    when (MyApplication.getIfAgreedWithDataPolicy()) {
                        true -> closeOnboard()
                        false -> viewPager.setCurrentItem(5, false)
                    }
                }

                v.findViewById<TextView>(R.id.on_login2).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)

                    // Goes to page 2, where the user chooses between logging in and signing up.
                    viewPager.currentItem = viewPager.currentItem + 1
                }
            }
            2 -> {
                //ESCOLHER OPCAO
                v.findViewById<TextView>(R.id.on_login_bt).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                    // From page 2, +1 reaches the login page 3 and +2 reaches the sign-up page 4.
                    viewPager.setCurrentItem(viewPager.currentItem + 1, false)
                }

                //ESCOLHER OPCAO
                v.findViewById<TextView>(R.id.on_sign_in_bt).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                    viewPager.setCurrentItem(viewPager.currentItem + 2, false)
                }

                v.findViewById<ImageButton>(R.id.on_back_button_3).setOnClickListener {
                    // When opened from home, the back button closes onboarding without the back
                    // sound instead of returning to page 1.
                    when(comingFromHome) {
                        true -> closeOnboard()
                        false -> {
                            AudioHelper.getInstance(activity).playAudio(R.raw.btn_back)

                            viewPager.setCurrentItem(viewPager.currentItem - 1, false)
                        }
                    }
                }

                // help button: e-mail for Spain, web form elsewhere
                if (context?.resources?.configuration?.locale?.isO3Country == "ESP") {
                    v.findViewById<TextView>(R.id.on_bt_help).setOnClickListener(onClickExternalEmailLinkListener("help@support.example"))
                } else {
                    v.findViewById<TextView>(R.id.on_bt_help).setOnClickListener(onClickExternalLinkListener(helpLink))
                }
            }
            3 -> {
                v.findViewById<TextView>(R.id.on_login_btn).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                    login()
                }

                v.findViewById<TextView>(R.id.on_bt_help_2).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                    forgotPassword()
                }

                v.findViewById<ImageButton>(R.id.on_back_button_1).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_back)
                    viewPager.setCurrentItem(viewPager.currentItem - 1, false)
                }
            }
            4 -> {

                // The view's selected state drives the checkbox image and is mirrored into
                // agreedWithTerms, so each tap flips both.
                v.findViewById<ImageView>(R.id.checkboxAgreed).setOnClickListener {
                    it.isSelected = !it.isSelected
                    agreedWithTerms = it.isSelected
                }

                val movementMethod = CustomLinkMovementMethod.getInstance()
                // The same CustomLinkMovementMethod instance is set up on pages 4 and 5, so
                // whichever page is created last decides which fragment it opens parental control
                // on.
                movementMethod.setViewToOpenParentalControl(this, R.id.parental_frame2)

                v.findViewById<TextView>(R.id.termslinks).movementMethod = movementMethod

                //signup BUTTON
                v.findViewById<TextView>(R.id.on_sign_in_btn).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                    signUp()
                }

                if (context?.resources?.configuration?.locale?.isO3Country == "ESP") {
                    v.findViewById<TextView>(R.id.on_bt_help_3).setOnClickListener(onClickExternalEmailLinkListener("help@support.example"))
                } else {
                    v.findViewById<TextView>(R.id.on_bt_help_3).setOnClickListener(onClickExternalLinkListener(helpLink))
                }

                //back button
                v.findViewById<ImageButton>(R.id.on_back_button_2).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_back)
                    // Page 4 returns two steps to page 2, the choice page, skipping the login page
                    // 3.
                    viewPager.setCurrentItem(viewPager.currentItem - 2, false)
                }
            }
            5 -> {
                val movementMethod = CustomLinkMovementMethod.getInstance()
                movementMethod.setViewToOpenParentalControl(this, R.id.parental_frame2)

                v.findViewById<TextView>(R.id.termslinks2).movementMethod = movementMethod

                // Both answers are stored, then close onboarding; only this page (and the
                // Options switch) changes the answer.
                v.findViewById<TextView>(R.id.on_bt_agree).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                    MyApplication.setIfAgreedWithDataPolicy(true)
                    closeOnboard()
                }

                v.findViewById<TextView>(R.id.on_bt_dont_agree).setOnClickListener {
                    AudioHelper.getInstance(activity).playAudio(R.raw.btn_forward)
                    MyApplication.setIfAgreedWithDataPolicy(false)
                    closeOnboard()
                }
            }
        }

        return v
    }

    private fun forgotPassword() {
        val parental = ParentalControlFragment()
        // The reset runs only after the parental check succeeds. It reads the e-mail field from
        // this page's view at that moment, so it relies on page 3's layout holding loginUser.
        parental.setSuccessListener {

            view!!.findViewById<EditText>(R.id.loginUser).let { email ->

                val emailText = email.text.toString()

                if (emailText.isEmpty()) {
                    view!!.snack("You must enter your e-mail")
                    return@setSuccessListener
                }

                // Only a successful send shows a message; no other outcome of the request is
                // handled here.
                FirebaseAuth.getInstance().sendPasswordResetEmail(emailText)
                        .addOnSuccessListener {
                            view!!.snack("An email was sent to $emailText with instructions to redefine your password")
                        }
            }
        }

        // The parental fragment goes on the back stack, so pressing back dismisses it. Committing
        // while allowing state loss lets the transaction go through even after the state has been
        // saved.
        childFragmentManager.beginTransaction()
                .replace(br.com.belvizo.oxford.bigquestions.R.id.parental_frame, parental, "parental")
                .addToBackStack("parental")
                .commitAllowingStateLoss()
    }

    private fun onClickExternalLinkListener(url: String): View.OnClickListener {
        return View.OnClickListener {

            val parental = ParentalControlFragment()
            parental.setSuccessListener {
                // Opens the URL in a Custom Tab with a black toolbar whose URL bar hides while
                // scrolling, and only after the parental check passes.
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(resources.getColor(R.color.black))
                builder.enableUrlBarHiding()
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(activity, Uri.parse(url))
            }

            // setCustomAnimations comes before replace, so the fade animations apply to that
            // replace and to popping it from the back stack.
            childFragmentManager.beginTransaction()
                    .addToBackStack("parental")
                    .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
                    .replace(br.com.belvizo.oxford.bigquestions.R.id.parental_frame, parental, "parental")
                    .commitAllowingStateLoss()
        }
    }

    private fun onClickExternalEmailLinkListener(email: String): View.OnClickListener {
        return View.OnClickListener {

            val parental = ParentalControlFragment()
            parental.setSuccessListener {
                // Uses the message/rfc822 type with the address in EXTRA_EMAIL so the chooser
                // offers e-mail apps; the body starts empty.
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "message/rfc822"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support request for Big Questions app")
                emailIntent.putExtra(Intent.EXTRA_TEXT, "")

                // When no app can handle the chooser intent, the ActivityNotFoundException is
                // caught and a short toast is shown instead of crashing.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(MyApplication.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
                }

            }
            childFragmentManager.beginTransaction()
                    .addToBackStack("parental")
                    .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
                    .replace(br.com.belvizo.oxford.bigquestions.R.id.parental_frame, parental, "parental")
                    .commitAllowingStateLoss()
        }
    }

    private fun login() {
        // Checks run in order, e-mail then password, and the first empty field stops with its own
        // snackbar before any network call.
        view!!.findViewById<EditText>(R.id.loginUser).let { email ->
            val emailText = email.text.toString()

            if (emailText.isEmpty()) {
                view!!.snack("You must enter your e-mail")
                return
            }

            view!!.findViewById<EditText>(R.id.loginPassword).let { pass ->
                val passText = pass.text.toString()

                if (passText.isEmpty()) {
                    view!!.snack("You must enter your password")
                    return
                }

                // The overlay is made visible before its alpha is animated to 1, so the fade-in
                // can be seen.
                activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.visibility = View.VISIBLE

                activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.animate()?.alpha(1f)

                FirebaseAuth.getInstance().signInWithEmailAndPassword(emailText, passText)
                        .addOnSuccessListener {

                            activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.visibility = View.GONE

                            activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.animate()?.alpha(0f)

                            // After a sign-in the user managers are set up before
                            // MainActivity.restore. A user who has not answered the data policy is
                            // then sent to page 5, and everyone else closes onboarding.
                            MyApplication.initUserManagers()

                            (activity as MainActivity).restore()

                            when (MyApplication.getIfAgreedWithDataPolicy()) {
                                true -> closeOnboard()
                                false -> (parentFragment as OnboardFragment).view!!.findViewById<NonSwipeableViewPager>(R.id.onViewPager).setCurrentItem(5, true)
                            }
                        }
                        .addOnFailureListener {
                            // On failure the overlay is hidden and the exception's message is
                            // shown; a null message would appear as the text "null".
                            activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.visibility = View.GONE

                            activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.animate()?.alpha(0f)
                            view!!.snack(it.message.toString())
                        }
            }

        }
    }

    private fun signUp() {

        // Validation order: gamer name empty, gamer name shorter than 5, e-mail empty, password
        // empty, terms not agreed. For example, "abcd" has length 4 and is rejected, while "abcde"
        // passes.
        view!!.findViewById<EditText>(R.id.signUpGamerName).let { gamer ->

            val gamerName = gamer.text.toString()

            when {
                gamerName.isEmpty() -> {
                    view!!.snack("Please enter a gamer name")
                    return
                }

                gamerName.length < 5 -> {
                    view!!.snack("You must choose a nickname with at least 5 characters.")
                    return
                }
            }


            view!!.findViewById<EditText>(R.id.signUpEmail).let { email ->

                val emailText = email.text.toString()

                if (emailText.isEmpty()) {
                    view!!.snack("Please enter a email")
                    return
                }

                view!!.findViewById<EditText>(R.id.signUpPassword).let { pass ->

                    val passText = pass.text.toString()

                    if (passText.isEmpty()) {
                        view!!.snack("Please enter a password")
                        return
                    }

                    // The account is created only after the page 4 checkbox is ticked, even when
                    // every field is filled.
                    if (!agreedWithTerms) {
                        view!!.snack("You must read and agree to the Privacy Policy, Terms of Use and Data Policy before creating an account.")
                        return
                    }

                    activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.visibility = View.VISIBLE

                    activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.animate()?.alpha(1f)

                    FirebaseAuth.getInstance().createUserWithEmailAndPassword(emailText, passText)
                            .addOnFailureListener {

                                activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.visibility = View.GONE

                                activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.animate()?.alpha(0f)
                                view!!.snack(it.message.toString())
                            }
                            .addOnSuccessListener {
                                // The gamer name captured before the request is handed to
                                // PlayerManager as soon as the account exists, before the overlay
                                // hides and before navigation.
                                PlayerManager.getInstance(activity).setupNewRegisterWithGamerName(gamerName)

                                activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.visibility = View.GONE

                                activity?.findViewById<FrameLayout>(R.id.onboardLoading)?.animate()?.alpha(0f)

                                when (MyApplication.getIfAgreedWithDataPolicy()) {
                                    true -> closeOnboard()
                                    // Uses safe calls here, so if the parent's view is gone the
                                    // jump to page 5 is skipped instead of throwing; restore still
                                    // runs afterwards.
                                    false -> (parentFragment as OnboardFragment).view?.findViewById<NonSwipeableViewPager>(R.id.onViewPager)?.let {
                                        it.setCurrentItem(5, true)
                                    }
                                }

                                (activity as MainActivity).restore()
                            }

                }
            }
        }
    }

    /**
     * Marks onboarding as shown in the package-named preferences (an earlier data policy answer
     * stays). It then puts HomeStartFragment under the curtain before the curtain animation
     * starts.
     */
    private fun closeOnboard() {
        // The flag is written with apply, so it is saved asynchronously in the package-named
        // preferences.
        activity!!.getSharedPreferences(activity!!.packageName, Context.MODE_PRIVATE).edit().putBoolean("OnboardShowed", true).apply()
        (activity as MainActivity).supportFragmentManager.beginTransaction().replace(R.id.frag_container, HomeStartFragment(), "home").commitAllowingStateLoss()

        // The curtains, their container and the background all belong to the parent
        // OnboardFragment's view, so that view must still exist when this runs.
        val left = (parentFragment as OnboardFragment).view!!.findViewById<ImageView>(R.id.on_left_curtain)
        val right = (parentFragment as OnboardFragment).view!!.findViewById<ImageView>(R.id.on_right_curtain)
        val container = (parentFragment as OnboardFragment).view!!.findViewById<LinearLayout>(R.id.on_curtain_container)
        // The curtain container is made fully opaque while the background is hidden and the
        // spotlights and pager fade. This leaves only the closed curtains in front of the home
        // fragment placed underneath.
        container.alpha = 1f
        (parentFragment as OnboardFragment).view!!.findViewById<ImageView>(R.id.onBg).visibility = View.GONE
        (parentFragment as OnboardFragment).view!!.findViewById<ImageView>(R.id.onSpotlights).animate().alpha(0f)
        (parentFragment as OnboardFragment).view!!.findViewById<NonSwipeableViewPager>(R.id.onViewPager).animate().alpha(0f)

        // After a 300 ms delay each curtain slides out by its own width over 800 ms. For example,
        // a 540 px wide left curtain moves by -540 and the right one by +540.
        container.postDelayed({
            left.animate().xBy(-left.width.toFloat())
                    .setDuration(800)
                    .setListener(null)
                    .setInterpolator(AccelerateDecelerateInterpolator())


            right.animate().xBy(right.width.toFloat())
                    .setDuration(800)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {

                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // Hiding the container keeps the moved curtains from showing while the
                            // parent fragment is being removed.
                            container.alpha = 0f

                            // Any exception from the casts or the removal is printed instead of
                            // crashing the animation callback.
                            try {
                                (activity as MainActivity).supportFragmentManager.beginTransaction().remove(this@OnboardPage.parentFragment as OnboardFragment).commitAllowingStateLoss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationStart(animation: Animator) {

                        }
                    })
        }, 300L)

    }

    /**
     * Declared as a member extension, so View.snack can be called only inside this class; it shows
     * a long Snackbar unless another length is given.
     */
    fun View.snack(message: String, length: Int = Snackbar.LENGTH_LONG) {
        Snackbar.make(this, message, length).show()
    }
}

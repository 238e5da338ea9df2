/*
 * Drives the settings screen: two sound toggles kept in a private preferences file, a data-policy
 * toggle held by MyApplication, and rows for links, sharing and support. Each link, the share row
 * and the e-mail path first put a ParentalControlFragment into parental_frame and hide the
 * activity's back button. The real action runs only from that fragment's successListener, which
 * also shows the back button again.
 */
package br.com.belvizo.bigquestions.oxford.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import br.com.belvizo.bigquestions.R
import br.com.belvizo.bigquestions.oxford.MyApplication
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper

import kotlinx.android.synthetic.main.fragment_options.*
import kotlinx.android.synthetic.main.fragment_options.view.*

class OptionsFragment : Fragment() {

    val STORE_URL =
        "https://play.google.com/store/apps/details?id=br.com.belvizo.oxford.bigquestions"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_options, null, false)
        // Both keys default to true when absent, so with nothing stored, music and effects start
        // switched on.
        val sp = activity!!.getSharedPreferences("br.com.belvizo.bigquestions.audios", Context.MODE_PRIVATE)

        v.op_music_switch.isSelected = sp.getBoolean("playMusic", true)
        v.op_music.setOnClickListener {
            AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)
            // The new value inverts the stored preference rather than the switch state, so stored
            // true becomes false. It is saved with apply, which updates memory at once and writes
            // to disk in the background, and is then mirrored on the switch.
            val value = !sp.getBoolean("playMusic", true)
            sp.edit().putBoolean("playMusic", value).apply()
            v.op_music_switch.isSelected = value

            // Background music is started or stopped right away to match the new value.
            if (value) {
                AudioHelper.getInstance(activity).playAudioBg()
            } else {
                AudioHelper.getInstance(activity).stopAudioBg()
            }
        }

        v.op_sound_switch.isSelected = sp.getBoolean("playFx", true)
        v.op_sound.setOnClickListener {
            AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)
            val value = !sp.getBoolean("playFx", true)
            sp.edit().putBoolean("playFx", value).apply()
            v.op_sound_switch.isSelected = value
        }

        v.op_data_switch.isSelected = MyApplication.getIfAgreedWithDataPolicy()
        v.op_data.setOnClickListener {
            // The switch's current state is inverted and passed to MyApplication, then the switch
            // is set from MyApplication's value so it shows what was actually stored. Unlike the
            // other rows, this one plays no click sound.
            MyApplication.setIfAgreedWithDataPolicy(!v.op_data_switch.isSelected)
            v.op_data_switch.isSelected = MyApplication.getIfAgreedWithDataPolicy()
        }

        v.op_rate.setOnClickListener {
            AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)
            externalClick(STORE_URL)
        }

        v.op_share.setOnClickListener {
            AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)

            val parental = ParentalControlFragment()
            // Runs only after the parental check succeeds: it shares share_text, formatted with
            // STORE_URL, as plain text, then shows the back button again.
            parental.successListener = Runnable {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT, getString(R.string.share_text, STORE_URL)
                )
                sendIntent.type = "text/plain"
                startActivity(sendIntent)
                activity!!.findViewById<View>(R.id.back_button).visibility = View.VISIBLE
            }

            activity!!.findViewById<View>(R.id.back_button).visibility = View.GONE

            // addToBackStack lets the back key remove the gate. commitAllowingStateLoss avoids the
            // exception thrown when committing after the activity saved its state, but then the
            // transaction is not kept if that state is restored.
            childFragmentManager
                .beginTransaction()
                .addToBackStack("parental")
                .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
                .replace(parental_frame.id, parental, "parental")
                .commitAllowingStateLoss()
        }

        v.op_help.setOnClickListener {
            AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)

            // Spain gets support by e-mail, everyone else the web form
            val country: String? = context?.resources?.configuration?.locale?.isO3Country
            // isO3Country gives the three-letter country code. The null check covers a missing
            // context, which sends the user to the web form.
            if (country != null && country == "ESP") {
                sendEmail("support@publisher.example")
            } else {
                externalClick("https://support.example/hc/en-us/requests/new")
            }
        }

        v.op_more_apps.setOnClickListener {
            AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)
            externalClick("http://www.studio.example/cross/big-questions/android/")
        }

        v.op_logo_oxford.setOnClickListener {
            AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)
            externalClick("http://global.publisher.example/?cc=gb")
        }

        v.op_logo_belvizo.setOnClickListener {
            AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)
            externalClick("http://www.studio.example")
        }

        v.terms.setOnClickListener {
            externalClick("http://www.studio.example/big-questions/en/tou/")
        }
        v.privacy.setOnClickListener {
            externalClick("http://www.studio.example/privacy/")
        }
        v.data.setOnClickListener {
            externalClick("http://www.studio.example/big-questions/en/data-policy/")
        }

        return v
    }

    override fun onResume() {
        super.onResume()

        // Rereads the data-policy flag each time the fragment resumes, so the switch matches
        // MyApplication's value after the user returns from another screen.
        view?.op_data_switch?.isSelected = MyApplication.getIfAgreedWithDataPolicy()
    }


    // Opens url in a Custom Tab with a seablue toolbar and a hideable URL bar, only after the
    // parental gate succeeds. It uses the same gate and back-button handling as the share row.
    private fun externalClick(url: String) {
        val parental = ParentalControlFragment()
        parental.successListener = Runnable {
            CustomTabsIntent.Builder().apply {
                setToolbarColor(resources.getColor(R.color.seablue))
                enableUrlBarHiding()
            }.build().launchUrl(activity, Uri.parse(url))
            activity!!.findViewById<View>(R.id.back_button).visibility = View.VISIBLE
        }

        activity!!.findViewById<View>(R.id.back_button).visibility = View.GONE

        // Here the synthetic parental_frame resolves against the fragment's own view, so this may
        // only run after onCreateView has returned it.
        childFragmentManager
            .beginTransaction()
            .addToBackStack("parental")
            .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
            .replace(parental_frame.id, parental, "parental")
            .commitAllowingStateLoss()
    }

    private fun sendEmail(email: String) {
        val parental = ParentalControlFragment()
        // Unlike the other paths, the back button is restored before the chooser starts. If no
        // activity can take the chooser intent, ActivityNotFoundException is caught and a short
        // toast is shown with the application context.
        parental.successListener = Runnable {
            activity!!.findViewById<View>(R.id.back_button).visibility = View.VISIBLE

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support request for Big Questions app")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "")
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(MyApplication.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }
        }

        activity!!.findViewById<View>(R.id.back_button).visibility = View.GONE

        childFragmentManager
            .beginTransaction()
            .addToBackStack("parental")
            .setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close)
            .replace(parental_frame.id, parental, "parental")
            .commitAllowingStateLoss()
    }
}

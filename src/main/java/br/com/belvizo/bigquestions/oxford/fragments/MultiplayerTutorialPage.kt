/*
 * Builds one page of a six-page tutorial, choosing the layout by the position stored in its
 * arguments. Instances must come from newInstance, because onCreateView reads that position
 * without a null check and uses it to index PAGES. Only the final page wires its close button,
 * which plays a click sound and asks the hosting MainActivity to close the tutorial.
 */
package br.com.belvizo.bigquestions.oxford.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import br.com.belvizo.bigquestions.R
import br.com.belvizo.bigquestions.oxford.activities.MainActivity
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper

class MultiplayerTutorialPage : Fragment() {

    val helpLink = "http://tutorial.example/"

    companion object {

        val PAGES = listOf(
            R.layout.page_tutorial_1,
            R.layout.page_tutorial_2,
            R.layout.page_tutorial_3,
            R.layout.page_tutorial_4,
            R.layout.page_tutorial_5,
            R.layout.page_tutorial_6
        )

        fun newInstance(position: Int): MultiplayerTutorialPage {
            val frag = MultiplayerTutorialPage()
            val args = Bundle().apply {
                putInt("position", position)
            }
            frag.arguments = args

            return frag
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The `!!` throws if the fragment was created without arguments, for example by the
        // default constructor instead of newInstance.
        val position = arguments!!.getInt("position")

        // PAGES[position] throws for any position outside 0 to 5. With a null root, the layout
        // params declared on the layout's root view are not applied.
        val v = inflater.inflate(PAGES[position], null, false)

        // Only the last page has the close button
        if (position == PAGES.size - 1) {

            v.findViewById<TextView>(R.id.btnCloseTutorial)
                .setOnClickListener {
                    AudioHelper.getInstance(context).playAudio(R.raw.btn_forward)
                    closeTutorial()
                }
        }

        return v
    }

    private fun closeTutorial() {
        (activity as MainActivity).closeMultiplayerTutorial()
    }

}

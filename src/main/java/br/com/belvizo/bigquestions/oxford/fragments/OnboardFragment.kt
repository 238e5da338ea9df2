/*
 * Hosts a ViewPager of onboarding pages, each built by OnboardPage.newInstance from the page index
 * and the isComingFromHome flag. Two optional arguments steer it: goToLogin starts the pager at
 * index 2, and isComingFromHome is copied into the field that the inner adapter reads whenever it
 * creates a page.
 */
package br.com.belvizo.bigquestions.oxford.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import br.com.belvizo.bigquestions.R

import com.google.firebase.auth.FirebaseAuth

import kotlinx.android.synthetic.main.fragment_onboard.view.*

class OnboardFragment : Fragment() {

    var isComingFromHome: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_onboard, null, false)

        v.onViewPager.adapter = MyAdapter()
        v.onViewPager.offscreenPageLimit = 1

        if (arguments != null) {
            if (arguments!!.getBoolean("goToLogin", false)) {
                moveViewPagerToLogin(v.onViewPager)
            }
            isComingFromHome = arguments!!.getBoolean("isComingFromHome", false)
        }
        return v
    }

    override fun onStart() {
        super.onStart()

        FirebaseAuth.getInstance().currentUser
    }

    fun moveViewPagerToLogin(viewPager: ViewPager) {
        viewPager.setCurrentItem(2)
    }

    // As an inner class, the adapter reads isComingFromHome when each page is created rather than
    // capturing it once. It uses the child fragment manager, so the pages belong to this fragment.
    inner class MyAdapter : FragmentPagerAdapter(childFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return OnboardPage.newInstance(position, isComingFromHome)
        }

        override fun getCount(): Int {
            return OnboardPage.PAGES.size
        }
    }
}

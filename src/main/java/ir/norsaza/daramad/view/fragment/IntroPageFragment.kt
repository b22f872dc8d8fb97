/*
 * Shows one intro page: a text and a background image that travel through the fragment arguments.
 * newInstance packs both into a Bundle, onCreateView inflates the layout, and onViewCreated reads
 * the Bundle back into the TextView and ImageView, so instances must be built through newInstance.
 */
package ir.norsaza.daramad.view.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import ir.apptik.daramad.R

class IntroPageFragment : Fragment() {

    companion object {
        fun newInstance(text: String, imageId: Int): Fragment {
            val fragment = IntroPageFragment()
            val bundle = Bundle()
            bundle.putString("text", text)
            bundle.putInt("imageId", imageId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val descriptionView = this.view!!.findViewById<TextView>(R.id.tv_description)
        descriptionView.text = arguments?.getString("text") ?: " "
        val imageView = this.view!!.findViewById<ImageView>(R.id.iv_main)
        // If arguments is null the !! throws here; a missing imageId key reads as 0.
        imageView.setBackgroundResource(arguments?.getInt("imageId")!!)
    }

}

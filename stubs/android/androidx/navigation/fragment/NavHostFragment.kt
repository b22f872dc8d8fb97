// Stand-in for Jetpack Navigation's NavHostFragment (androidx.navigation.fragment), which is not
// served here: only what this app uses. It hosts the fragment destinations of a navigation graph
// on the support library's fragments.
package androidx.navigation.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.navigation.NavController

import org.xmlpull.v1.XmlPullParser

/**
 * Placed in a layout with a navGraph attribute. It shows the graph's start destination, and
 * its NavController replaces the shown fragment, adding each step to the child back stack.
 */
class NavHostFragment : Fragment() {

    companion object {
        private const val KEY_GRAPH_ID = "androidx.navigation.fragment.NavHostFragment.graphId"
        private const val KEY_CONTAINER_ID = "androidx.navigation.fragment.NavHostFragment.containerId"
    }

    val navController = NavController(this)

    private var graphId = 0
    private var containerId = View.NO_ID

    private var startDestination = 0
    // Fragment destination id to fragment class name, read from the graph on first use.
    private var destinations: MutableMap<Int, String>? = null

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        for (i in 0 until attrs.attributeCount) {
            if (attrs.getAttributeName(i) == "navGraph") {
                graphId = attrs.getAttributeResourceValue(i, 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            if (graphId == 0) {
                graphId = savedInstanceState.getInt(KEY_GRAPH_ID)
            }
            // The restored child fragments look for the container under its old id.
            containerId = savedInstanceState.getInt(KEY_CONTAINER_ID, View.NO_ID)
        }
        if (containerId == View.NO_ID) {
            containerId = View.generateViewId()
        }

        // Lets the activity's back press pop this fragment's child back stack first.
        requireFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit()

        if (savedInstanceState == null) {
            readGraph()
            childFragmentManager.beginTransaction()
                .add(containerId, destination(startDestination, null))
                .commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment manager gives the returned view the id of the <fragment> tag, so the
        // destinations go into an inner container.
        val frameLayout = FrameLayout(inflater.context)
        frameLayout.addView(FrameLayout(inflater.context).apply { id = containerId })
        return frameLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_GRAPH_ID, graphId)
        outState.putInt(KEY_CONTAINER_ID, containerId)
    }

    /**
     * Replaces the shown fragment with a new instance of destination destId, taking args as its
     * arguments, and puts the step on the child back stack.
     */
    internal fun showDestination(destId: Int, args: Bundle?) {
        childFragmentManager.beginTransaction()
            .replace(containerId, destination(destId, args))
            .addToBackStack(null)
            .commit()
    }

    /** A new fragment of destination destId, taking args as its arguments. */
    private fun destination(destId: Int, args: Bundle?): Fragment {
        readGraph()
        val className = destinations!![destId]
            ?: throw IllegalArgumentException("Navigation destination $destId is not a fragment of the graph")
        return Fragment.instantiate(requireContext(), className, args)
    }

    /**
     * Reads the start destination and the fragment destinations from the graph resource, once.
     */
    private fun readGraph() {
        if (destinations != null) {
            return
        }
        if (graphId == 0) {
            throw IllegalStateException("NavHostFragment has no navGraph")
        }
        val found = HashMap<Int, String>()
        val parser = requireContext().resources.getXml(graphId)
        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "navigation" -> if (parser.depth == 1) {
                            for (i in 0 until parser.attributeCount) {
                                if (parser.getAttributeName(i) == "startDestination") {
                                    startDestination = parser.getAttributeResourceValue(i, 0)
                                }
                            }
                        }
                        "fragment" -> {
                            var id = 0
                            var name: String? = null
                            for (i in 0 until parser.attributeCount) {
                                when (parser.getAttributeName(i)) {
                                    "id" -> id = parser.getAttributeResourceValue(i, 0)
                                    "name" -> name = parser.getAttributeValue(i)
                                }
                            }
                            if (id != 0 && name != null) {
                                found[id] = name
                            }
                        }
                    }
                }
                event = parser.next()
            }
        } finally {
            parser.close()
        }
        destinations = found
    }
}

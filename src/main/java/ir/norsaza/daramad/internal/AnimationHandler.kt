package ir.norsaza.daramad.internal

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.transition.AutoTransition
import android.support.transition.TransitionManager

/**
 * Animates a ConstraintLayout into the constraints of another layout file.
 */
object AnimationHandler {

    enum class Transition {
        AUTO
    }

    /**
     * Takes the constraints from layoutRes and applies them to root, animating the change over
     * duration milliseconds. The views of layoutRes must carry the same ids as those in root.
     */
    fun animationOperations(
        context: Context,
        root: ConstraintLayout,
        layoutRes: Int,
        transition: Transition,
        duration: Long
    ) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(context, layoutRes)

        val animation = when (transition) {
            Transition.AUTO -> AutoTransition()
        }
        animation.setDuration(duration)

        TransitionManager.beginDelayedTransition(root, animation)
        constraintSet.applyTo(root)
    }
}

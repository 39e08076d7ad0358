package fr.ralvonix.looq.common

import android.transition.Transition

// A transition listener whose callbacks do nothing, so listeners override only what they need
open class TransitionAdapter : Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition?) {}
    override fun onTransitionEnd(transition: Transition?) {}
    override fun onTransitionCancel(transition: Transition?) {}
    override fun onTransitionPause(transition: Transition?) {}
    override fun onTransitionResume(transition: Transition?) {}
}

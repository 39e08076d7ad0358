/*
 * Pages through renders, one RenderFragment per render. setRenders replaces the list, and because
 * getItemPosition always answers POSITION_NONE, every page is rebuilt. instantiateItem and
 * destroyItem keep a position-to-fragment map that getCachedFragment reads.
 */
package fr.ralvonix.looq.ui.filter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.util.SparseArray
import android.view.ViewGroup
import fr.ralvonix.looq.model.realm.Render
import fr.ralvonix.looq.ui.fragment.RenderFragment

class RenderPagerAdapter(fragmentManager: FragmentManager, renders: List<Render>) : FragmentStatePagerAdapter(fragmentManager) {

    // A copy, so the page count changes only through setRenders
    private var renders: List<Render> = ArrayList(renders)
    /**
     * Holds only the fragments currently instantiated; getCachedFragment returns null for any
     * other position.
     */
    private val fragments = SparseArray<RenderFragment>()

    fun setRenders(renders: List<Render>) {
        this.renders = ArrayList(renders)
        notifyDataSetChanged()
    }

    fun getCachedFragment(position: Int): RenderFragment? = fragments.get(position)

    override fun getItem(position: Int): Fragment = RenderFragment.newInstance(renders[position])

    override fun getCount(): Int = renders.size

    // Every page is rebuilt on a refresh, since a new render shifts all of them
    override fun getItemPosition(item: Any): Int = PagerAdapter.POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as RenderFragment
        fragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The identity check keeps a removal from dropping a different fragment that a rebuild has
        // stored at the same position.
        if (fragments.get(position) == item) fragments.remove(position)
        super.destroyItem(container, position, item)
    }
}

/*
 * Wraps a RenderRepository on one default Realm instance, which is opened with the view model and
 * closed in onCleared.
 */
package fr.ralvonix.looq.ui.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import fr.ralvonix.looq.model.realm.Render
import fr.ralvonix.looq.model.repository.RenderRepository
import io.realm.Realm

class RenderViewModel : ViewModel() {

    private val realm = Realm.getDefaultInstance()
    private val repository = RenderRepository(realm)
    // The live list of renders, newest first
    private val renders = MutableLiveData<List<Render>>().apply { value = repository.findAllSortedById() }

    fun getRenders(): LiveData<List<Render>> = renders

    fun save(render: Render): Render? = repository.save(render)

    // A detached copy, which callers may change before saving it
    fun getRenderById(id: Long): Render? = repository.findById(id)?.let { realm.copyFromRealm(it) }

    fun delete(render: Render) = repository.delete(render)

    override fun onCleared() {
        super.onCleared()
        realm.close()
    }
}

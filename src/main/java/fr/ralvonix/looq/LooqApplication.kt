/*
 * Starts the app by initialising Realm with a default configuration, then clears Glide's disk
 * cache once whenever the version stored in preferences is lower than the current one.
 */
package fr.ralvonix.looq

import android.app.Application
import com.bumptech.glide.Glide
import fr.ralvonix.looq.common.PreferenceStore
import fr.ralvonix.looq.model.migration.RenderMigration
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlinx.coroutines.experimental.launch

class LooqApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Initialise Realm
        Realm.init(this)

        // Configure Realm
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder().run {
                name("default.realm")
                schemaVersion(1L)
                migration(RenderMigration())
                build()
            })

        // Clear Glide Cache if new version
        val sharedPreferences = PreferenceStore.instance.getPreferences(this)
        // A missing key reads as 0, so a first install also clears the cache and stores 123. Later
        // starts compare equal and skip it, and the version is written only after the clear runs.
        val oldVersion = sharedPreferences.getInt("sp_current_app_version", 0)
        val currentVersion = 123
        if (oldVersion < currentVersion)
            launch {
                Glide.get(applicationContext).clearDiskCache()
                PreferenceStore.instance.getPreferences(this@LooqApplication).edit().putInt("sp_current_app_version", currentVersion).apply()
            }
    }
}

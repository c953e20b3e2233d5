package eu.galvavo.app

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on demand (the background backup, document sync and mobile bridge
 * workers), since no manifest merger brings in its start-up provider.
 */
class GalvaVoApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}

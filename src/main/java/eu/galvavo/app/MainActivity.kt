package eu.galvavo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import eu.galvavo.app.ui.theme.GalvaVoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created activity holds the same intent: the share was handled on the first create.
        val sharedUpload = if (savedInstanceState == null) sharedUploadPayloadFrom(intent) else null
        setContent {
            GalvaVoTheme {
                GalvaVoApp(sharedUpload)
            }
        }
    }
}


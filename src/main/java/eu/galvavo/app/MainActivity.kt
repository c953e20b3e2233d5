package eu.galvavo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import eu.galvavo.app.ui.theme.GalvaVoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedUpload = sharedUploadPayloadFrom(intent)
        setContent {
            GalvaVoTheme {
                GalvaVoApp(sharedUpload)
            }
        }
    }
}


/*
 * Brings up every declared content provider before any activity runs, following Android's startup
 * order.
 */
package launcher

import android.content.Context
import android.content.pm.PackageManager

/**
 * The host's part at the program's start: as Android does before the app runs, creates each content
 * provider that the manifest declares (resolving its authority through the ContentResolver creates it).
 */
fun startProviders(app: Context) {
    // providers is null when none are declared; a semicolon-separated authority names several
    // providers.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach { info ->
        info.authority.split(';').forEach { app.contentResolver.acquireContentProviderClient(it)?.close() }
    }
}

/*
 * Holds one gate backed by AppLockPrefs for the view model's lifetime and clears it in onCleared.
 */
package app.garrania.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppLockModel(application: Application) : AndroidViewModel(application) {
    val gate = AppLockGate(AppLockPrefs(application))
    override fun onCleared() = gate.clear()
}

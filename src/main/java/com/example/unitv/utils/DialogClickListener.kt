package com.example.unitv.utils

import android.app.Dialog
import android.view.View
import com.example.unitv.activities.MainActivity

/** Click actions of the home's dialogs, by kind: 1 closes the dialog and reloads the session. */
class DialogClickListener(
    private val kind: Int,
    private val dialog: Dialog,
    private val activity: MainActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            1 -> {
                dialog.dismiss()
                activity.fetchData(true)
            }
        }
    }
}

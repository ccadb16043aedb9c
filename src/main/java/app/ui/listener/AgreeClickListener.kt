/*
 * Click handler that hands its stored consent flag, activity, dialog and callback to
 * PrivacyConsentDialog.onAgreeClicked when tapped.
 */
package app.ui.listener

import android.app.Activity
import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref
import consent.PrivacyConsentDialog

class AgreeClickListener(
    val state: Ref.BooleanRef,
    val act: Activity,
    val dialog: Dialog,
    val callback: () -> Unit,
    // Variant of the handler; every variant behaves the same.
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view is ignored, so only the state given at construction reaches the
        // handler.
        PrivacyConsentDialog.onAgreeClicked(state, act, dialog, callback)
    }
}

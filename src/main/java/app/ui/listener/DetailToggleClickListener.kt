/*
 * Click handler that sets a shared open flag from its variant and has PrivacyConsentDialog redraw
 * the detail area.
 */
package app.ui.listener

import android.view.View
import android.widget.ScrollView
import kotlin.jvm.internal.Ref
import consent.PrivacyConsentDialog

class DetailToggleClickListener(
    val isOpen: Ref.BooleanRef,
    val view: View,
    val container: View,
    val scroll: ScrollView,
    // Variants 0 and 1 open the detail, any other variant closes it.
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // For example, kind 2 stores false, and updateDetail then receives the closed state.
        isOpen.element = when (kind) {
            0, 1 -> true
            else -> false
        }
        PrivacyConsentDialog.updateDetail(view, isOpen, container, scroll)
    }
}

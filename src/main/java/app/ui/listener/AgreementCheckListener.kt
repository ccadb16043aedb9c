/*
 * Keeps a shared consent flag and a checkbox in step with a checked-state change, then lets
 * PrivacyConsentDialog refresh both buttons from that flag.
 */
package app.ui.listener

import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import kotlin.jvm.internal.Ref
import consent.PrivacyConsentDialog

class AgreementCheckListener(
    val state: Ref.BooleanRef,
    val box: CheckBox,
    val okBtn: Button,
    val denyBtn: Button,
    // Variant of the handler; every variant behaves the same.
    val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The flag is written before updateButtons runs, so that call sees the new value.
        state.element = isChecked
        box.isChecked = isChecked
        PrivacyConsentDialog.updateButtons(state, okBtn, denyBtn)
    }
}

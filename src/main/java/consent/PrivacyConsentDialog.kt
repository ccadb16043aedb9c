/*
 * Builds the consent dialog in code and shares its state through two BooleanRef holders, one for
 * the check box and one for whether the policy text is open. The listener classes receive those
 * holders together with the views. onAgreeClicked, updateButtons and updateDetail read the holders
 * to decide what to show or allow. The dialog cannot be cancelled, so it closes only through
 * agreeing or declining, and each path dismisses it before running its callback.
 */
package consent

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.ui.listener.AgreeClickListener
import app.ui.listener.AgreementCheckListener
import app.ui.listener.DetailToggleClickListener
import kotlin.jvm.internal.Ref

/** The first-run privacy consent dialog: agreeing needs its check box; declining closes the app. */
object PrivacyConsentDialog {

    private const val SUMMARY = "欢迎使用电路实验室。我们仅在本机保存电路与设置，联网只用于获取元件资源密钥、校验解锁状态和检查更新。请阅读并同意《隐私政策》后开始使用。"
    private const val DETAIL = "隐私政策\n\n1. 收集的信息：设备生成的匿名标识、解锁订单号。\n2. 使用目的：下发元件资源密钥、校验解锁状态。\n3. 存储：信息加密保存在本机，可在“帮助 → 账号注销”中清除。\n4. 我们不会向第三方出售您的个人信息。"

    fun show(activity: Activity, onAgree: () -> Unit, onReject: () -> Unit) {
        val dialog = Dialog(activity)
        // Back presses and outside taps cannot close it, so the user has to make a choice.
        dialog.setCancelable(false)
        // Both flags start false, so the dialog opens unchecked with the policy text hidden.
        val agreed = Ref.BooleanRef()
        val detailOpen = Ref.BooleanRef()
        // This is 16 dp converted to pixels; for example, density 2.0 gives 32 px of padding.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()

        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        val summary = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        summary.addView(TextView(activity).apply { text = SUMMARY })
        val openDetail = Button(activity).apply { text = "查看详情" }
        summary.addView(openDetail)
        val scroll = ScrollView(activity)
        // The policy text starts gone, and only the summary shows until the detail button is
        // pressed.
        val detail = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        detail.addView(TextView(activity).apply { text = DETAIL })
        val closeDetail = Button(activity).apply { text = "收起" }
        detail.addView(closeDetail)
        scroll.addView(detail)
        val box = CheckBox(activity).apply { text = "我已阅读并同意《隐私政策》" }
        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val deny = Button(activity).apply { text = "不同意" }
        val ok = Button(activity).apply { text = "同意" }
        buttons.addView(deny)
        buttons.addView(ok)
        for (v in listOf(summary, scroll, box, buttons)) root.addView(v)

        // Both buttons use the same toggle class over the same views, and the two instances differ
        // only in the final number passed.
        openDetail.setOnClickListener(DetailToggleClickListener(detailOpen, summary, detail, scroll, 0))
        closeDetail.setOnClickListener(DetailToggleClickListener(detailOpen, summary, detail, scroll, 2))
        box.setOnCheckedChangeListener(AgreementCheckListener(agreed, box, ok, deny, 0))
        ok.setOnClickListener(AgreeClickListener(agreed, activity, dialog, onAgree, 0))
        // Declining dismisses the dialog first and then runs onReject.
        deny.setOnClickListener {
            dialog.dismiss()
            onReject()
        }
        // This runs once before showing, while agreed is still false, so the agree button starts
        // disabled and dimmed.
        updateButtons(agreed, ok, deny)
        dialog.setContentView(root)
        dialog.show()
    }

    fun onAgreeClicked(state: Ref.BooleanRef, activity: Activity, dialog: Dialog, callback: () -> Unit) {
        // If the click arrives while the box is unchecked, a toast asks for the tick and the
        // dialog stays open.
        if (!state.element) {
            Toast.makeText(activity, "请先勾选同意《隐私政策》", Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog is dismissed before the callback runs, so it is already closed by the time
        // onAgree does its work.
        dialog.dismiss()
        callback()
    }

    fun updateButtons(state: Ref.BooleanRef, okBtn: Button, denyBtn: Button) {
        // Only the agree button follows the flag: enabled at full opacity when checked, and
        // disabled at half opacity otherwise.
        okBtn.isEnabled = state.element
        okBtn.alpha = if (state.element) 1f else 0.5f
    }

    fun updateDetail(view: View, isOpen: Ref.BooleanRef, container: View, scroll: ScrollView) {
        // Shows either the container or the passed view, never both. It then jumps the scroll back
        // to the top so reopened text starts at its first line.
        container.visibility = if (isOpen.element) View.VISIBLE else View.GONE
        view.visibility = if (isOpen.element) View.GONE else View.VISIBLE
        scroll.scrollTo(0, 0)
    }
}

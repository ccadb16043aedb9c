/*
 * Shows a long toast saying a component is unavailable, worded either for a required unlock or for
 * a failed resource load.
 */
package com.zalvaro.laboratory.ui

import android.widget.Toast

/**
 * 元件不可用提示（需解锁 / 资源加载失败）
 */
class ToastNotifier(private val activity: MainActivity) : (String, Boolean) -> Unit {

    override fun invoke(name: String, needsUnlock: Boolean) {
        Toast.makeText(
            activity,
            if (needsUnlock) "元件「$name」需解锁后使用（微信扫码解锁）"
            else "元件「$name」资源加载失败，请检查网络后重试",
            Toast.LENGTH_LONG
        ).show()
    }
}

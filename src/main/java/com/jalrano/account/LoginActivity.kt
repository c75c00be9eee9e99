/*
 * Runs a phone-and-SMS-code login screen built with Compose, with four snapshot-state fields
 * driving what is shown and enabled. Typing filters the inputs; sendCode sets codeSent, which
 * reveals the code field and login button. verify checks the code against the constant, then in a
 * coroutine loads or creates the stored account, activates it, re-reads it, points AccountGuard at
 * its status and closes the screen.
 */
package com.jalrano.account

import android.os.Bundle
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.jalrano.m2.db.M2Database
import kotlinx.coroutines.launch

/**
 * 手机号验证码登录页：发送验证码 → 输入验证码 → 登录成功。
 *
 * 内测模拟：不调真短信通道，验证码写死为 [MOCK_SMS_CODE]（"1234"）。
 * 成功后写入账号（若尚未存在）并激活。
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        /** 内测模拟验证码，不发真短信。 */
        const val MOCK_SMS_CODE = "1234"
    }

    /**
     * Compose snapshot state, so assigning these from input callbacks or the coroutine in verify
     * recomposes the screen.
     */
    private var phone by mutableStateOf("")
    private var code by mutableStateOf("")
    private var codeSent by mutableStateOf(false)
    /**
     * True only while verify's coroutine runs; it disables both buttons so the database steps are
     * not started twice.
     */
    private var busy by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate; passing 0 as both colors leaves the status and navigation
        // bars fully transparent.
        enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, 0))
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("登录 vaid", style = MaterialTheme.typography.headlineMedium)

                    OutlinedTextField(
                        value = phone,
                        onValueChange = { v -> phone = v.filter { it.isDigit() }.take(11) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 24.dp),
                        label = { Text("手机号") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone
                        ),
                        singleLine = true
                    )

                    OutlinedButton(
                        onClick = ::sendCode,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        enabled = isPhoneValid(phone) && !busy
                    ) {
                        Text(if (codeSent) "重新发送验证码" else "发送验证码")
                    }

                    // codeSent is never reset, so once shown the code field and login button stay
                    // visible through resends.
                    if (codeSent) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { v -> code = v.filter { it.isDigit() }.take(4) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                            label = { Text("验证码") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number
                            ),
                            singleLine = true
                        )

                        Button(
                            onClick = ::verify,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp),
                            enabled = code.length == 4 && !busy
                        ) {
                            Text("登录")
                        }
                    }
                }
            }
        }
    }

    /**
     * "13800000000" passes; "23800000000" (wrong first digit) and any shorter string fail.
     */
    private fun isPhoneValid(value: String): Boolean =
        value.length == 11 && value.startsWith("1")

    /** 内测模拟：点击"发送验证码"后弹 Toast 提示验证码，不发真短信。 */
    private fun sendCode(): Unit {
        // A resend only repeats the Toast; the code already typed is kept.
        codeSent = true
        Toast.makeText(this, "验证码已发送（内测模拟，输入 $MOCK_SMS_CODE）", Toast.LENGTH_LONG).show()
    }

    private fun verify(): Unit {
        // A wrong code returns before busy is set, so the user can retry straight away.
        if (code != MOCK_SMS_CODE) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show()
            return
        }
        busy = true
        // lifecycleScope ties the database work to this activity, so it is cancelled if the
        // activity is destroyed.
        lifecycleScope.launch {
            val db = M2Database.get(this@LoginActivity)
            val dao = db.userAccountDao()
            val existing = dao.get()
            // A row is inserted only when none exists; an existing row is kept as it is.
            if (existing == null) {
                val enc = PhoneCrypto.encrypt(phone)
                val vaidId = VaidIdGenerator.allocate(dao)
                dao.insert(UserAccount(phoneNumberEncrypted = enc, vaidId = vaidId))
            }
            // Activation runs for both new and returning accounts.
            dao.activateByLogin()
            // Re-read after activation so account holds the stored vaidId and the updated status;
            // the non-null assertion relies on a row now existing.
            val account = dao.get()!!

            // 登录成功后更新 provider，使之读到最新账号状态
            AccountGuard.setCurrentStatusProvider { account.status }

            busy = false
            // existing was read before any insert, so it picks between the new-account and
            // welcome-back messages.
            val msg = if (existing == null) "账号已创建并激活：${account.vaidId}" else "欢迎回来：${account.vaidId}"
            Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
            // busy is cleared first, then the screen closes on success.
            finish()
        }
    }
}

/*
 * Renders the account entry card and the full account page for signing in, registering with an
 * emailed code, syncing, resolving sync conflicts and signing out. Each screen remembers its own
 * AccountSync built from the local context and copies its signedIn and status into Compose state,
 * refreshing those copies after every remote call so the UI follows the object. On the page, all
 * remote calls go through one action helper that sets busy, runs the call in the composition's
 * coroutine scope and turns a thrown exception into an on-screen message. Validation is recomputed
 * on every recomposition, but a field shows its error only after it loses focus or after a submit
 * attempt.
 */
package com.zenletra.ime

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AccountSyncCard(onOpen: () -> Unit) {
    val context = LocalContext.current
    // Keyed on nothing, so one AccountSync lives as long as this card stays composed; it is a
    // separate instance from the one AccountPage creates.
    val account = remember { AccountSync(context) }
    // A snapshot of the account's state; the card only changes when this var is written, as in the
    // finally block below.
    var signedIn by remember { mutableStateOf(account.signedIn) }
    var busy by remember { mutableStateOf(false) }
    // 只有已登录时才静默同步一次。
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the card enters composition, so leaving and
        // returning triggers another sync.
        if (!account.signedIn) return@LaunchedEffect
        busy = true
        try {
            account.sync()
        } finally {
            // In finally so busy is cleared and the signed-in state is re-read even when sync
            // throws.
            signedIn = account.signedIn
            busy = false
        }
    }
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                AccountAvatar(account, signedIn)
            }
            Column(Modifier.weight(1f)) {
                Text(if (signedIn) account.displayName else "登录或注册", style = MaterialTheme.typography.titleMedium)
                Text(
                    if (signedIn) account.email else if (busy) "正在同步…" else "人设和表达风格可在设备间保持一致",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Signed out shows an enter link, signed in shows a chevron; the whole surface opens
            // via onOpen either way.
            if (!signedIn) Text("进入", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            else ImeIconView(ImeIcon.ChevronRight, tint = MaterialTheme.colorScheme.outline)
        }
    }
}

@Composable
fun AccountPage() {
    val context = LocalContext.current
    val account = remember { AccountSync(context) }
    val scope = rememberCoroutineScope()
    var signedIn by remember { mutableStateOf(account.signedIn) }
    var status by remember { mutableStateOf(account.status) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    var codeInput by remember { mutableStateOf("") }
    // Seconds left before another code can be sent; zero means the send button is enabled.
    var cooldown by remember { mutableIntStateOf(0) }
    // Address the last code went to, shown in the hint; cleared whenever the email is edited.
    var sentEmail by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var register by remember { mutableStateOf(false) }
    // Set by the first submit tap to reveal every field error at once; reset when switching
    // between login and register.
    var submitted by remember { mutableStateOf(false) }
    // The touched flags turn true only when a field goes from focused to unfocused, so errors stay
    // hidden while the user first types.
    var emailTouched by remember { mutableStateOf(false) }
    var passwordTouched by remember { mutableStateOf(false) }
    var nameTouched by remember { mutableStateOf(false) }
    var codeTouched by remember { mutableStateOf(false) }
    var emailFocused by remember { mutableStateOf(false) }
    var passwordFocused by remember { mutableStateOf(false) }
    var nameFocused by remember { mutableStateOf(false) }
    var codeFocused by remember { mutableStateOf(false) }
    var remoteMessage by remember { mutableStateOf("") }
    var confirmSignOut by remember { mutableStateOf(false) }
    // Bumped on every submit so the focus effect re-runs even when submitted is already true.
    var submitCount by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    val focusSummary = remember { FocusRequester() }
    // Any edit clears the last server error so it does not linger beside fixed input.
    fun edited() { remoteMessage = "" }
    // Recomputed from the current values on each recomposition, so click handlers see the errors
    // for what is on screen.
    val errors = validateAccountForm(register, email, password, name, codeInput)
    // Each decrement changes the key and restarts the effect, giving one tick per second: 60
    // reaches 0 after about 60 seconds. Leaving composition cancels it and drops the remembered
    // count.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1_000)
            cooldown -= 1
        }
    }
    LaunchedEffect(submitCount) {
        // The recomposition that carries the new count also has submitted true, so the summary
        // holding focusSummary is composed before focus is requested.
        if (submitCount > 0 && !errors.isEmpty()) focusSummary.requestFocus()
    }
    fun action(block: suspend () -> Unit) {
        // Set before launching so buttons disable in the same frame as the tap.
        busy = true
        scope.launch {
            try {
                block()
                status = account.status
                remoteMessage = ""
            } catch (e: Exception) {
                // Cancellation is rethrown so a scope cancelled by leaving the page is not shown
                // as a failure.
                if (e is kotlinx.coroutines.CancellationException) throw e
                remoteMessage = e.message ?: "操作失败，请稍后重试"
                // Copied into status as well, so the signed-in view also shows the failure text.
                status = remoteMessage
            } finally {
                // Re-read in finally, which is how login, register and signOut switch the page
                // between its two layouts.
                signedIn = account.signedIn
                busy = false
            }
        }
    }
    fun sendCode() {
        // 只校验邮箱，其余字段用占位值
        if (validateAccountForm(false, email, "placeholder", "", "").email != null) {
            // Marks the field touched so its error shows immediately, without waiting for a blur.
            emailTouched = true
            return
        }
        action {
            account.sendCode(email)
            // Recorded only after sendCode returns normally; a failure leaves the cooldown at zero
            // so the user can retry.
            sentEmail = email
            cooldown = 60
        }
    }
    Box(Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (!signedIn) {
                LoginArtwork()
                Text("登录后，你的说话方式会跟着你", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Text("人设、收藏和表达风格会在设备间同步。不登录也可以正常打字。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Benefit(ImeIcon.Face, "人设和收藏会一起同步")
                Benefit(ImeIcon.Spark, "表达风格在每台设备上保持一致")
                Benefit(ImeIcon.Keyboard, "密码只用于登录，不会写进人设")
                // Shown for client errors after a submit, or for any server message; it is
                // focusable so the submit effect can move focus here, and the assertive live
                // region makes screen readers announce it.
                if ((submitted && !errors.isEmpty()) || remoteMessage.isNotBlank()) Column(Modifier.fillMaxWidth().focusRequester(focusSummary).focusable().semantics { liveRegion = LiveRegionMode.Assertive }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("请先修正这些问题", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                    (if (remoteMessage.isNotBlank()) errors.messages + remoteMessage else errors.messages).forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
                // Editing the email also clears the entered code and sentEmail, since a code was
                // requested for the previous address.
                AccountField(email, { email = it; codeInput = ""; sentEmail = ""; edited() }, "邮箱", if (submitted || emailTouched) errors.email else null, keyboardType = KeyboardType.Email, onFocusChange = { focused -> if (emailFocused && !focused) emailTouched = true; emailFocused = focused })
                if (register) AccountField(name, { name = it; edited() }, "昵称", if (submitted || nameTouched) errors.name else null, onFocusChange = { focused -> if (nameFocused && !focused) nameTouched = true; nameFocused = focused })
                // Built inline rather than with AccountField because it needs the visibility
                // toggle and is disabled while busy.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; edited() },
                    modifier = Modifier.fillMaxWidth().onFocusChanged { focused ->
                        if (passwordFocused && !focused.isFocused) passwordTouched = true
                        // Updated after the check above, which compares the previous focus with
                        // the new one to detect the blur.
                        passwordFocused = focused.isFocused
                    },
                    enabled = !busy,
                    label = { Text("密码") },
                    supportingText = { if (submitted || passwordTouched) errors.password?.let { Text(it) } },
                    isError = (submitted || passwordTouched) && errors.password != null,
                    visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    trailingIcon = {
                        TextButton(onClick = { visible = !visible }, modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = if (visible) "隐藏密码" else "显示密码" }) {
                            Text(if (visible) "隐藏密码" else "显示密码")
                        }
                    },
                )
                if (register) {
                    // Keeps digits only and at most six: pasting "12-34 56 7" becomes "123456".
                    AccountField(codeInput, { codeInput = it.filter { c -> c in '0'..'9' }.take(6); edited() }, "邮箱验证码", if (submitted || codeTouched) errors.code else null, keyboardType = KeyboardType.Number, onFocusChange = { focused -> if (codeFocused && !focused) codeTouched = true; codeFocused = focused })
                    // Disabled while a request runs or the cooldown is counting down.
                    OutlinedButton(onClick = { sendCode() }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy && cooldown == 0) {
                        Text(if (cooldown > 0) "${cooldown}s" else "发送验证码")
                    }
                    // The hint stays visible only while the cooldown is above zero.
                    if (cooldown > 0) Text("验证码已发送至 $sentEmail，10 分钟内有效。", style = MaterialTheme.typography.bodySmall)
                }
                // Submitted and submitCount are set even when validation fails, which reveals
                // field errors and moves focus to the summary; the remote call starts only when
                // errors is empty.
                Button(onClick = { submitted = true; submitCount += 1; if (errors.isEmpty()) action { if (register) account.register(email, password, name, codeInput) else account.login(email, password) } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) { Text(if (register) "注册" else "登录") }
                // Switching modes hides errors again but keeps the touched flags, so blurred
                // fields still show their errors.
                TextButton({ register = !register; submitted = false; remoteMessage = "" }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) { Text(if (register) "已有账户？登录" else "没有账户？注册") }
                Text("登录凭据保存在本机。同步内容只有人设、收藏和表达风格。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            } else {
                Text(account.displayName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Text(account.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Polite live region so status changes after a sync are read out without
                // interrupting.
                Text(if (busy) "正在同步…" else status, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                if (remoteMessage.isNotBlank()) Text(remoteMessage, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive })
                Button({ action { account.sync() } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) { Text("立即同步") }
                // The conflict choices appear only when the status text contains the conflict
                // phrase; each choice passes "local" or "server" to resolve.
                if (status.contains("同步冲突")) {
                    Text("两边都有修改。选择后会替换另一版本，请确认要保留的内容。", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton({ action { account.resolve("local") } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) { Text("保留本地") }
                    OutlinedButton({ action { account.resolve("server") } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) { Text("使用服务器") }
                }
                Text("应用打开时大约每 15 分钟自动同步一次。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                TextButton({ confirmSignOut = true }, modifier = Modifier.heightIn(min = 48.dp), enabled = !busy) { Text("退出登录") }
            }
        }
    }
    // Confirming closes the dialog first and then starts signOut; the page switches back to the
    // sign-in form when action re-reads signedIn.
    if (confirmSignOut) AlertDialog({ confirmSignOut = false }, confirmButton = { TextButton({ confirmSignOut = false; action { account.signOut() } }) { Text("退出") } }, dismissButton = { TextButton({ confirmSignOut = false }) { Text("取消") } }, title = { Text("退出登录？") }, text = { Text("退出后将停止同步。") })
}

@Composable
private fun Benefit(icon: ImeIcon, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        ImeIconView(icon, Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun LoginArtwork() = Canvas(Modifier.fillMaxWidth().height(168.dp).clip(RoundedCornerShape(20.dp)).clearAndSetSemantics {}) { drawArtwork("field"); drawMount("frame") }

@Composable
private fun AccountField(value: String, onValueChange: (String) -> Unit, label: String, error: String?, keyboardType: KeyboardType = KeyboardType.Text, onFocusChange: (Boolean) -> Unit) = OutlinedTextField(
    value,
    onValueChange,
    modifier = Modifier.fillMaxWidth().onFocusChanged { onFocusChange(it.isFocused) }.semantics { if (error != null) contentDescription = "$label，$error" },
    label = { Text(label) },
    supportingText = { if (error != null) Text(error) },
    isError = error != null,
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    singleLine = true,
)

// 已登录时显示昵称的第一个字，未登录时显示人像图标。
@Composable
private fun AccountAvatar(account: AccountSync, signedIn: Boolean) {
    val name = account.displayName.trim()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A signed-in account with a blank name falls back to the icon.
        if (signedIn && name.isNotEmpty()) {
            // Takes the first code point rather than the first char so a character outside the BMP
            // is not split; "  alice" trims to "alice" and shows "A".
            Text(String(Character.toChars(name.codePointAt(0))).uppercase(), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onPrimaryContainer)
        } else {
            ImeIconView(ImeIcon.Face, Modifier.size(24.dp), MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

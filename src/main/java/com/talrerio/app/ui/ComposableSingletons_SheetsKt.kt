/*
 * Holds a composable lambda that draws the body of a login sheet: a text explaining the single
 * local session, then three buttons. Each button first calls close(), then launches a login
 * coroutine on its own scope. Each coroutine passes the resulting pubkey to onLoginSuccess with an
 * AuthSource tag.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Suppress("ktlint", "detekt", "ktfmt")
object `ComposableSingletons$SheetsKt` {
	internal var lambda_4: @Composable () -> Unit = {
		Text(
			"XM Arcade keeps one local session. Signing in with a different key replaces the current one on this device: the app disconnects wallets and forgets cached group keys, and logs you out of the previous identity first.",
			color = LocalXM.current.text2,
			fontSize = 14.sp,
		)
		Spacer(Modifier.height(12.dp))
		XMButton(
			"Login with Amber",
			onClick = {
				close()
				loginExternalScope.launch {
					// close() runs before launch, so the login coroutine runs after dismissal on
					// loginExternalScope, a scope held outside this lambda.
					loginDeeplinkExternal { pubkey ->
						onLoginSuccess(pubkey, AuthSource.AMBER)
					}
				}
			},
			modifier = Modifier.fillMaxWidth(),
			kind = BtnKind.Line,
		)
		Spacer(Modifier.height(8.dp))
		XMButton(
			"Login with nsec",
			onClick = {
				close()
				loginSecretScope.launch {
					loginSecret { pubkey ->
						onLoginSuccess(pubkey, AuthSource.NSEC)
					}
				}
			},
			modifier = Modifier.fillMaxWidth(),
			kind = BtnKind.Line,
		)
		Spacer(Modifier.height(8.dp))
		XMButton(
			"Generate new",
			onClick = {
				close()
				loginNewScope.launch {
					// A newly generated key is reported with AuthSource.NSEC, the same tag as the
					// nsec login, not a source of its own.
					loginNew { pubkey ->
						onLoginSuccess(pubkey, AuthSource.NSEC)
					}
				}
			},
			modifier = Modifier.fillMaxWidth(),
		)
	}
}

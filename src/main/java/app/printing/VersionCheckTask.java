/*
 * Enforces a minimum app build: mode 0 asks the gateway for the lowest allowed build code and
 * compares it with the installed one, and any other mode shows a blocking update dialog. Mode 0
 * does blocking network I/O and, only when the installed build is lower, posts a new task in mode
 * 1 to the UI thread, where the dialog is shown. Every other outcome in mode 0, whether a non-200
 * status, an unparsable body, a zero or negative minimum, or an exception, lets the app continue.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.taltatra.voice_order_app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class VersionCheckTask implements Runnable {

	public final int mode;
	public final MainActivity activity;

	public VersionCheckTask(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0: {
			HttpURLConnection conn = null;
			try {
				int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				Log.i("TaltaTra", "[版本保底] 当前版本: build " + versionCode);
				// The gateway base comes from the voice_order.gateway system property, falling
				// back to a built-in default; the fallback update page below uses the same base.
				URL url = new URL(System.getProperty("voice_order.gateway", "http://203.0.113.10:8080") + "/api/app/min-version");
				URLConnection connection = url.openConnection();
				conn = (HttpURLConnection) connection;
				// These 5000 ms limits bound connecting and reading, so an unreachable gateway
				// ends in the catch below, which lets the app through.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setRequestMethod("GET");

				int statusCode = conn.getResponseCode();
				// Any status other than 200 counts as no minimum.
				if (statusCode != 200) {
					Log.w("TaltaTra", "[版本保底] 网关返回 " + statusCode + "，放行");
					conn.disconnect();
					return;
				}

				String body;
				InputStream in = conn.getInputStream();
				Charset charset = Charsets.UTF_8;
				Reader reader = new InputStreamReader(in, charset);
				Reader bufferedReader = new BufferedReader(reader, 8192);
				StringWriter writer = new StringWriter();
				char[] buffer = new char[8192];
				// Reads the whole body as UTF-8 text in 8192-char chunks until read() returns -1.
				int bytesRead = bufferedReader.read(buffer);
				while (true) {
					if (!(bytesRead >= 0))
						break;
					writer.write(buffer, 0, bytesRead);
					bytesRead = bufferedReader.read(buffer);
				}

				body = writer.toString();
				String trimmed = StringsKt.trim(body).toString();

				conn.disconnect();

				// parse the body as a decimal int; anything unparsable counts as no minimum
				Integer parsed = null;
				int length = trimmed.length();
				parse: if (length != 0) {
					char first = trimmed.charAt(0);
					// limit is the most negative value allowed: -2147483647 for an unsigned or
					// plus-signed number, Integer.MIN_VALUE after a minus sign, so "-2147483648"
					// parses but "2147483648" does not.
					int limit = -Integer.MAX_VALUE;
					int index = 0;
					boolean negative = false;
					// Both '+' and '-' sort below '0'; a lone sign, or any other leading character
					// below '0', yields null.
					if (first < '0') {
						if (length == 1) {
							break parse;
						}
						if (first == '-') {
							negative = true;
							limit = Integer.MIN_VALUE;
						} else if (first != '+') {
							break parse;
						}
						index = 1;
					}
					// -Integer.MAX_VALUE / 36: a coarse overflow bound, narrowed to limit / 10 once reached
					final int coarseBound = -59652323;
					int bound = coarseBound;
					int result = 0;
					for (; index < length; index++) {
						// Any non-digit, as in "12a" or "1 2", gives null, so the check passes.
						int digit = Character.digit(trimmed.charAt(index), 10);
						if (digit < 0) {
							break parse;
						}
						if (result < bound) {
							if (bound != coarseBound) {
								break parse;
							}
							bound = limit / 10;
							if (result < bound) {
								break parse;
							}
						}
						result *= 10;
						// Checks that subtracting digit stays at or above limit: for "2147483648",
						// result is -2147483640 after scaling while limit plus 8 is -2147483639,
						// so parsing stops with null.
						if (result < limit + digit) {
							break parse;
						}
						result -= digit;
					}
					// digits are accumulated as a negative number
					parsed = negative ? result : -result;
				}

				int minVersion = 0;
				if (parsed != null)
					minVersion = parsed;
				Log.i("TaltaTra", "[版本保底] 网关最低版本: build " + minVersion);
				// A missing, unparsable or non-positive minimum means no minimum is enforced.
				if (minVersion <= 0) {
					Log.i("TaltaTra", "[版本保底] ✅ 版本检查通过");
					return;
				}
				if (versionCode < minVersion) {
					Log.w("TaltaTra", "[版本保底] ⚠️ 当前版本过低 (" + versionCode + " < " + minVersion + ")，需要强制更新");
				} else {
					Log.i("TaltaTra", "[版本保底] ✅ 版本检查通过");
					return;
				}
			} catch (Exception e) {
				Log.w("TaltaTra", "[版本保底] 版本检查失败（网络不通？）: " + e.getMessage() + "，放行");
				if (conn != null) {
					conn.disconnect();
				}
				return;
			}
			// Reached only when versionCode is below minVersion, since every other path returned;
			// the dialog needs the UI thread, hence the new task in mode 1.
			activity.runOnUiThread(new VersionCheckTask(activity, 1));
			return;
		}
		default: {
			try {
				// setCancelable(false) stops the back key and outside touches from dismissing the
				// dialog; its single button hands off to UpdateDialogClickListener.
				new AlertDialog.Builder(activity).setTitle("版本过低，必须更新")
						.setMessage("当前版本存在严重问题，需要立即更新到最新版本才能继续使用。\n\n点击「立即更新」将跳转到下载页面。")
						.setPositiveButton("立即更新", new UpdateDialogClickListener(activity)).setCancelable(false).show();
				Log.i("TaltaTra", "[版本保底] 强制更新对话框已弹出");
			} catch (Exception e) {
				Log.e("TaltaTra", "[版本保底] 弹出对话框失败: " + e.getMessage());
				try {
					// When the dialog can't be shown, opens the gateway's /update page through an
					// ACTION_VIEW intent and closes the activity; any error here is dropped.
					activity.startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("voice_order.gateway", "http://203.0.113.10:8080") + "/update")));
					activity.finish();
				} catch (Exception e2) {
				}
			}
			return;
		}
		}
	}
}

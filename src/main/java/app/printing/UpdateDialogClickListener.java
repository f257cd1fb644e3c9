/*
 * Click handler for an update dialog: it opens the /update page under a gateway URL read from a
 * system property, with a built-in fallback, and then finishes the activity.
 */
package app.printing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.taltatra.voice_order_app.MainActivity;

/**
 * 强制更新对话框按钮的点击监听器。
 * <p>
 * 点击后跳转下载页并关闭应用。
 */
public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public UpdateDialogClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("voice_order.gateway", "http://203.0.113.10:8080") + "/update"));
    this.activity.startActivity(i);
    this.activity.finish();
  }
}

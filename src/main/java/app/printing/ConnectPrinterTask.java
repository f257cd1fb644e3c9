/*
 * Connects to a Bluetooth printer and reports the outcome to a Flutter method call on the
 * activity's UI thread. run() registers the listener, starts the connection, then blocks on the
 * latch. The latch, the connected flag and the lastError buffer come from the caller and are
 * handed on unchanged to ConnectResultRunnable, which builds the reply. An exception at any step
 * is reported through ErrorReportTask with code 2 instead, and the listener is removed on both
 * paths.
 */
package app.printing;

import android.util.Log;

import com.prideza.sdk2.ConnectionListener;
import com.prideza.sdk2.Printer;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.taltatra.voice_order_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectPrinterTask implements Runnable {

	public final ConnectionListener listener;
	public final BluetoothPrinterDevice device;
	public final CountDownLatch latch;
	public final MainActivity activity;
	public final AtomicBoolean connected;
	public final MethodChannel.Result callback;
	public final StringBuilder lastError;

	public ConnectPrinterTask(ConnectionListener listener, BluetoothPrinterDevice device, CountDownLatch latch,
			MainActivity activity, AtomicBoolean connected, MethodChannel.Result callback, StringBuilder lastError) {
		this.listener = listener;
		this.device = device;
		this.latch = latch;
		this.activity = activity;
		this.connected = connected;
		this.callback = callback;
		this.lastError = lastError;
	}

	@Override
	public final void run() {
		try {
			Printer.addConnectionListener(listener);
			Printer.connect(device);
			// wait up to 12 seconds for the listener to report the connection
			boolean connectedInTime = latch.await(12L, TimeUnit.SECONDS);
			// connectedInTime is false when the wait timed out; the reply is built on the UI
			// thread by ConnectResultRunnable from this flag and the shared state.
			activity.runOnUiThread(new ConnectResultRunnable(connectedInTime, connected, activity, device, callback, lastError));
		} catch (Exception ex) {
			Log.e("TaltaTra", "[蓝牙打印] 连接异常: " + ex.getMessage());
			activity.runOnUiThread(new ErrorReportTask(callback, ex, 2));
			return;
		} finally {
			// Runs after the normal path and after the catch's return alike, so the listener
			// doesn't stay registered once this task ends.
			Printer.removeConnectionListener(listener);
		}
	}

}

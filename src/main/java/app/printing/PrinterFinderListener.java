package app.printing;

import com.prideza.sdk2.PrinterFinder;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.taltatra.voice_order_app.MainActivity;

/**
 * Adds every Bluetooth printer the search finds to the activity's candidates, by address.
 */
public final class PrinterFinderListener extends PrinterFinder.SimpleSearchPrinterResultListener {
   public final MainActivity activity;

   public PrinterFinderListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onSearchBluetoothPrinter(BluetoothPrinterDevice device) {
      this.activity.candidateDevices.put(device.getBluetoothDevice().getAddress(), device);
   }
}

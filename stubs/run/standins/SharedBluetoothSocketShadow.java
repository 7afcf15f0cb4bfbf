/*
 * Stand-in (test host): Robolectric's BluetoothSocket shadow hands one shared socket to the app
 * and to the TIS box stand-in. Its stock close() neither wakes a reader nor lets a later
 * connect() work; this one closes both pipes and drops the shared socket, so the next
 * createRfcommSocketToServiceRecord() makes a new one.
 */
package standins;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class SharedBluetoothSocketShadow extends ShadowBluetoothSocket {
	private boolean mClosed;

	@Implementation
	@Override
	protected synchronized void close() throws IOException {
		// a second close() must not drop the next session's socket
		if (mClosed) return;
		mClosed = true;
		ShadowBluetoothDevice.reset();
		super.close();
		getOutputStream().close();
		getInputStreamFeeder().close();
	}
}

/*
 * Runs as an Android service that talks to an OBD adapter over a Bluetooth RFCOMM socket and
 * publishes what it reads as local broadcasts, while also caching the latest values on the
 * RenvodorApplication instance. Intents built by the static helpers reach onStartCommand, which
 * hands each action to one of four workers: a manual connection (OBDRunnable), a simulated
 * connection (DemoRunnable), a periodic background connection that only downloads stored trips
 * (AutoConnectRunnable), and an uploader that sends saved trips by XML-RPC (TripUploadRunnable).
 * Trips pulled from the adapter are stored through TripRecordDbAdapter, and the uploader is woken
 * whenever at least one trip was saved. A manual connection pauses the auto-connect thread on
 * entry and restarts it on exit. The volatile isDestroyed flag, set in onDestroy, ends the
 * auto-connect and upload loops.
 */
package com.renvodor.obd;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.renvodor.RenvodorApplication;
import com.renvodor.common.OBDExtra;
import com.renvodor.dbEngine.TripRecordDbAdapter;
import com.renvodor.entity.AppUser;
import com.renvodor.entity.TripRecord;
import com.renvodor.rpc.SimpleRPC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * 用来在后台读取车机信息并分析
 */
public class OBDService extends Service {

	/**
	 * Uploads trip records saved in the local database for the logged-in user to the CRM address,
	 * on a single thread that it starts on demand and puts to sleep when there is nothing to send.
	 */
	class TripUploadRunnable implements Runnable {

		/**
		 * Upper bound on the number of records read and sent in one XML-RPC call.
		 */
		private final int MAX_COUNT = 300;
		private Thread mThread;
		private XMLRPCClient mClient;

		public TripUploadRunnable() {
		}

		/**
		 * Starts a new thread when none exists or the previous one has ended; otherwise wakes a
		 * thread blocked in wait(). A notify sent while the thread is uploading is not remembered,
		 * but that thread re-queries the database anyway.
		 */
		public synchronized void start() {
			if (null == mThread || !mThread.isAlive()) {
				mThread = new Thread(this);
				mThread.start();
			} else {
				this.notify();
			}
		}

		/**
		 * Joins the records' toString() forms with "++". For example, records "A" and "B" give
		 * "A++B++", and the trailing two characters are then cut to leave "A++B"; an empty list
		 * leaves "".
		 */
		private String genTripString(List<TripRecord> list) {
			String res = "";

			for (TripRecord trip : list) {
				res += trip.toString();
				res += "++";
			}

			if (res.length() > 2) {
				res = res.substring(0, res.length() - 2);
			}
			Log.d(TAG, "Trip:" + res);
			return res;
		}

		/**
		 * Loops until the service is destroyed, alternating between draining pending trips in
		 * batches and waiting for start() to notify it.
		 */
		public void run() {
			Log.d(TAG, "TripUploadRunnable start running!!");
			boolean failed = false;
			while (!isDestroyed) {
				try {
					// Upload pending trips while logged in, otherwise wait to be woken up; after a
					// failed call wait to be woken up before trying again
					if (AppUser.isLogin && !failed) {
						// Only records for the current user are read, up to MAX_COUNT at a time.
						List<TripRecord> list = TripRecordDbAdapter.getTripRecord(
								AppUser.mUsername, MAX_COUNT);
						Log.d(TAG, "TripRecord size:" + list.size());

						if (list.size() > 0 && null != AppUser.mCRMAddress) {
							// A new client is built for each batch, so a changed CRM address is
							// picked up on the next upload.
							mClient = new XMLRPCClient(AppUser.mCRMAddress);
							mClient.call(
									SimpleRPC.mRPCMethodArray.get(SimpleRPC.METHOD_OBD_COMMIT_TRIP).mName,
									genTripString(list));
							// Records are marked uploaded only after the call returns without an
							// exception, so a failed batch stays pending and is sent again later.
							for (TripRecord trip : list) {
								TripRecordDbAdapter.updateTripUploaded(trip.tripID);
							}
							// Goes straight back to the query, so a backlog larger than MAX_COUNT
							// is sent batch after batch until the list comes back empty.
							continue;
						}
					}

					synchronized (this) {
						failed = false;
						this.wait();
					}
				} catch (XMLRPCFault e) {
					e.printStackTrace();
					failed = true;
				} catch (XMLRPCException e) {
					e.printStackTrace();
					failed = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 后台执行的真正函数，用来完成链接OBD设备工作
	 */
	class OBDRunnable implements Runnable {
		/**
		 * The receive buffer holds one extra byte beyond this length, and each read is limited to
		 * the space left below this length.
		 */
		protected final static int READ_BUFF_LENGTH = 255;
		protected final static int READ_RETRY_SLEEP = 50;
		protected final static String BLUETOOTH_UUID = "00001101-0000-1000-8000-00805F9B34FB";
		public volatile boolean isTerminated = false;
		protected BluetoothAdapter mBluetoothAdapter;
		protected String mBluetoothDeviceAddress;
		protected Thread mOBDThread;
		/**
		 * Seconds to add to an adapter timestamp to get local epoch seconds; set by getOffsetRT
		 * and used by getTrips.
		 */
		protected long mOffsetRT;
		/**
		 * Last state and reason sent, kept so a repeated connect to the same device can send them
		 * again.
		 */
		private int mConnectState = CONNECT_STATE_DISCONNECTED;
		private int mConnectStateReason = DISCONNECT_INTERRUPTED;

		protected BluetoothDevice mBluetoothDevice = null;
		protected volatile BluetoothSocket mBluetoothSocket = null;
		protected InputStream mInStream = null;
		protected OutputStream mOutStream = null;
		protected UUID mUUID = UUID.fromString(BLUETOOTH_UUID);

		public OBDRunnable(BluetoothAdapter ba) {
			mBluetoothAdapter = ba;
			mOBDThread = new Thread(this);
		}

		/**
		 * Records the state and reason, then broadcasts them, so the application's cached state
		 * follows every change.
		 */
		private void setConnectState(int state, int reason) {
			mConnectState = state;
			mConnectStateReason = reason;
			broadcastStatusChange(state, reason);
		}

		/**
		 * The reason only has meaning for the disconnected state, so a fixed default is passed for
		 * the other states.
		 */
		private void setConnectState(int state) {
			setConnectState(state, OBDService.DISCONNECT_INTERRUPTED);
		}

		/**
		 * Reports whether the connection thread is alive; AutoConnectRunnable checks it so it
		 * never runs while a manual connection is active.
		 */
		public boolean isRunning() {
			return mOBDThread.isAlive();
		}

		/**
		 * Returns true when no connection thread was alive or after it has ended; returns false
		 * only when the calling thread is interrupted during join(). With exit set, the adapter is
		 * turned off in the finally block, so this happens even on that failure.
		 */
		public synchronized boolean disconnect(boolean exit) {
			try {
				if (mOBDThread.isAlive()) {
					// The flag ends the read loop in getCommandValue. The interrupt wakes any
					// sleep, and closing the socket ends a read blocked on a device that does not
					// answer. join() waits until reset() has run on that thread.
					isTerminated = true;
					mOBDThread.interrupt();
					BluetoothSocket socket = mBluetoothSocket;
					if (null != socket) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					mOBDThread.join();
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return false;
			} finally {
				// mBluetoothAdapter may be null when the device has no Bluetooth, hence the check.
				if (exit && null != mBluetoothAdapter) {
					mBluetoothAdapter.disable();
				}
			}

			return true;
		}

		/**
		 * 用来连接指定地址的OBD设备，如果已经连接了旧的设备地址，则先断开旧的设备连接。
		 * @param address 需要连接的设备的地址
		 */
		public synchronized void connect(String address) {
			Log.d(TAG, "Connect to device:" + address);

			// The guards run in order (no adapter, adapter off, no address), and each one reports
			// its own disconnect reason without touching a running connection.
			if (null == mBluetoothAdapter) {
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_NO_ADAPTER);
				return;
			}

			if (!mBluetoothAdapter.isEnabled()) {
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_ADAPTER_DISABLE);
				return;
			}

			if (null == address) {
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_NOT_FOUND);
				return;
			}

			// If current thread is alive and device is the same one, do nothing
			if (mOBDThread.isAlive() && address.equals(mBluetoothDeviceAddress)) {
				// Sends the stored state again so the caller still gets a status broadcast for a
				// device already being handled.
				broadcastStatusChange(mConnectState, mConnectStateReason);
				Log.d(TAG, address + " already connected");
				return;
			}

			// The old connection must be fully stopped and reset() must have run before a new
			// thread starts, because both threads would share the same socket and stream fields.
			if (disconnect(false)) {
				// Set after disconnect(), because reset() on the old thread clears the address;
				// run() on the new thread reads it.
				mBluetoothDeviceAddress = address;

				// A Thread can be started only once, so each connection gets a new Thread running
				// the service's single OBDRunnable.
				mOBDThread = new Thread(OBDService.this.mOBDRunnable);
				try {
					mOBDThread.start();
				} catch (IllegalThreadStateException e) {
					e.printStackTrace();
					mBluetoothDeviceAddress = null;
					setConnectState(CONNECT_STATE_DISCONNECTED,
							DISCONNECT_THREAD_ERROR);
					return;
				}
			} else {
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_CANNOT_RECONNECT);
			}
		}

		/**
		 * 负责执行连接过程中的各种工作，包括建立蓝牙连接、读取设备信息，
		 * 以及对OBD设备进行轮询监听。
		 */
		public void run() {
			// Cancel possible running AutoConnect thread first
			OBDService.this.mAutoConnectRunnable.pause();

			try {
				Log.d(TAG, "Thread start!");
				// Every step from socket creation to the end of doConnect runs on this thread; any
				// exception ends the connection with a reason that matches its type.
				mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
				
				// The socket comes from the device's createRfcommSocket method, looked up and
				// called by reflection.
				Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket",	
						new Class[] {int.class});
				mBluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, Integer.valueOf(1));

				// Always cancel discovery because it will slow down a
				// connection
				mBluetoothAdapter.cancelDiscovery();

				// Blocks until the socket connects or fails; a failure throws IOException, which
				// is reported as DISCONNECT_CONNECT_FAILED.
				mBluetoothSocket.connect();

				mInStream = mBluetoothSocket.getInputStream();
				mOutStream = mBluetoothSocket.getOutputStream();

				doConnect();

				// doConnect will not return except interrupted
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_CONNECT_FAILED);
			} catch (IOException exx) {
				exx.printStackTrace();
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_CONNECT_FAILED);
			} catch (IllegalArgumentException exx) {
				exx.printStackTrace();
				// getRemoteDevice throws IllegalArgumentException for a malformed address, which
				// is reported as the device not being found.
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_NOT_FOUND);
			} catch (InterruptedException exx) {
				exx.printStackTrace();
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_INTERRUPTED);
			} catch (ProtocolException exx) {
				exx.printStackTrace();
				Log.i(TAG, "ProtocolException:" + exx.getMessage());
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_PROTOCOL_EXCEPTION);
			} catch (NoSuchMethodException e) {
				// All three reflection failures are reported with the generic
				// DISCONNECT_INTERRUPTED reason.
				e.printStackTrace();
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_INTERRUPTED);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_INTERRUPTED);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				setConnectState(CONNECT_STATE_DISCONNECTED,
						DISCONNECT_INTERRUPTED);
			} finally {
				// reset() runs on every exit path, which is what disconnect() relies on when it
				// joins this thread.
				reset();

				// Restart AutoConnect thread after current thread exit.
				OBDService.this.mAutoConnectRunnable.start();
				Log.d(TAG, "Thread exit!");
			}
		}

		/**
		 * Runs the handshake in a fixed order and then polls once per second until isTerminated is
		 * set. Any failure at any step throws out to run(), which ends the connection.
		 */
		private void doConnect() throws ProtocolException, IOException,
				InterruptedException {
			setConnectState(CONNECT_STATE_CONNECTING);
			getVersion();

			// The clock offset is read before the trips, because getTrips adds mOffsetRT to each
			// record's adapter timestamp.
			getOffsetRT(false);
			getTrips(false);
			// The RPM value is discarded; the read only has to succeed before the state changes to
			// connected.
			getRPM();

			setConnectState(CONNECT_STATE_CONNECTED);
			getProtocol();
			// Each DTC query returns null when the adapter reports no data, and broadcastOBDDTC
			// counts null as zero codes.
			String[] dtc = getDTC();
			String[] pendingDTC = getPendingDTC();
			broadcastOBDDTC(dtc, pendingDTC);
			broadcastCheckProcess(OBDService.CHECK_COMPLETED);
			while (!isTerminated) {
				// Keeps each poll about one second long: a poll that takes 300 ms is followed by a
				// 700 ms sleep, while one that takes 1200 ms is followed by no sleep.
				long start = System.currentTimeMillis();
				getTripState();
				getExtra();
				long delay = System.currentTimeMillis() - start;
				if (delay < 1000) {
					Thread.sleep(1000 - delay);
				}
			}
		}

		/**
		 * Releases the socket and streams and clears the per-connection fields so the same object
		 * can make another connection; both run() methods call it on the way out.
		 */
		protected void reset() {
			if (null != mInStream) {
				try {
					mInStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					mInStream = null;
				}
			}

			if (null != mOutStream) {
				try {
					mOutStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					mOutStream = null;
				}
			}

			if (null != mBluetoothSocket) {
				try {
					mBluetoothSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					mBluetoothSocket = null;
				}
			}

			// Cleared so the next connection's command loop does not end at once after a
			// disconnect() that set it.
			isTerminated = false;
			// With the address cleared, a later connect() to the same address cannot be taken as
			// already connected.
			mBluetoothDeviceAddress = null;
			mOffsetRT = 0;
			// Set directly, with no broadcast; callers broadcast the final state themselves.
			mConnectState = CONNECT_STATE_DISCONNECTED;
			Log.d(TAG, "Reset all settings");
		}

		/**
		 * Sends one command followed by a carriage return and reads until a '>' prompt arrives. It
		 * returns the reply with CR, LF and tab removed and the ends trimmed, and it only gives up
		 * when isTerminated is set.
		 */
		private String getCommandValue(String command) throws IOException,
				InterruptedException, PIDException {
			String cmd = command + '\r';
			byte[] cmdBuff = cmd.getBytes();
			byte[] retBuff = new byte[READ_BUFF_LENGTH + 1];
			String retStr;
			int count = 0;
			int n = 0;
			boolean flag = false;

			// Any pending output is flushed before the command bytes are written.
			mOutStream.flush();
			mOutStream.write(cmdBuff);

			Log.i(TAG, "AT Send=>" + command);

			do {
				Log.d(TAG, "retry:" + count);
				// Reads are appended at offset n, so a reply that arrives in several pieces is put
				// back together in retBuff.
				n += mInStream.read(retBuff, n, READ_BUFF_LENGTH - n);
				Log.d(TAG, "retry:" + count + ",offset:" + n);
				for (int i = 0; i < n; ++i) {
					if (retBuff[i] == '>') {
						// The reply length becomes one less than the prompt's index, which drops
						// the prompt and the byte before it. For "12 34\r\n>", the prompt is at
						// index 7, so n is 6 and the text "12 34\r" is kept.
						n = i - 1;
						flag = true;
						break;
					}
				}
				if (flag) {
					// we got response
					if (n < 0) {
						// A prompt at index 0 gives n = -1; clamping it to 0 yields an empty
						// reply, which the check below turns into a PIDException.
						n = 0;
					}

					retStr = new String(retBuff, 0, n);
					// CR, LF and tab are removed anywhere in the reply, not only at its ends, so a
					// reply split over several lines is joined.
					Pattern p = Pattern.compile("\n|\r|\t");
					Matcher m = p.matcher(retStr);
					retStr = m.replaceAll("");
					retStr = retStr.trim();

					Log.i(TAG, "AT Recv=>" + retStr);
					// An empty reply or one containing "NO DATA" is reported as PIDException,
					// which each caller turns into its own result.
					if (retStr.length() < 1 || retStr.contains("NO DATA")) {
						throw new PIDException("No data response:" + retStr);
					}

					return retStr;
				}

				// A full buffer with no prompt is thrown away and reading starts again from offset
				// 0.
				if (n >= READ_BUFF_LENGTH) {
					// Buffer is full without a prompt, start over
					n = 0;
					Log.w(TAG, "Buffer overbrim!!");
				}

				Thread.sleep(READ_RETRY_SLEEP);

				++count;
			} while (!isTerminated);

			// Reached only after disconnect() has set isTerminated; run() reports it as
			// DISCONNECT_INTERRUPTED.
			throw new InterruptedException("Interrupted by user!");
		}

		/**
		 * Broadcasts the version check step, requires the reply to contain "200", and then
		 * publishes the reply as the adapter version.
		 */
		private String getVersion() throws ProtocolException, IOException,
				InterruptedException {
			broadcastCheckProcess(OBDService.CHECK_VERSION);

			try {
				String retStr = getCommandValue("AT+VERSION");
				if (!retStr.contains("200")) {
					throw new ProtocolException("Unsupport version:" + retStr);
				}

				broadcastOBDVersion(retStr);
				return retStr;
			} catch (PIDException e) {
				e.printStackTrace();
				// A version that cannot be read ends the connection as a protocol error.
				throw new ProtocolException("Can not get version");
			}
		}

		/**
		 * Reads the adapter's protocol string and publishes it; a no-data reply ends the
		 * connection.
		 */
		private String getProtocol() throws ProtocolException, IOException,
				InterruptedException {
			broadcastCheckProcess(OBDService.CHECK_DP);

			try {
				String retStr = getCommandValue("AT+DP");
				broadcastOBDProtocol(retStr);
				return retStr;
			} catch (PIDException e) {
				throw new ProtocolException("Get protocol failed");
			}
		}

		/**
		 * Sets mOffsetRT from the adapter clock. When isInterrupt is true (the auto-connect path),
		 * the progress broadcast is skipped.
		 */
		protected long getOffsetRT(boolean isInterrupt)
				throws ProtocolException, IOException, InterruptedException {
			if (!isInterrupt) {
				broadcastCheckProcess(OBDService.CHECK_RT);
			}

			try {
				String retStr = getCommandValue("AT+RT");
				long localTime = System.currentTimeMillis();
				long hwTime = Long.valueOf(retStr);
				Log.d(TAG, "hardwareRT:" + hwTime + ",localRT:" + localTime);

				// Local milliseconds are turned into seconds before the adapter value is
				// subtracted. For example, local time 5,000,000 ms and an adapter value of 1200
				// give 5000 - 1200 = 3800.
				mOffsetRT = localTime / 1000 - hwTime;
				return mOffsetRT;
			} catch (PIDException e) {
				throw new ProtocolException("Get RT failed");
			}
		}

		/**
		 * Returns the reply parsed as an int; a no-data reply becomes ProtocolException.
		 */
		private int getRPM() throws ProtocolException, IOException,
				InterruptedException {
			try {
				String retStr = getCommandValue("AT+RPM");
				return Integer.valueOf(retStr);
			} catch (PIDException e) {
				throw new ProtocolException("Get RPM failed");
			}
		}

		/**
		 * Returns the reply parsed as a float; both no-data and unparsable replies become
		 * ProtocolException.
		 */
		private float getVSS() throws ProtocolException, IOException,
				InterruptedException {
			try {
				String retStr = getCommandValue("AT+VSS");
				return Float.valueOf(retStr);
			} catch (PIDException e) {
				throw new ProtocolException("Get VSS failed");
			} catch (NumberFormatException e) {
				throw new ProtocolException("VSS format error:"
						+ e.getMessage());
			}
		}

		/**
		 * Reads RPM and VSS first, then a space-separated state line, and broadcasts them together
		 * as one live TripRecord.
		 */
		private void getTripState() throws ProtocolException, IOException,
				InterruptedException {
			int rpm = getRPM();
			float vss = getVSS();
			try {
				String retStr = getCommandValue("AT+STAT");
				String[] parts = retStr.split(" ");
				// At least 20 fields are required, since indexes 0 to 19 are read below.
				if (parts.length <= 19) {
					throw new ProtocolException("Trip state format error:"
							+ retStr);
				}

				// The timestamp is local epoch seconds. Field 0 is parsed as a boolean (true only
				// for "true" in any letter case), fields 1 to 13 as floats, and fields 14 to 19 as
				// ints; the rpm and vss read above are passed last.
				TripRecord trip = new TripRecord(
						System.currentTimeMillis() / 1000, Boolean.valueOf(
								parts[0]).booleanValue(), Float
								.valueOf(parts[1]).floatValue(), Float.valueOf(
								parts[2]).floatValue(), Float.valueOf(
								parts[3]).floatValue(), Float.valueOf(
								parts[4]).floatValue(), Float.valueOf(
								parts[5]).floatValue(), Float.valueOf(
								parts[6]).floatValue(), Float.valueOf(
								parts[7]).floatValue(), Float.valueOf(
								parts[8]).floatValue(), Float.valueOf(
								parts[9]).floatValue(), Float.valueOf(
								parts[10]).floatValue(), Float.valueOf(
								parts[11]).floatValue(), Float.valueOf(
								parts[12]).floatValue(), Float.valueOf(
								parts[13]).floatValue(), Integer.valueOf(
								parts[14]).intValue(), Integer.valueOf(
								parts[15]).intValue(), Integer.valueOf(
								parts[16]).intValue(), Integer.valueOf(
								parts[17]).intValue(), Integer.valueOf(
								parts[18]).intValue(), Integer.valueOf(
								parts[19]).intValue(), rpm, vss);

				broadcastOBDState(trip);

			} catch (PIDException e) {
				throw new ProtocolException("Get trip state failed:"
						+ e.getMessage());
			}
		}

		/**
		 * Broadcasts the DTC step and returns the comma-separated codes, or null when the adapter
		 * has none.
		 */
		private String[] getDTC() throws ProtocolException, IOException,
				InterruptedException {
			broadcastCheckProcess(OBDService.CHECK_DTCS);
			String retStr = null;
			try {
				retStr = getCommandValue("AT+DTC");
				return retStr.split(",");
			} catch (PIDException e) {
			}
			return null;
		}

		/**
		 * Works like getDTC for the pending codes; a null result means none.
		 */
		private String[] getPendingDTC() throws ProtocolException, IOException,
				InterruptedException {
			broadcastCheckProcess(OBDService.CHECK_PENDING_DTCS);
			String retStr = null;
			try {
				retStr = getCommandValue("AT+PENDINGDTC");
				return retStr.split(",");
			} catch (PIDException e) {
			}
			return null;
		}

		/**
		 * Reads a line of at least 12 space-separated values, fills a new OBDExtra from indexes 0
		 * to 11 and broadcasts it.
		 */
		private void getExtra() throws ProtocolException, IOException,
				InterruptedException {
			try {
				String retStr = getCommandValue("AT+EXTRA");
				String[] parts = retStr.split(" ");
				if (parts.length <= 11) {
					throw new ProtocolException("Extra format error:" + retStr);
				}

				try {
					OBDExtra extra = new OBDExtra();

					extra.mCalcLoad = Float.valueOf(parts[0]).floatValue();
					extra.mTimingADV = Float.valueOf(parts[1]).floatValue();
					extra.mRtFuelPress = Float.valueOf(parts[2]).floatValue();
					extra.mRtThrottle = Float.valueOf(parts[3]).floatValue();
					extra.mRtMAF = Float.valueOf(parts[4]).floatValue();
					// Fields 5 to 8 are parsed as integers and the rest as floats; any parse
					// failure becomes ProtocolException.
					extra.mRtMAP = Integer.valueOf(parts[5]).intValue();
					extra.mRtIAT = Integer.valueOf(parts[6]).intValue();
					extra.mRtBaropress = Integer.valueOf(parts[7]).intValue();
					extra.mAAT = Integer.valueOf(parts[8]).intValue();
					extra.mLongTrim = Float.valueOf(parts[9]).floatValue();
					extra.mPedalPos = Float.valueOf(parts[10]).floatValue();
					extra.mFli = Float.valueOf(parts[11]).floatValue();

					Log.d(TAG, "Send OBDExtra");
					broadcastOBDExtra(extra);
				} catch (NumberFormatException e) {
					throw new ProtocolException("Extra format error:"
							+ e.getMessage());
				}
			} catch (PIDException e) {
				throw new ProtocolException("Get extra failed");
			}
		}

		/**
		 * Returns the count reported by the adapter, or 0 when it answers with no data.
		 */
		private int getTripRemain() throws IOException, InterruptedException {
			int res = 0;
			try {
				String retStr = getCommandValue("AT+REMAIN");
				res = Integer.valueOf(retStr);
			} catch (PIDException e) {

			}

			return res;
		}

		/**
		 * Downloads stored trip records one at a time, saves each to the database and moves the
		 * adapter on to the next one. It returns how many were saved.
		 */
		protected int getTrips(boolean isInterrupt) throws ProtocolException,
				IOException, InterruptedException {
			// Automatic runs read the trip records without progress broadcasts
			if (!isInterrupt) {
				broadcastCheckProcess(OBDService.CHECK_TRIP);
			}

			// With a count of zero or less nothing is requested; the count is otherwise only used
			// as the progress total.
			int remain = getTripRemain();
			if (remain <= 0) {
				return 0;
			}

			int index = 0;
			String retStr = null;
			try {
				// The loop does not stop at the count. It ends on a reply with fewer than 19
				// fields, a failed save, a parse error, or a no-data reply, which signals that no
				// trips are left.
				while (true) {
					retStr = getCommandValue("AT+TRIP");
					if (retStr.length() <= 0) {
						break;
					}
					String[] parts = retStr.split(" ");
					if (parts.length <= 18) {
						break;
					}
					String dtc = "";
					String ig = "0";
					// Field 18 has the form name=value. A "dtc" value is kept unless it is "OK":
					// "dtc=P0301" gives "P0301", while "dtc=OK" leaves the empty string.
					String[] extra = parts[18].split("=");
					if (extra.length > 1 && extra[0].equalsIgnoreCase("dtc")
							&& !(extra[1].equalsIgnoreCase("OK"))) {
						dtc = extra[1];
					}
					// The optional field 19 "ig=value" supplies the final float, which is 0 when
					// the field is absent.
					if (parts.length > 19) {
						extra = parts[19].split("=");
						if (extra.length > 1 && extra[0].equalsIgnoreCase("ig")) {
							ig = extra[1];
						}
					}
					// Both the adapter timestamp and the local one are stored. With mOffsetRT =
					// 3800, an adapter stamp of 1200 becomes trip stamp 5000.
					TripRecord trip = new TripRecord(Long.valueOf(parts[0])
							.longValue(), Long.valueOf(parts[0]).longValue()
							+ mOffsetRT, Float.valueOf(parts[1]).floatValue(),
							Float.valueOf(parts[2]).floatValue(), Boolean
									.valueOf(parts[3]).booleanValue(), Float
									.valueOf(parts[4]).floatValue(), Float
									.valueOf(parts[5]).floatValue(), Float
									.valueOf(parts[6]).floatValue(), Float
									.valueOf(parts[7]).floatValue(), Float
									.valueOf(parts[8]).floatValue(), Float
									.valueOf(parts[9]).floatValue(), Float
									.valueOf(parts[10]).floatValue(), Float
									.valueOf(parts[11]).floatValue(), Integer
									.valueOf(parts[12]).intValue(), Integer
									.valueOf(parts[13]).intValue(), Integer
									.valueOf(parts[14]).intValue(), Integer
									.valueOf(parts[15]).intValue(), Integer
									.valueOf(parts[16]).intValue(), Integer
									.valueOf(parts[17]).intValue(), dtc, Float
									.valueOf(ig).floatValue());
					// A failed save stops the download before AT+NEXT is sent, so that record is
					// not skipped on the adapter.
					if (TripRecordDbAdapter.keepTripRecord(trip) == -1) {
						// saving failed
						break;
					}
					if (!isInterrupt) {
						broadcastTripProcess(trip.tripStamp, index + 1, remain);
					}

					// Passes the saved record's adapter timestamp back to move the adapter to the
					// next record.
					retStr = getCommandValue("AT+NEXT" + trip.hardwareStamp);
					retStr.contains("OK");
					++index;
				}
			} catch (NumberFormatException e) {
				Log.d(TAG, "Trips format error:" + retStr);
			} catch (PIDException e) {
				Log.d(TAG, "No more trips data.");
			}

			// Wakes the uploader only when at least one record was saved.
			if (index > 0) {
				OBDService.this.mTripUploadRunnable.start();
			}

			return index;
		}

	}

	/**
	 * Simulates a connection on its own thread. It runs the same broadcast sequence as a real
	 * handshake and then sends random live values every second until interrupted.
	 */
	class DemoRunnable implements Runnable {

		private Thread mDemoThread;
		private TripRecord mOBDState = new TripRecord();
		private OBDExtra mOBDExtra = new OBDExtra();
		public int mConnectState = CONNECT_STATE_DISCONNECTED;

		public DemoRunnable() {
			mDemoThread = new Thread(this);
		}

		/**
		 * The reason argument is ignored and DISCONNECT_INTERRUPTED is always sent.
		 */
		private void setConnectState(int state, int reason) {
			mConnectState = state;
			OBDService.this.broadcastStatusChange(state,
					OBDService.DISCONNECT_INTERRUPTED);
		}

		/**
		 * Starts a new thread if none is running; otherwise it sends the current state again.
		 */
		public synchronized void connect() {

			if (!mDemoThread.isAlive()) {
				mDemoThread = new Thread(this);
				mDemoThread.start();
			} else {
				broadcastStatusChange(mConnectState,
						OBDService.DISCONNECT_INTERRUPTED);
			}
		}

		/**
		 * Interrupts and joins the simulation thread. The finally block resets the state and the
		 * simulated values even when the join is interrupted.
		 */
		public synchronized void disconnect() {
			try {
				if (mDemoThread.isAlive()) {
					mDemoThread.interrupt();
					mDemoThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			} finally {
				mConnectState = CONNECT_STATE_DISCONNECTED;
				mOBDState = new TripRecord();
				mOBDExtra = new OBDExtra();
			}
		}

		/**
		 * The only way out is an interrupt from disconnect(), which ends in a disconnected
		 * broadcast.
		 */
		public void run() {
			try {
				setConnectState(CONNECT_STATE_CONNECTING,
						OBDService.DISCONNECT_INTERRUPTED);
				Thread.sleep(2000);
				setConnectState(CONNECT_STATE_CONNECTING,
						OBDService.DISCONNECT_INTERRUPTED);
				Thread.sleep(1000);

				setConnectState(CONNECT_STATE_CONNECTED,
						OBDService.DISCONNECT_INTERRUPTED);

				broadcastCheckProcess(OBDService.CHECK_VERSION);
				Thread.sleep(300);
				broadcastOBDVersion("iDriveLink B200 V1.0");

				Thread.sleep(300);
				broadcastCheckProcess(OBDService.CHECK_DP);
				Thread.sleep(300);
				broadcastOBDProtocol("KW1281");
				Thread.sleep(300);
				broadcastCheckProcess(OBDService.CHECK_RT);
				Thread.sleep(300);
				broadcastCheckProcess(OBDService.CHECK_RPM);
				Thread.sleep(300);
				broadcastCheckProcess(OBDService.CHECK_TRIP);
				Thread.sleep(300);
				// Sends 20 progress steps whose stamps start 1,000,000 seconds before now and rise
				// by 10,000 seconds each.
				int count = 20;
				for (int i = 1; i <= count; ++i) {
					broadcastTripProcess(System.currentTimeMillis()/1000 - 1000000 + i*10000, i, count);
					Thread.sleep(100);
				}
				Thread.sleep(300);
				broadcastCheckProcess(OBDService.CHECK_DTCS);
				Thread.sleep(300);
				broadcastCheckProcess(OBDService.CHECK_PENDING_DTCS);
				Thread.sleep(300);
				String[] dtc = new String[2];
				dtc[0] = "p0304";
				dtc[1] = "p0201";
				broadcastOBDDTC(dtc, null);
				broadcastCheckProcess(OBDService.CHECK_COMPLETED);
				// Each round takes about one second: 100 ms after the state broadcast and 900 ms
				// after the extra values.
				while (true) {
					++mOBDState.duration;
					if (Math.random() > 0.8) {
						++mOBDState.idleDuration;
					}
					mOBDState.ect = (float) (Math.random() * 5 + 102);
					mOBDState.vol = (float) (Math.random() * 0.3 + 13.4);
					
					// A distance of 0.010 to 0.020 per round is multiplied by 3600 for speed, so
					// 0.015 gives a speed of 54.
					float dist = (float) (Math.random() * 10 + 10) / 1000;
					mOBDState.vss = dist * 3600;
					
					mOBDState.distance += dist;
					// The fuel used is 5% to 15% of the distance, so the figure 100 * gallon /
					// dist falls between 5 and 15; at 10% it is 10.
					float gallon = (float) ((Math.random() * 10 + 5) / 100 * dist);
					mOBDState.gallon += gallon;
					mOBDState.mScore = mOBDState.getScore();
					mOBDState.mpg = 100 * gallon / dist;
					mOBDState.rpm = (float) (3000 + Math.random() * 500);
					// The same TripRecord instance is changed and broadcast again each round, and
					// it is also stored as the application's current state.
					broadcastOBDState(mOBDState);

					Thread.sleep(100);
					mOBDExtra.mCalcLoad = (float)(Math.random()*100);
					mOBDExtra.mTimingADV = (float)(Math.random()*55 + 5);
					mOBDExtra.mRtFuelPress = (float)(Math.random()*100 + 200);
					mOBDExtra.mRtThrottle = (float)(Math.random()*100);
					mOBDExtra.mRtMAF = (float)(Math.random()*48 + 2);
					mOBDExtra.mRtMAP = (int)(Math.random()*50 + 30);
					mOBDExtra.mRtBaropress = (int)(Math.random()*10 + 100);
					mOBDExtra.mAAT = (int)(Math.random()*10 + 20);
					// Intake temperature is set 5 above the ambient value from the line before.
					mOBDExtra.mRtIAT = mOBDExtra.mAAT + 5;
					mOBDExtra.mLongTrim = (float)(Math.random()*60 - 30);
					mOBDExtra.mPedalPos = (float)(Math.random()*100);
					mOBDExtra.mFli = (float)(Math.random()*10 + 50);
					broadcastOBDExtra(mOBDExtra);
					
					Thread.sleep(900);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				setConnectState(CONNECT_STATE_DISCONNECTED,
						OBDService.DISCONNECT_INTERRUPTED);
			}
		}
	}
	
	/**
	 * Signals an empty or no-data reply from getCommandValue; callers turn it into a default
	 * value, a null or a ProtocolException.
	 */
	class PIDException extends Exception {

		private static final long serialVersionUID = -1292247986174714717L;

		public PIDException(String msg) {
			super(msg);
		}
	}

	/**
	 * Ends a connection attempt; run() reports it as DISCONNECT_PROTOCOL_EXCEPTION.
	 */
	class ProtocolException extends Exception {

		private static final long serialVersionUID = 2919720977213616737L;
		private int code;

		public ProtocolException(String msg) {
			super(msg);
		}

		public ProtocolException(int check, String msg) {
			super(msg);
			code = check;
		}

		/**
		 * Returns 0 unless the two-argument constructor was used.
		 */
		public int getCheckCode() {
			return code;
		}
	}

	/**
	 * Every cycle, while the user is logged in, bound to hardware and not in demo mode, it
	 * connects to the default device in the background. It syncs the clock offset, downloads trips
	 * without progress broadcasts and then disconnects. It reuses OBDRunnable's socket fields and
	 * helpers on its own instance.
	 */
	class AutoConnectRunnable extends OBDRunnable {

		private final static int mCycle = 600000; // 10 min->600000
		/**
		 * True only while this thread has turned the adapter on itself, so that only such an
		 * adapter is turned off again.
		 */
		private volatile boolean mAutoEnabled = false;

		/**
		 * Registered in onCreate for adapter state changes and unregistered in onDestroy.
		 */
		public BluetoothStatusChangeReceiver mBluetoothStatusChangeReceiver = new BluetoothStatusChangeReceiver();

		public AutoConnectRunnable(BluetoothAdapter ba) {
			super(ba);
		}

		/**
		 * With no adapter nothing happens. Otherwise it starts the thread or notifies it, which
		 * wakes it from either wait() in run(); the notify has no effect on a thread that is
		 * sleeping.
		 */
		public synchronized void start() {
			if (null != mBluetoothAdapter) {
				if (null != mAutoConnectThread && mAutoConnectThread.isAlive()) {
					this.notify();
				} else {
					mAutoConnectThread = new Thread(this);
					mAutoConnectThread.start();
				}
			}
		}

		/**
		 * An interrupt during a sleep or wait throws to the outer catch in run(), so a pause lasts
		 * one full cycle or until start() is called. An adapter this thread turned on is left on
		 * for the connection that pauses it.
		 */
		public synchronized void pause() {
			if (null != mAutoConnectThread && mAutoConnectThread.isAlive()) {
				mAutoEnabled = false;
				mAutoConnectThread.interrupt();
			}
		}

		class BluetoothStatusChangeReceiver extends BroadcastReceiver {

			/**
			 * Only the STATE_ON transition is handled; it wakes the auto-connect thread waiting
			 * for the adapter.
			 */
			public void onReceive(Context ctx, Intent i) {
				Log.d(TAG, "BluetoothStatusChangeReceiver state change!");

				int state = i.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						-1);
				
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					Log.d(TAG, "BluetoothStatusChangeReceiver STATE_ON");
					AutoConnectRunnable.this.start();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Kept apart from the inherited mOBDThread; onDestroy interrupts it directly.
		 */
		private Thread mAutoConnectThread;

		/**
		 * 后台专用自动连接方法进行后台自动连接，自动建立连接也是由本过程进行的
		 */
		public void run() {
			Log.d(TAG, "AutoConnectRunnable start running!!");

			// After any interrupt, the outer loop starts again with a full sleep.
			while (!isDestroyed) {
				try {
					// Sleep one cycle first
					Thread.sleep(mCycle);

					while (!isDestroyed) {
						// If any of these conditions fails, the thread goes to the indefinite wait
						// at the bottom of the loop.
						if (AppUser.isLogin
								&& AppUser.isBindHardware
								&& !AppUser.mIsDemo) {
							Log.d(TAG,
									"AutoConnectRunnable is running in new cycle!");

							// Skips the attempt while a manual connection thread is alive or no
							// default address is known.
							if (!OBDService.this.mOBDRunnable.isRunning()
									&& null != RenvodorApplication.getInstance().mDefaultBluetoothAddress) {
								Log.d(TAG, "Auto-connect to "
										+ RenvodorApplication.getInstance().mDefaultBluetoothAddress);
								
								// mAutoEnabled is set before enable() so the adapter can be turned
								// off again after this attempt.
								if (!mBluetoothAdapter.isEnabled()) {
									mAutoEnabled = true;
									// Turn on adapter
									mBluetoothAdapter.enable();

									// Now start will be called after BT is really ON
									synchronized (this) {
										// The receiver calls start() on STATE_ON, and that call
										// notifies this wait; an adapter that does not turn on
										// ends the wait after a cycle.
										if (!mBluetoothAdapter.isEnabled()) {
											this.wait(mCycle);
										}
									}
								}

								// if bluetooth adapter can not be turned on, sleep
								// another cycle.
								if (!mBluetoothAdapter.isEnabled()) {
									// After the wait, an adapter that is still off costs another
									// cycle before the conditions are checked again.
									Thread.sleep(mCycle);
									continue;
								}

								// The address is stored in this instance's own field, not in the
								// manual runnable's.
								mBluetoothDeviceAddress = RenvodorApplication
										.getInstance().mDefaultBluetoothAddress;

								// Now we can try to connect to hardware
								// First check if the device in paired list
								boolean inBondList = false;
								Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
										.getBondedDevices();
								Iterator<BluetoothDevice> itr = pairedDevices
										.iterator();
								// Only a device already in the paired list is tried; the scan
								// visits every paired device without stopping early.
								while (itr.hasNext()) {
									BluetoothDevice device = itr.next();
									if (mBluetoothDeviceAddress.equals(device
											.getAddress())) {
										inBondList = true;
									}
								}

								if (inBondList) {
									// Device is in bond list, try to connect
									mBluetoothDevice = mBluetoothAdapter
											.getRemoteDevice(mBluetoothDeviceAddress);

									try {
										Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket",	
												new Class[] {int.class});
										mBluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, Integer.valueOf(1));

										// Always cancel discovery because it will slow down a
										// connection
										mBluetoothAdapter.cancelDiscovery();

										mBluetoothSocket.connect();

										mInStream = mBluetoothSocket.getInputStream();
										mOutStream = mBluetoothSocket.getOutputStream();

										// isInterrupt is true, so no check or trip progress is
										// broadcast for the background sync.
										getOffsetRT(true);
										getTrips(true);
									} catch (IOException e) {
										e.printStackTrace();
									} catch (ProtocolException e) {
										e.printStackTrace();
									} catch (InterruptedException e) {
										e.printStackTrace();
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									} finally {
										// reset() always runs first, so the socket is closed
										// before the adapter may be turned off.
										reset();

										if (mAutoEnabled) {
											mBluetoothAdapter.disable();
											mAutoEnabled = false;
										}
									}

									// Sleep another cycle
									Thread.sleep(mCycle);
									// After a background sync, the thread sleeps a cycle and then
									// checks the conditions again in the inner loop.
									continue;
								}

								// An adapter turned on for a device that is not paired is turned
								// off again.
								if (mAutoEnabled) {
									mBluetoothAdapter.disable();
									mAutoEnabled = false;
								}
							}
						}

						// Device is run in Manual or Disconnect mode
						// Wait to be woken up, then sleep another cycle
						synchronized (this) {
							// Blocks until start() notifies it, for example from the adapter
							// receiver or onStartCommand.
							this.wait();
							break;
						}
					}
				} catch (InterruptedException e) {
					// pause() and onDestroy both end up here; the outer loop then checks
					// isDestroyed.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * onStartCommand compares the intent action with these names, and the static helpers below set
	 * them.
	 */
	private static final String ACTION_CONNECT = "connect";
	private static final String ACTION_DISCONNECT = "disconnect";
	private static final String ACTION_DEMOCONNECT = "democonnect";
	private static final String ACTION_UPLOAD_TRIP = "upload";
	private static final String ACTION_AUTO_CONNECT = "autoconnect";
	/**
	 * Extra keys that the helpers use to pass the close-adapter flag and the device address.
	 */
	private static final String INTENT_KEY_CLOSE = "close";
	private static final String INTENT_KEY_ADDRESS = "address";
	private static final String TAG = "OBDService";

	/**
	 * 连接状态值
	 * 无连接
	 */
	public static final int CONNECT_STATE_DISCONNECTED = 0;
	/**
	 * 正在连接
	 */
	public static final int CONNECT_STATE_CONNECTING = 1;
	/**
	 * 已连接
	 */
	public static final int CONNECT_STATE_CONNECTED = 2;

	/**
	 * 断开原因
	 * 中断连接
	 */
	public static final int DISCONNECT_INTERRUPTED = 0;
	/**
	 * 没有适配器
	 */
	public static final int DISCONNECT_NO_ADAPTER = 1;
	/**
	 * 适配器未开启
	 */
	public static final int DISCONNECT_ADAPTER_DISABLE = 2;
	/**
	 * 连接线程启动失败
	 */
	public static final int DISCONNECT_THREAD_ERROR = 3;
	/**
	 * 无法断开旧连接以重新连接
	 */
	public static final int DISCONNECT_CANNOT_RECONNECT = 4;
	/**
	 * 未找到设备
	 */
	public static final int DISCONNECT_NOT_FOUND = 5;
	/**
	 * 连接失败
	 */
	public static final int DISCONNECT_CONNECT_FAILED = 6;
	/**
	 * 协议异常
	 */
	public static final int DISCONNECT_PROTOCOL_EXCEPTION = 7;

	/**
	 * 检测进度值
	 */
	public static final int CHECK_COMPLETED = -1;
	/**
	 * Check-step values sent by broadcastCheckProcess during a handshake; a disconnect resets the
	 * cached step to 0.
	 */
	public static final int CHECK_VERSION = 1;
	public static final int CHECK_DP = 2;
	public static final int CHECK_RT = 3;
	public static final int CHECK_RPM = 4;
	public static final int CHECK_DTCS = 5;
	public static final int CHECK_PENDING_DTCS = 6;
	public static final int CHECK_TRIP = 7;

	/**
	 * Created in onCreate and used by onStartCommand and onDestroy; each holds its own thread.
	 */
	private OBDRunnable mOBDRunnable;
	private DemoRunnable mDemoRunnable;
	private AutoConnectRunnable mAutoConnectRunnable;
	private TripUploadRunnable mTripUploadRunnable;
	/** Set in onDestroy; ends the auto-connect and upload threads. */
	private volatile boolean isDestroyed = false;


	/**
	 * @return null
	 */
	public IBinder onBind(Intent i) {
		// do not support bind service
		return null;
	}

	/**
	 * 运行自定义sevice的创建过程
	 */
	public void onCreate() {
		Log.d(TAG, "BluetoothService onCreate");
		super.onCreate();

		// getDefaultAdapter returns null on a device without Bluetooth; connect() then reports
		// DISCONNECT_NO_ADAPTER and AutoConnectRunnable.start() does nothing.
		mOBDRunnable = new OBDRunnable(BluetoothAdapter.getDefaultAdapter());
		mDemoRunnable = new DemoRunnable();
		mAutoConnectRunnable = new AutoConnectRunnable(
				BluetoothAdapter.getDefaultAdapter());
		mTripUploadRunnable = new TripUploadRunnable();
		// Lets an adapter turning on wake the auto-connect thread.
		this.registerReceiver(
				mAutoConnectRunnable.mBluetoothStatusChangeReceiver,
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/**
	 * 用来启动manager OBDService，并根据启动的命令或动作执行各种启动任务
	 */
	public int onStartCommand(Intent i, int flags, int startId) {
		Log.d(TAG, "BluetoothService onStartCommand");

		// The system passes a null intent when it restarts a sticky service, and this case simply
		// resumes auto-connect.
		if (null == i) {
			mAutoConnectRunnable.start();
			return Service.START_STICKY;
		}

		String action = i.getAction();
		// An intent with no action, such as the one sent by start(Context), also just starts or
		// wakes auto-connect.
		if (null == action) {
			mAutoConnectRunnable.start();
			return Service.START_STICKY;
		}

		Log.d(TAG, "onStartCommand: " + action);

		if (action.equals(ACTION_CONNECT)) {
			mOBDRunnable.connect(i.getStringExtra(INTENT_KEY_ADDRESS));
		} else if (action.equals(ACTION_DISCONNECT)) {
			// A disconnect request stops both the real and the simulated connection.
			mOBDRunnable.disconnect(i.getBooleanExtra(INTENT_KEY_CLOSE, false));
			mDemoRunnable.disconnect();
		} else if (action.equals(ACTION_DEMOCONNECT)) {
			mDemoRunnable.connect();
		} else if (action.equals(ACTION_UPLOAD_TRIP)) {
			mTripUploadRunnable.start();
		} else if (action.equals(ACTION_AUTO_CONNECT)) {
			mAutoConnectRunnable.start();
		}

		return Service.START_STICKY;
	}

	/**
	 * onStartCommand is overridden without calling super, so the platform does not route commands
	 * through this method.
	 */
	public void onStart(Intent i, int startId) {
		Log.d(TAG, "BluetoothService onStart");
	}

	/**
	 * 结束这个后台服务
	 */
	public void onDestroy() {
		Log.d(TAG, "BluetoothService onDestroy");
		// The flag is set before the interrupts below so that the woken loops exit instead of
		// waiting again.
		isDestroyed = true;
		// Blocks until the connection thread has finished reset().
		mOBDRunnable.disconnect(false);
		mDemoRunnable.disconnect();
		// These threads may never have been started, so each one is checked for null.
		if (null != mAutoConnectRunnable.mAutoConnectThread) {
			mAutoConnectRunnable.mAutoConnectThread.interrupt();
		}
		if (null != mTripUploadRunnable.mThread) {
			mTripUploadRunnable.mThread.interrupt();
		}
		// Unregistered here because it was registered in onCreate.
		this.unregisterReceiver(mAutoConnectRunnable.mBluetoothStatusChangeReceiver);
		super.onDestroy();
	}

	/**
	 * 用来启动OBDService服务
	 * @param ctx 系统上下文对象
	 */
	public static ComponentName start(Context ctx) {
		// Sends an intent with no action, which onStartCommand treats as an auto-connect request.
		Intent i = new Intent(ctx, OBDService.class);
		return ctx.startService(i);
	}

	/**
	 * 用来从系统后台停止运行OBDService
	 * @param ctx 系统上下文对象
	 */
	public static boolean stop(Context ctx) {
		Intent i = new Intent(ctx, OBDService.class);
		return ctx.stopService(i);
	}

	/**
	 * 用来在后台服务中开始执行自动连接蓝牙适配器的过程
	 * 调用后台自动连接的工作线程去连接默认蓝牙设备
	 * @param ctx 系统上下文对象
	 */
	public static ComponentName autoConnectBluetoothDevice(Context ctx) {
		// Each helper sends one action to onStartCommand through startService, which also creates
		// the service if it is not running.
		Intent i = new Intent(ctx, OBDService.class);
		i.setAction(ACTION_AUTO_CONNECT);
		return ctx.startService(i);
	}

	/**
	 * 用来进行OBD数据上传服务
	 * @param ctx 系统上下文对象
	 */
	public static ComponentName uploadTripRecord(Context ctx) {
		Intent i = new Intent(ctx, OBDService.class);
		i.setAction(ACTION_UPLOAD_TRIP);
		return ctx.startService(i);
	}

	/**
	 * 用来连接指定地址的外设
	 * @param ctx 上下文的context
	 * @param address 需要连接的外设地址
	 */
	public static ComponentName connectBluetoothDevice(Context ctx,
			String address) {
		Intent i = new Intent(ctx, OBDService.class);
		i.setAction(ACTION_CONNECT);
		i.putExtra(INTENT_KEY_ADDRESS, address);
		return ctx.startService(i);
	}

	/**
	 * 用来连接演示设备
	 * @param ctx 系统上下文对象
	 */
	public static ComponentName connectDemoDevice(Context ctx) {
		Intent i = new Intent(ctx, OBDService.class);
		i.setAction(ACTION_DEMOCONNECT);
		return ctx.startService(i);
	}

	/**
	 * 用来断开蓝牙设备连接
	 * @param ctx 系统上下文对象
	 * @param closeAdapter 是否同时关闭蓝牙适配器
	 */
	public static ComponentName disconnectBluetoothDevice(Context ctx,
			boolean closeAdapter) {
		Intent i = new Intent(ctx, OBDService.class);
		i.setAction(ACTION_DISCONNECT);
		i.putExtra(INTENT_KEY_CLOSE, closeAdapter);
		return ctx.startService(i);
	}

	/**
	 * Updates the application's cached connection state before sending the broadcast, so listeners
	 * that read the cache see the new value.
	 */
	private void broadcastStatusChange(int state, int reason) {

		Intent i = OBDBroadcastReceiver.getStateChangeIntent(state, reason);

		RenvodorApplication.getInstance().mConnectState = state;
		// On disconnect, all cached live data is cleared and the check step is reset to 0.
		if (state == CONNECT_STATE_DISCONNECTED) {
			RenvodorApplication.getInstance().mOBDState = new TripRecord();
			RenvodorApplication.getInstance().mOBDExtra = new OBDExtra();
			RenvodorApplication.getInstance().mOBDProtocol = null;
			RenvodorApplication.getInstance().mOBDVersion = null;
			RenvodorApplication.getInstance().mOBDDTC = new String[0];
			RenvodorApplication.getInstance().mOBDCheckProcess = 0;
		}
	
		RenvodorApplication.getInstance().sendLocalBroadcast(i);
	}
	
	/**
	 * Caches the extra values on the application and then sends them.
	 */
	private void broadcastOBDExtra(OBDExtra extra) {
		Intent i = OBDBroadcastReceiver.getOBDExtraIntent(extra);
		RenvodorApplication.getInstance().mOBDExtra = extra;
		RenvodorApplication.getInstance().sendLocalBroadcast(i);
	}

	/**
	 * Caches the current check step on the application and then sends it.
	 */
	private void broadcastCheckProcess(int val) {
		Intent i = OBDBroadcastReceiver.getCheckProcessIntent(val);
		RenvodorApplication.getInstance().mOBDCheckProcess = val;
		RenvodorApplication.getInstance().sendLocalBroadcast(i);
	}

	private void broadcastOBDState(TripRecord state) {
		Intent i = OBDBroadcastReceiver.getOBDStateIntent(state);
		RenvodorApplication.getInstance().mOBDState = state;
		RenvodorApplication.getInstance().sendLocalBroadcast(i);
	}

	/**
	 * Progress is only broadcast and is not cached.
	 */
	private void broadcastTripProcess(long tripStamp, long current, long total) {
		Intent i = OBDBroadcastReceiver.getTripProcessIntent(tripStamp,
				current, total);
		RenvodorApplication.getInstance().sendLocalBroadcast(i);
	}

	/**
	 * Joins the current codes and then the pending codes into one array, with null counted as
	 * empty: two codes and one pending code give a three-element array with the pending code last.
	 */
	private void broadcastOBDDTC(String[] DTC, String[] PendingDTC) {
		String[] strs = new String[(DTC == null ? 0 : DTC.length)
				+ (PendingDTC == null ? 0 : PendingDTC.length)];
		int offset = 0;

		if (DTC != null) {
			System.arraycopy(DTC, 0, strs, offset, DTC.length);
			offset = DTC.length;
		}

		if (PendingDTC != null) {
			System.arraycopy(PendingDTC, 0, strs, offset, PendingDTC.length);
		}

		Intent i = OBDBroadcastReceiver.getOBDDTCIntent(strs);
		RenvodorApplication.getInstance().mOBDDTC = strs;
		RenvodorApplication.getInstance().sendLocalBroadcast(i);
	}

	/**
	 * Caches the protocol string on the application and then sends it.
	 */
	private void broadcastOBDProtocol(String protocol) {
		Intent i = OBDBroadcastReceiver.getOBDProtocolIntent(protocol);
		RenvodorApplication.getInstance().mOBDProtocol = protocol;
		RenvodorApplication.getInstance().sendLocalBroadcast(i);
	}

	/**
	 * Caches the version string on the application and then sends it.
	 */
	private void broadcastOBDVersion(String version) {
		Intent i = OBDBroadcastReceiver.getOBDVersionIntent(version);
		RenvodorApplication.getInstance().mOBDVersion = version;
		RenvodorApplication.getInstance().sendLocalBroadcast(i);
	}
}

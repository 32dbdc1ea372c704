/*
 * Stand-in for the OBD adapter, a Bluetooth box in the car's diagnostic port that OBDService talks to over an
 * RFCOMM socket. It answers OBDService's AT+ commands (each reply ends in "\r>") from a simulated car whose
 * current trip moves with the clock, and keeps the finished trips until the app acknowledges them (AT+NEXT).
 * plugIn() switches Robolectric's Bluetooth adapter on and bonds the adapter; the socket that the app opens
 * reaches the device through the shadow below (register it with @Config(shadows = ObdDevice.Link.class)).
 * A device that is not plugged in does not answer: the connect fails, as with an adapter out of reach.
 */
package com.renvodor.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class ObdDevice {

	public static final String ADDRESS = "00:0D:18:3A:67:89";
	public static final String NAME = "iDriveLink B200";
	public static final String VERSION = "iDriveLink B200 V1.0";
	public static final String PROTOCOL = "ISO 15765-4 CAN";

	/** The device last plugged in, the one at ADDRESS. */
	private static volatile ObdDevice sDevice;

	/** The device clock (seconds since it was first powered) when it was plugged in. */
	private static final long CLOCK_AT_PLUG = 800000;
	/** The engine had been running this long when the device was plugged in. */
	private static final int TRIP_AGE = 600;

	private final List<String> mFaults = new ArrayList<String>();
	private final List<String> mPendingFaults = new ArrayList<String>();
	/** Finished trips in AT+TRIP form, oldest first. */
	private final List<String> mTrips = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean mPlugged;
	/** The car's fuel rate is worked out from the manifold pressure (MAP), which the app corrects for the displacement. */
	private boolean mMapBased;
	private Thread mServing;
	private long mPluggedAt;
	private long mLastTripStamp;

	// the current trip, integrated second by second from its start
	private int mSeconds;
	private double mDistance;
	private double mGallon;
	private double mIdle;
	private double mMaxSpeed;
	private double mVoltageSum;
	private double mEctSum;
	private int mAcc;
	private int mDec;
	private double mSpeed;

	/** Stored fault codes (AT+DTC) and pending ones (AT+PENDINGDTC). */
	public ObdDevice faults(List<String> stored, List<String> pending) {
		mFaults.addAll(stored);
		mPendingFaults.addAll(pending);
		return this;
	}

	public ObdDevice mapBased() {
		mMapBased = true;
		return this;
	}

	/** Switches the phone's Bluetooth on, pairs this adapter under NAME and lets it answer. */
	public ObdDevice plugIn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(NAME);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		synchronized (this) {
			if (mPluggedAt == 0) {
				mPluggedAt = System.currentTimeMillis();
			}
		}
		mPlugged = true;
		sDevice = this;
		return this;
	}

	/** Pulled out of the port: an open connection breaks and new ones fail. */
	public synchronized void unplug() {
		mPlugged = false;
		if (mServing != null) {
			mServing.interrupt();
		}
	}

	/** The car finishes a trip of the given length (km) that the device keeps until it is read. */
	public synchronized ObdDevice recordTrip(double km) {
		int duration = (int) (km * 80);
		long stamp = Math.max(clock() - 3600, mLastTripStamp + 60);
		// A trip that would end after now moves back, and the kept trips with it, so all have ended, in order.
		long late = Math.max(0, stamp + duration - clock());
		for (int i = 0; i < mTrips.size(); i++) {
			String[] trip = mTrips.get(i).split(" ", 2);
			mTrips.set(i, (Long.parseLong(trip[0]) - late) + " " + trip[1]);
		}
		stamp -= late;
		mLastTripStamp = stamp + duration;
		float gallon = (float) (km * 0.082);
		mTrips.add(stamp + " " + duration + " " + fmt(km) + " false " + fmt(gallon) + " 13.9 88.0 2100 62.0 5.4 "
				+ fmt(Math.min(120, km * 4 + 40)) + " " + (duration / 10) + " 2 1 0 1 1 0 dtc="
				+ (mFaults.isEmpty() ? "OK" : String.join(",", mFaults)) + " ig=" + fmt(gallon / 20));
		return this;
	}

	/** How many finished trips the device still holds. */
	public int tripsKept() {
		return mTrips.size();
	}

	private synchronized long clock() {
		long since = mPluggedAt == 0 ? 0 : (System.currentTimeMillis() - mPluggedAt) / 1000;
		return CLOCK_AT_PLUG + since;
	}

	/** Brings the current trip up to now, one simulated second at a time. */
	private synchronized void drive() {
		int now = TRIP_AGE + (int) ((System.currentTimeMillis() - mPluggedAt) / 1000);
		for (; mSeconds < now; mSeconds++) {
			int t = mSeconds;
			double speed = t < 20 ? 0 : 48 + 18 * Math.sin(t / 45.0) + 6 * Math.sin(t / 7.0);
			if (speed - mSpeed > 8) {
				mAcc++;
			} else if (mSpeed - speed > 8) {
				mDec++;
			}
			mSpeed = speed;
			mDistance += speed / 3600;
			mGallon += gph(speed) / 3600;
			if (speed < 5) {
				mIdle++;
			}
			mMaxSpeed = Math.max(mMaxSpeed, speed);
			mVoltageSum += voltage(t);
			mEctSum += ect(t);
		}
	}

	private static double gph(double speed) {
		return 0.8 + speed * 0.09;
	}

	private static double voltage(int t) {
		return 13.7 + 0.2 * Math.sin(t / 3.0);
	}

	private static double ect(int t) {
		return Math.min(90, 40 + t * 0.25);
	}

	/** The reply to one command, without the trailing prompt. */
	synchronized String answer(String command) {
		if (command.equals("AT+VERSION")) {
			return VERSION;
		} else if (command.equals("AT+DP")) {
			return PROTOCOL;
		} else if (command.equals("AT+RT")) {
			return String.valueOf(clock());
		} else if (command.equals("AT+REMAIN")) {
			return String.valueOf(mTrips.size());
		} else if (command.equals("AT+TRIP")) {
			return mTrips.isEmpty() ? "NO DATA" : mTrips.get(0);
		} else if (command.startsWith("AT+NEXT")) {
			if (!mTrips.isEmpty() && mTrips.get(0).startsWith(command.substring(7) + " ")) {
				mTrips.remove(0);
				return "OK";
			}
			return "NO DATA";
		} else if (command.equals("AT+DTC")) {
			return mFaults.isEmpty() ? "NO DATA" : String.join(",", mFaults);
		} else if (command.equals("AT+PENDINGDTC")) {
			return mPendingFaults.isEmpty() ? "NO DATA" : String.join(",", mPendingFaults);
		}
		drive();
		int t = mSeconds;
		if (command.equals("AT+RPM")) {
			return String.valueOf((int) (mSpeed < 5 ? 780 : 900 + mSpeed * 26));
		} else if (command.equals("AT+VSS")) {
			return fmt(mSpeed);
		} else if (command.equals("AT+STAT")) {
			// isMapBased duration distance gallon gph vol ect avgVoltage avgECT optRPM optVSS optGPH maxVSS
			// idleDuration acc1 acc2 acc3 dec1 dec2 dec3
			return mMapBased + " " + t + " " + fmt(mDistance) + " " + fmt(mGallon) + " " + fmt(gph(mSpeed)) + " "
					+ fmt(voltage(t)) + " " + fmt(ect(t)) + " " + fmt(mVoltageSum / t) + " " + fmt(mEctSum / t)
					+ " 2100 62.0 5.4 " + fmt(mMaxSpeed) + " " + (int) mIdle + " " + mAcc + " 0 0 " + mDec + " 0 0";
		} else if (command.equals("AT+EXTRA")) {
			// load timing fuelPressure throttle MAF MAP IAT baro ambient longTrim pedal fuelLevel
			double load = 20 + mSpeed * 0.6;
			return fmt(load) + " " + fmt(10 + mSpeed / 5) + " " + fmt(250 + load / 2) + " " + fmt(load * 0.8) + " "
					+ fmt(2 + mSpeed / 4) + " " + (int) (30 + load / 2) + " " + 35 + " " + 101 + " " + 24 + " "
					+ fmt(2.5) + " " + fmt(load * 0.7) + " " + fmt(Math.max(5, 62 - mGallon * 1.5));
		}
		return "?";
	}

	private static String fmt(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	/** Answers the commands that arrive over one connection until the app closes it or the device is pulled. */
	private synchronized void serve(BluetoothSocket socket) {
		ShadowBluetoothSocket link = Shadow.extract(socket);
		final InputStream commands = link.getOutputStreamSink();
		final OutputStream answers = link.getInputStreamFeeder();
		mServing = new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder command = new StringBuilder();
				try {
					int c;
					while (mPlugged && (c = commands.read()) != -1) {
						if (c != '\r') {
							command.append((char) c);
							continue;
						}
						String reply = answer(command.toString().trim()) + "\r>";
						command.setLength(0);
						answers.write(reply.getBytes(StandardCharsets.US_ASCII));
						answers.flush();
					}
				} catch (IOException e) {
					// the app closed the connection, or the device was pulled out
				}
			}
		}, "obd-device");
		mServing.setDaemon(true);
		mServing.start();
	}

	/** Hands each RFCOMM socket the app opens to the device at its address. */
	@Implements(BluetoothDevice.class)
	public static class Link extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice mRealDevice;

		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
			BluetoothSocket socket = reflector(DeviceReflector.class, mRealDevice).createRfcommSocket(channel);
			ObdDevice device = sDevice;
			if (ADDRESS.equals(mRealDevice.getAddress()) && device != null && device.mPlugged) {
				device.serve(socket);
			} else {
				// Android's createRfcommSocket only builds an unconnected socket, and a device out
				// of reach shows up as an IOException from connect(). Here the socket for a device
				// that is not plugged in is also closed at once.
				ShadowBluetoothSocket link = Shadow.extract(socket);
				link.setConnectException(new IOException("read failed, socket might closed or timeout"));
				socket.close();
			}
			return socket;
		}
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createRfcommSocket(int channel) throws IOException;
	}
}

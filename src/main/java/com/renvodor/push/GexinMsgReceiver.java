/*
 * Receives broadcasts from the push service and acts on two action codes carried in the extras. A
 * payload broadcast is decoded as JSON into an InboxMessage. That message is kept as the latest
 * unread message, saved to the database and sent again as a local broadcast built by
 * PushBroadcastReceiver. A client-id broadcast starts a thread that reports the id to the app
 * server, and the application is told about the id at once.
 */
package com.renvodor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvodor.RenvodorApplication;
import com.renvodor.common.InboxMessage;
import com.renvodor.dbEngine.InboxMessageDbAdapter;
import com.renvodor.entity.AppConfig;

import java.io.IOException;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class GexinMsgReceiver extends BroadcastReceiver {

	private static final String TAG = "PushBroadcastReceiver";
	public static InboxMessage mUnReadMessage = null;

	public GexinMsgReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive() action=" + bundle.getInt("action"));
		// Both the log line and the switch read the action from the extras; an absent int reads as
		// 0 and falls to default.
		switch (bundle.getInt("action")) {
		case 10001:
			// 收到透传消息
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// The bytes are decoded with the platform default charset before JSON parsing.
				String data = new String(payload);
				Log.d(TAG, "Got Payload:" + data);
				try {
					ObjectMapper mapper = new ObjectMapper();
					InboxMessage message = mapper.readValue(data, InboxMessage.class);
					// Static, so the latest message stays reachable after this receiver instance
					// is gone; it is set before saving and broadcasting.
					mUnReadMessage = message;
					InboxMessageDbAdapter.keepMessage(message);
					Intent pushIntent = PushBroadcastReceiver.getMessageIntent(message);
					RenvodorApplication.getInstance().sendLocalBroadcast(pushIntent);
				} catch (JsonParseException e) {
					// Any parse or mapping failure drops the message after printing the trace, so
					// nothing is stored or broadcast.
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case 10002:
			// 收到客户端ID
			String cid = bundle.getString("clientid");
			Log.d(TAG, "Got id:" + cid);
			// The server update runs on its own thread because onReceive runs on the main thread,
			// where Android forbids network calls.
			new Thread(new CIDUpdateRunnable(cid)).start();
			// The application is told right away, without waiting for the server update to finish
			// or succeed.
			RenvodorApplication.getInstance().onReceiveClientID(cid);
			break;

		default:
			break;
		}
	}

	/**
	 * Sends one client id to mobile.update_device_token. Its client is built at construction, so
	 * it uses the host configured at that moment.
	 */
	class CIDUpdateRunnable implements Runnable {

		private String mCID;
		private XMLRPCClient mClient = new XMLRPCClient(AppConfig.mXmlRpcHost);

		public CIDUpdateRunnable(String cid) {
			mCID = cid;
		}

		@Override
		public void run() {
			try {
				mClient.call("mobile.update_device_token", mCID);
			} catch (XMLRPCException e) {
				// A failed update is only printed, and the thread then ends.
				e.printStackTrace();
			}

		}

	}

}

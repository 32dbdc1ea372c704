/*
 * Lets the user send either a web page link or an image to a WeChat chat or to the WeChat
 * timeline. The two factories pack the share type, the page fields and a PNG-encoded bitmap into
 * the arguments. onCreateDialog builds the view through onCreateView, which decodes those
 * arguments into fields. onClick then builds the matching request, sets its scene and sends it
 * through the api registered in onCreate. Each click closes the dialog, whether or not a request
 * was sent.
 */
package com.renvodor.carservice.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.renvodor.carservice.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

public class FragmentAlertShare extends FragmentAlertDialog implements View.OnClickListener {
	
	private Bitmap mBitmap;
	private String mURL;
	private String mTitle;
	private String mDesc;
	private String mType;
	
	private View mPengyouquan;
	private View mWeixin;
	
	/**
	 * Side length in pixels of the square thumbnail attached to each request.
	 */
	static int THUMB_SIZE = 120;
	
	public IWXAPI api;
	
	/**
	 * Builds a link share from mURL, mTitle and mDesc, adding a thumbnail only when a page image
	 * was supplied; the caller sets the scene.
	 */
	SendMessageToWX.Req buildWebRequest() {
		WXWebpageObject webpageObject = new WXWebpageObject();
		webpageObject.webpageUrl = mURL;
		
		WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
		mediaMessage.title = mTitle;
		mediaMessage.description = mDesc;
		if (mBitmap != null) {
			// Width and height are both THUMB_SIZE, so a 300 by 150 image becomes 120 by 120 and
			// its aspect ratio is not kept.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(mBitmap, THUMB_SIZE, THUMB_SIZE, true);
			mediaMessage.setThumbImage(thumbBmp);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Tags each request with its type prefix and the send time as its transaction id.
		req.transaction = "web" + System.currentTimeMillis();
		req.message = mediaMessage;
		
		return req;
	}
	
	/**
	 * Sends the full bitmap with a square thumbnail; mBitmap must be non-null, which holds for
	 * image instances.
	 */
	SendMessageToWX.Req buildImageRequest() {
		WXImageObject imgObj = new WXImageObject(mBitmap);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		Bitmap thumbBmp = Bitmap.createScaledBitmap(mBitmap, THUMB_SIZE, THUMB_SIZE, true);
		
		msg.setThumbImage(thumbBmp);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		return req;
	}

	public static FragmentAlertShare newWebInstance(String URL, String title, String desc, Bitmap bitmap) {
		FragmentAlertShare f = new FragmentAlertShare();
		f.setTitle("分享");

		Bundle args = new Bundle();
		
		args.putString("type", "web");
		args.putString("url", URL);
		args.putString("pagetitle", title);
		args.putString("desc", desc);
		
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 0 is ignored; storing the bytes in the
			// arguments lets the image survive fragment recreation.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			args.putByteArray("bitmap", baos.toByteArray());
		}

		f.setArguments(args);
		
		return f;
	}

	/**
	 * Unlike the web factory, this one requires a non-null bitmap, since it compresses it
	 * unconditionally.
	 */
	public static FragmentAlertShare newImageInstance(Bitmap bitmap) {
		FragmentAlertShare f = new FragmentAlertShare();
		f.setTitle("分享");
		
		Bundle args = new Bundle();
		
		args.putString("type", "image");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
		args.putByteArray("bitmap", baos.toByteArray());
		
		f.setArguments(args);
		
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers the app id with WeChat so that the sendReq calls in onClick can go through.
		api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.widget_share, null);

		mPengyouquan = view.findViewById(R.id.pengyouquan);
		mWeixin = view.findViewById(R.id.weixin);
		
		mPengyouquan.setOnClickListener(this);
		mWeixin.setOnClickListener(this);
		
		// Both factories always set the type; each branch fills the fields that the matching build
		// method reads.
		mType = getArguments().getString("type");
		if (mType.equals("web")) {
			mTitle = getArguments().getString("pagetitle");
			mDesc = getArguments().getString("desc");
			mURL = getArguments().getString("url");

			byte[] data = getArguments().getByteArray("bitmap");
			if (data != null) {
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} else {
				mBitmap = null;
			}
		} else if (mType.equals("image")) {
			byte[] data = getArguments().getByteArray("bitmap");
			mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Fills the share fields as a side effect, so onClick can work only after this dialog has
		// been created.
		View view = onCreateView(getActivity().getLayoutInflater());

		// The caption that the factories set; a web share keeps its page title under "pagetitle".
		String title = getArguments().getString("title");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (title != null) {
			builder.setTitle(title);
		}

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				doNegativeClick();
			}
		});

		return builder.setView(view).create();
	}

	@Override
	public void onClick(View v) {
		// Both rows build the same request for the current type and differ only in scene: session
		// sends to a chat, timeline posts to the timeline feed. An unknown type sends nothing.
		switch (v.getId()) {
		case R.id.weixin:
			if (mType.equals("web")) {
				SendMessageToWX.Req req = buildWebRequest();
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			} else if (mType.equals("image")) {
				SendMessageToWX.Req req = buildImageRequest();
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			}
			break;
		case R.id.pengyouquan:
			if (mType.equals("web")) {
				SendMessageToWX.Req req = buildWebRequest();
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			} else if (mType.equals("image")) {
				SendMessageToWX.Req req = buildImageRequest();
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			}
			break;
		default:
			break;
		}
		dismiss();
	}
}

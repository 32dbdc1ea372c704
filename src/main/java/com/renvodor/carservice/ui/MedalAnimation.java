/*
 * Full-screen reward notice that reads the pending event from AppUser.mEvent. It shows the badge
 * entry ("huizhang") or, when there is none, the points entry ("jifen"), with an image from the
 * assets trophy folder that bobs up and down. A background thread waits three seconds and messages
 * the handler, which finishes the activity; any key press or touch finishes it sooner. If neither
 * entry exists, the layout is shown unchanged and still closes on the same timer.
 */
package com.renvodor.carservice.ui;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renvodor.carservice.R;
import com.renvodor.entity.AppUser;
import com.renvodor.util.Base64Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MedalAnimation extends SherlockFragmentActivity {
	private ImageView image;
	private TextView mHuizhang;
	private TextView mCoin;

	/**
	 * 获取asset目录下的图片，并设置到ImageView中
	 * 
	 * @param iv
	 *            ImageView对象
	 * @param fileName
	 *            文件名
	 */
	public void setAssetImage(ImageView iv, String fileName) {
		// Reads a bitmap from the assets "trophy" folder with default decode options; the stream
		// is closed right after decoding, before the bitmap is set on the view.
		AssetManager am = getAssets();
		InputStream is = null;

		try {
			is = am.open("trophy/" + fileName);

		} catch (IOException e) {
			e.printStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		iv.setImageBitmap(bmp);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setTitle("积分与成就");
		setContentView(R.layout.animation_medal);
		image = (ImageView) findViewById(R.id.image);
		mHuizhang = (TextView) findViewById(R.id.huizhang);
		mCoin = (TextView) findViewById(R.id.coin);
		
		Map<String, String> jifen = (Map<String, String>) AppUser.mEvent.get("jifen");
		Map<String, String> huizhang = (Map<String, String>) AppUser.mEvent.get("huizhang");
		
		// The badge entry takes priority; a points entry is shown only when no badge entry is
		// present. String.valueOf turns a missing value into the text "null".
		if (null != huizhang) {
			String huizhangName = Base64Util.decode(huizhang.get("huizhangName"));
			String huizhangCoin = String.valueOf(huizhang.get("huizhangCoin"));
			String huizhangIndex = String.valueOf(huizhang.get("huizhangIndex"));

			// The index picks the image: index 3 loads trophy/trophies_3.png.
			setAssetImage(image, "trophies_" + huizhangIndex + ".png");
			int left = image.getLeft();
			int top = image.getTop();
			// 持续上下移动效果
			TranslateAnimation translateAnimation = new TranslateAnimation(left, left, top, top - 100);
			// Each leg lasts 500 ms; REVERSE with INFINITE repeats makes the image travel 100
			// pixels up and back until the activity finishes.
			translateAnimation.setDuration(500);
			translateAnimation.setRepeatCount(Animation.INFINITE);
			translateAnimation.setRepeatMode(Animation.REVERSE);
			image.setAnimation(translateAnimation);
			translateAnimation.start();

			mHuizhang.setText("获得徽章" + huizhangName);
			mCoin.setText("增加" + huizhangCoin + "积分");
			

		} else if (null != jifen) {
			String action = Base64Util.decode(jifen.get("action"));
			String coinChanged = String.valueOf(jifen.get("coinChanged"));
			setAssetImage(image, "trophy_coin.png");
			int left = image.getLeft();
			int top = image.getTop();
			// 持续上下移动效果
			TranslateAnimation translateAnimation = new TranslateAnimation(left, left, top, top - 100);
			translateAnimation.setDuration(500);
			translateAnimation.setRepeatCount(Animation.INFINITE);
			translateAnimation.setRepeatMode(Animation.REVERSE);
			image.setAnimation(translateAnimation);
			translateAnimation.start();

			mHuizhang.setText(action);
			mCoin.setText("增加" + coinChanged + "积分");

		}
		
		// Sends a message after 3 seconds, and the handler closes the activity. The thread ends
		// once the message is sent.
		new Thread(new MyThread()).start();
	}

	/**
	 * Sleeps once for 3000 ms, sends one message and leaves the loop; an interrupt during the
	 * sleep is printed and the wait starts again.
	 */
	public class MyThread implements Runnable {
		public void run() {
			while (true) {
				try {
					// 此处使线程暂停3秒
					Thread.sleep(3000);
					// 定义消息
					Message m = new Message();
					// 关键一句，设置消息what值
					m.what = 1;
					handler.sendMessage(m);
					break;
				} catch (InterruptedException e) {
				
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Created as a field on the main thread, so it is bound to the main looper and finish runs
	 * there; the message's what value is not checked.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			finish();
		}
	};

	/**
	 * Any key closes the screen, and the event still goes on to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 finish();
		return super.onKeyDown(keyCode, event);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 finish();
		return super.onTouchEvent(event);
	}
}

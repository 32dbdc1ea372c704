/*
 * Tests user and car settings, the brand and city lists, and hardware binding for a fresh account
 * seeded with the name 小李. Flows run through the real login screen and the bottom menu. List
 * pickers that are started for a result are launched by pick, and their result is handed back with
 * receiveResult. Dialog fragments are found by tag through nested child fragment managers. Saved
 * values are checked in the backend's user maps and again after relogin logs out and back in.
 */
package com.renvodor.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.renvodor.carservice.ui.account.ActivityAccount;
import com.renvodor.carservice.ui.widget.ActivityBrandList;
import com.renvodor.standin.AccountMethods;
import com.renvodor.standin.Backend;
import com.renvodor.standin.Backend.User;
import com.renvodor.widget.WheelView;

/** User settings, car settings with the brand list and pickers, the city list, hardware binding. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * These are view ids of the bottom menu items, looked up under ray_menu by tab.
	 */
	private static final int MENU_CARCENTER = 1;
	private static final int MENU_OBD = 2;
	private static final int MENU_PERSIONAL = 4;

	private Backend mBackend;
	private User mUser;

	@Before
	public void setUp() {
		// Starting and resetting the backend gives every test a clean backend with only this new
		// user added.
		mBackend = Backend.start();
		mBackend.reset();
		mUser = mBackend.newUser("13900000001", "secret");
		AccountMethods.seed(mUser, "小李");
	}

	private Activity login() {
		return Screens.login(mUser.mMobile, mUser.mPassword);
	}

	private static Activity tab(Activity main, int id) {
		// Searching under ray_menu limits the lookup to the menu, and returning main lets calls be
		// chained, as in tab(tab(login(), MENU_OBD), MENU_PERSIONAL).
		main.findViewById(R.id.ray_menu).findViewById(id).performClick();
		Screens.idle(0);
		return main;
	}

	/** Taps the action bar item or row that shows text. */
	private static void tap(Activity activity, String text) {
		// The first matching TextView in depth-first order is tapped; if none matches, find
		// returns null and the click throws.
		find(activity.getWindow().getDecorView(),
				v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).performClick();
		Screens.idle(0);
	}

	private static View find(View view, Predicate<View> test) {
		// Depth-first and pre-order: the view itself is tested before its children, and the first
		// match wins.
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static DialogFragment dialog(Activity main, String tag) {
		// The tag is searched through the whole fragment tree, since settings dialogs are shown
		// from nested screens.
		return (DialogFragment) find(((FragmentActivity) main).getSupportFragmentManager(), tag);
	}

	private static Fragment find(FragmentManager fm, String tag) {
		// The manager's own tag lookup comes first, then each added child's manager recursively,
		// stopping at the first match.
		Fragment found = fm.findFragmentByTag(tag);
		for (int i = 0; found == null && fm.getFragments() != null && i < fm.getFragments().size(); i++) {
			Fragment child = fm.getFragments().get(i);
			if (child != null && child.isAdded()) {
				found = find(child.getChildFragmentManager(), tag);
			}
		}
		return found;
	}

	/** The text of the notice (FragmentAlertMessage) shown under tag. */
	private static String notice(Activity main, String tag) {
		DialogFragment notice = dialog(main, tag);
		// The notice's text is read as the AlertDialog's title; null means no fragment under that
		// tag.
		return notice == null ? null : String.valueOf(shadowOf((AlertDialog) notice.getDialog()).getTitle());
	}

	/** Runs the activity that main started for a result, taps row text in its list, and hands the result back. */
	private static Activity pick(Activity main, String text) throws Exception {
		IntentForResult request = request(main);
		// The picker class is taken from the request's component and started with the same intent,
		// as the system would do.
		Activity list = Screens.start(Class.forName(request.intent.getComponent().getClassName())
				.asSubclass(Activity.class), request.intent);
		ListView rows = (ListView) list.findViewById(R.id.citylist);
		// The row is clicked by adapter position with a null view; the picker must finish, and its
		// result code and intent go back to main.
		rows.performItemClick(null, position(rows.getAdapter(), text), 0);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Screens.idle(0);
		return list;
	}

	/** The activity that main asked for last, taken off both lists of started activities. */
	private static IntentForResult request(Activity main) {
		// Draining the plain list too means a later getNextStartedActivity will not see this
		// request again.
		shadowOf(main).getNextStartedActivity();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static int position(ListAdapter adapter, String text) {
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are compared with equals against text, so the adapter's items must be the row
			// strings themselves.
			if (text.equals(adapter.getItem(i))) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Logs out with the personal centre's menu and logs in again; answers the personal centre. */
	private Activity relogin(Activity main) {
		tab(main, MENU_PERSIONAL);
		tap(main, "退出");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logging out must finish the main screen before the intents it started are read.
		Screens.waitFor(() -> main.isFinishing());
		// the login screen follows (and any reward screen that a save started before)
		List<String> started = new ArrayList<String>();
		// Every queued start is drained; the login screen must come first, and a reward screen may
		// follow it.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;) {
			started.add(next.getComponent().getClassName());
		}
		assertEquals(ActivityAccount.class.getName(), started.get(0));
		// The new session opens on the personal centre so callers can read it directly.
		return tab(login(), MENU_PERSIONAL);
	}

	private static void back(Activity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.idle(0);
	}

	@Test
	public void userSettingsAreSavedAndShownAfterANewLogin() throws Exception {
		// the OBD section is opened first, so the personal centre is not the second tab made
		Activity main = tab(tab(login(), MENU_OBD), MENU_PERSIONAL);
		Screens.click(main, R.id.avatar);
		Screens.type(main, R.id.name, "老李");
		Screens.type(main, R.id.sign, "开车不喝酒");
		Screens.click(main, R.id.genderrow);
		// In the gender dialog, the female row sets the value that shows as 女 after relogin.
		dialog(main, "gender").getDialog().findViewById(R.id.femalerow).performClick();
		Screens.click(main, R.id.birthdayrow);
		AlertDialog date = (AlertDialog) dialog(main, "date").getDialog();
		((DatePicker) date.findViewById(R.id.datepicker)).updateDate(1985, 4, 20);
		// DatePicker months count from zero, so the 4 set above is May and the birthday later
		// reads 1985-05-20.
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.click(main, R.id.cityrow);
		pick(main, "北京市");
		// avatar: a gallery picture, then cropped
		Screens.click(main, R.id.avatarrow);
		// The avatar dialog's first item starts the gallery pick, whose result then triggers a
		// crop request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult gallery = request(main);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = request(main);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		// The crop result carries a 32×32 bitmap in the data extra, which the save must send as
		// bytes.
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Screens.idle(0);
		tap(main, "保存");
		// The save answer arrives in the background; its notice is shown under the tag message.
		Screens.waitFor(() -> notice(main, "message") != null);
		assertEquals("用户设置保存成功", notice(main, "message"));
		assertTrue(mUser.mProfile.get("avatar") instanceof byte[]);

		// Back leaves the settings screen before logging out through the personal centre's menu.
		back(main);
		Activity again = relogin(main);
		List<String> texts = Screens.texts(again);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("老李", "开车不喝酒")));
		// After the new login the avatar must come back from the backend as the view's background.
		assertNotNull(((ImageView) again.findViewById(R.id.avatar)).getBackground());
		Screens.click(again, R.id.avatar);
		assertEquals(Arrays.asList("北京市", "1985-05-20", "女"), Arrays.asList(
				text(again, R.id.city), text(again, R.id.birthday), text(again, R.id.gender)));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void brandListShowsItsSectionsInOrderWithLogos() {
		// The brand list is started on its own, without the settings screen that would normally
		// ask for it.
		Activity brands = Screens.start(ActivityBrandList.class, null);
		ListView rows = (ListView) brands.findViewById(R.id.citylist);
		List<String> sections = new ArrayList<String>();
		List<String> bBrands = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			// Section headers are plain TextViews, while brand rows hold an image and a name;
			// every brand row must have a decoded bitmap.
			if (row instanceof TextView) {
				sections.add(((TextView) row).getText().toString());
			} else {
				assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap());
				// Brands are collected while exactly two headers have been seen, which is the B
				// section.
				if (sections.size() == 2) {
					bBrands.add(((TextView) row.findViewById(R.id.name)).getText().toString());
				}
			}
		}
		assertEquals(Arrays.asList("A", "B", "C", "D", "F", "G", "H", "J", "K", "L", "M", "N", "O", "Q", "R",
				"S", "W", "X", "Y", "Z"), sections);
		// within a letter the brands go by pinyin
		assertEquals(Arrays.asList("保时捷", "宝马", "奔驰", "本田", "比亚迪", "标致", "别克"), bBrands);
	}

	@Test
	public void carSettingsAreSavedAndUsedByThePersonalCentre() throws Exception {
		Activity main = tab(login(), MENU_PERSIONAL);
		Screens.click(main, R.id.car);
		// the screen's own checks: no model or trim before a brand
		Screens.click(main, R.id.trimrow);
		// Without a brand, the trim row only shows an alert, which is dismissed so later lookups
		// find fresh dialogs.
		assertEquals("请先设置品牌", notice(main, "alert"));
		dialog(main, "alert").dismiss();
		Screens.click(main, R.id.brandrow);
		pick(main, "大众");
		// The wheels are set to year index 1 and trim index 1, which fills both the trim and the
		// capacity.
		chooseTrim(main, "速腾", 1, 1);
		assertEquals("2014款 1.4TSI 自动豪华型", text(main, R.id.trim));
		assertEquals("55", text(main, R.id.capacity));
		// The plate is typed in lower case but must be shown as 京A12345 on the personal centre.
		Screens.type(main, R.id.carno, "京a12345");
		Screens.type(main, R.id.engineno, "EA211");
		// The VIN is typed in lower case and must be stored in upper case.
		Screens.type(main, R.id.vin, "lsvab2bj0e2000001");
		tap(main, "保存");
		Screens.waitFor(() -> "车辆设置保存成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		assertEquals("1017", mUser.mData.get("trimId"));
		assertEquals("LSVAB2BJ0E2000001", mUser.mProfile.get("VIN"));
		back(main);
		assertTrue(Screens.texts(main).contains("京A12345"));
		Activity again = relogin(main);
		assertTrue(Screens.texts(again).contains("京A12345"));
		Screens.click(again, R.id.car);
		// After relogin every car field comes back from the backend, including the fuel 93 that
		// the trim sets.
		assertEquals(Arrays.asList("大众", "速腾", "2014款 1.4TSI 自动豪华型", "93", "55"), Arrays.asList(
				text(again, R.id.brand), text(again, R.id.model), text(again, R.id.trim),
				text(again, R.id.fuel), text(again, R.id.capacity)));
		// with brand, model and trim set, the car centre opens the maintenance plan
		Screens.click(tab(again, MENU_CARCENTER), R.id.maintain);
		// Brand, model and trim are all set, so the car centre's maintain row opens the plan
		// instead of an alert.
		assertEquals("车型标准保养建议", again.getTitle().toString());
	}

	@Test
	public void pastedVinLosesOnlyWhatIsNotAllowed() {
		Activity main = tab(login(), MENU_PERSIONAL);
		Screens.click(main, R.id.car);
		// The space is dropped and the letters are raised, so only characters the field does not
		// allow are removed.
		Screens.type(main, R.id.vin, "lsvab2bj 0e2000001");
		assertEquals("LSVAB2BJ0E2000001", text(main, R.id.vin));
	}

	/** Picks model in the array picker, then the year and trim rows on the wheels. */
	private static void chooseTrim(Activity main, String model, int year, int trim) {
		Screens.click(main, R.id.modelrow);
		// The model list dialog is waited for, since it appears only after the brand's models are
		// ready.
		Screens.waitFor(() -> dialog(main, "carmodel") != null);
		ListView models = (ListView) dialog(main, "carmodel").getDialog().findViewById(R.id.list);
		models.performItemClick(null, position(models.getAdapter(), model), 0);
		Screens.idle(0);
		Screens.click(main, R.id.trimrow);
		AlertDialog wheels = (AlertDialog) dialog(main, "cartrim").getDialog();
		((WheelView) wheels.findViewById(R.id.model)).setCurrentItem(year);
		((WheelView) wheels.findViewById(R.id.trim)).setCurrentItem(trim);
		// Confirming the wheels applies both wheel positions to the trim field.
		wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
	}

	@Test
	public void aTrimOfAnEarlierModelIsNotSent() throws Exception {
		Activity main = tab(login(), MENU_PERSIONAL);
		Screens.click(main, R.id.car);
		Screens.click(main, R.id.brandrow);
		pick(main, "大众");
		chooseTrim(main, "速腾", 1, 1);
		Screens.click(main, R.id.modelrow);
		ListView models = (ListView) dialog(main, "carmodel").getDialog().findViewById(R.id.list);
		// Choosing another model must clear the trim, so the save sends no trimId and an empty
		// carSerial.
		models.performItemClick(null, position(models.getAdapter(), "帕萨特"), 0);
		Screens.idle(0);
		assertEquals("", text(main, R.id.trim));
		tap(main, "保存");
		Screens.waitFor(() -> "车辆设置保存成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(mUser.mData.get("trimId"));
		assertEquals("", Backend.unb64(mUser.mProfile.get("carSerial")));
	}

	@Test
	public void aTrimOfAnEarlierBrandIsNotSent() throws Exception {
		Activity main = tab(login(), MENU_PERSIONAL);
		Screens.click(main, R.id.car);
		Screens.click(main, R.id.brandrow);
		pick(main, "大众");
		chooseTrim(main, "速腾", 1, 1);
		Screens.click(main, R.id.brandrow);
		// Changing the brand also clears the trim picked for the earlier brand.
		pick(main, "本田");
		assertEquals("", text(main, R.id.trim));
		tap(main, "保存");
		Screens.waitFor(() -> "车辆设置保存成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(mUser.mData.get("trimId"));
	}

	@Test
	public void hardwareIsBoundOnTheAdapterScreen() {
		Activity main = tab(login(), MENU_OBD);
		// The connection state is found by its content description; confirming the alert that
		// follows opens the adapter screen.
		find(main.getWindow().getDecorView(), v -> "连接状态".equals(v.getContentDescription())).performClick();
		Screens.idle(0);
		((AlertDialog) dialog(main, "alert").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
		// Seven characters are refused with 序列号为8位 before any mobile.bind_sn call.
		Screens.type(main, R.id.serialnum, "ab12cd3");
		tap(main, "绑定");
		assertEquals("序列号为8位", notice(main, "message"));
		assertFalse(mBackend.mCalls.contains("mobile.bind_sn"));
		Screens.type(main, R.id.serialnum, "ab12cd34");
		tap(main, "绑定");
		// A successful bind removes the serial field, and the serial is stored in upper case.
		Screens.waitFor(() -> main.findViewById(R.id.serialnum) == null);
		assertEquals("AB12CD34", mUser.mData.get("SN"));
		tab(main, MENU_PERSIONAL);
		assertTrue(Screens.texts(main).contains("AB12CD34"));
		// Once a serial is bound, the personal centre shows the sign-in control.
		assertEquals(View.VISIBLE, main.findViewById(R.id.qiandaoFlag).getVisibility());
	}

	@Test
	public void hardwareIsBoundFromThePersonalCentreAndStaysAfterANewLogin() {
		// A second account already holds AB12CD34, so the backend must refuse it for this user.
		mBackend.newUser("13900000002", "secret").mData.put("SN", "AB12CD34");
		Activity main = tab(login(), MENU_PERSIONAL);
		// Nine characters are refused just like seven, by the same length notice.
		enterSerial(main, "AB12CD345");
		assertEquals("序列号为8位", notice(main, "message"));
		// a serial that another account holds is refused by the backend
		enterSerial(main, "AB12CD34");
		Screens.waitFor(() -> "该序列号已被其他账号绑定".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		enterSerial(main, "AB12CD35");
		Screens.waitFor(() -> Screens.texts(main).contains("AB12CD35"));
		assertTrue(Screens.texts(relogin(main)).contains("AB12CD35"));
	}

	private static void enterSerial(Activity main, String serial) {
		// The hardware row opens a text dialog; its positive button submits the serial.
		Screens.click(main, R.id.hardware);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.textedit)).setText(serial);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
	}
}

package com.renvodor.carservice;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app's screens under Robolectric as a user would: start, wait for answers, read and tap. */
public final class Screens {

	private Screens() {
	}

	/** Runs the main looper's due work, and what comes due within ms. */
	public static void idle(long ms) {
		// Moves the paused looper's clock forward, running tasks that come due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets background work (server calls on AsyncTask threads) finish, running the main looper meanwhile. */
	public static void waitFor(BooleanSupplier done) {
		// At most 1200 rounds: up to 30 s of real sleep for background threads and 24 s of looper
		// time to deliver their results.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			idle(20);
		}
		// Checked once more so a condition met in the last round still passes.
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out waiting");
		}
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Runs work that the start-up posted to the looper.
		idle(0);
		return controller.get();
	}

	/** Starts the activity that from asked for last, as the system would. */
	public static Activity follow(Activity from) {
		// Taking the intent removes it from the queue, so each started activity is followed once.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		try {
			// Needs an explicit component; an intent without one throws here.
			return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts a user sees on the screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Views that are not VISIBLE are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts are left out, so the list holds only texts a user would see.
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Logs in through the login screen as a user does, and opens the main screen that follows. */
	public static Activity login(String mobile, String password) {
		final Activity account = start(com.renvodor.carservice.ui.account.ActivityAccount.class, null);
		type(account, R.id.mobile, mobile);
		type(account, R.id.password, password);
		click(account, R.id.login);
		// peek leaves the intent queued, so follow can take it.
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		return follow(account);
	}

	/** The view under view that shows text, or null. */
	public static View find(View view, String text) {
		// Whole-text match, depth-first, first hit; unlike texts(), hidden views are searched as
		// well.
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null) {
			// For ids that are not resources, such as the menu numbers, this name lookup throws
			// instead.
			throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
		}
		view.performClick();
		idle(0);
	}
}

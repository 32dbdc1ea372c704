/*
 * Drives the launch screen under Robolectric with the Backend reset before each test. It checks
 * that the splash opens the login screen only after its timed sweep, that a second launch in the
 * same process forwards at once, and that pressing back during the sweep starts nothing. Screens
 * advances the clock and follows the next started intent.
 */
package com.renvodor.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renvodor.carservice.ui.account.ActivityAccount;
import com.renvodor.carservice.ui.main.ActivityStart;
import com.renvodor.standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Each test starts from the Backend's reset state, so users and calls changed by an
		// earlier test do not carry over.
		Backend.start().reset();
	}

	/** The splash sweeps, then the login screen shows; a second open in the same process skips the sweep. */
	@Test
	public void startReachesLoginScreen() {
		final Activity splash = Screens.start(ActivityStart.class, null);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// One second of idling is not enough for the sweep, so nothing has been started yet.
		Screens.idle(1000);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		Screens.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity next = Screens.follow(splash);
		assertEquals(ActivityAccount.class, next.getClass());
		assertEquals("登录", next.getTitle().toString());
		assertTrue(Screens.texts(next).containsAll(java.util.Arrays.asList("忘记密码？", "体验", "注册")));
		assertTrue(splash.isFinishing());

		// In the same process the splash forwards while it is created, with no idling, and
		// finishes itself.
		Activity again = Screens.start(ActivityStart.class, null);
		assertEquals(ActivityAccount.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/** Back during the sweep closes the splash, and the sweep opens no screen after it. */
	@Test
	public void backDuringTheSplashOpensNothing() {
		Activity splash = Screens.start(ActivityStart.class, null);
		Screens.idle(500);
		// Back is sent as a key-down followed by a key-up.
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Ten seconds is well past the sweep, so any forward it still had pending would have fired
		// by now.
		Screens.idle(10000);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).peekNextStartedActivity());
	}
}

package com.renvodor.carservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renvodor.carservice.ui.main.ActivityStart;
import com.renvodor.standin.Backend;

/**
 * The start command (mvn -q test -Dtest=StartApp): starts the backend stand-in, opens the launcher under
 * Robolectric, lets the splash run to its end and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Backend.start();
		final Activity splash = Screens.start(ActivityStart.class, null);
		System.out.println("SCREEN " + splash.getClass().getSimpleName());
		// The splash starts no screen right away, so the printout waits until it has started one
		// before following it.
		Screens.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity next = Screens.follow(splash);
		System.out.println("SCREEN " + next.getClass().getName());
		System.out.println("TITLE " + next.getTitle());
		for (String text : Screens.texts(next)) {
			System.out.println("TEXT " + text);
		}
	}
}

/*
 * Backend stand-in (see Backend): the cloud server's methods for the app's background jobs. mobile.check_version
 * answers the newest of the published app releases (each release's APK is served for download), and
 * mobile.commit_crash_report stores the crash reports the app sends, as the JSON it sends them in.
 */
package com.renvodor.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class BackgroundMethods {

	/** One published release: its version code and name, its notes and where its APK is served. */
	public static class Release {
		public final int mCode;
		public final String mName;
		public final String mNotes;
		public final String mPath;

		Release(int code, String name, String notes) {
			mCode = code;
			mName = name;
			mNotes = notes;
			mPath = "/download/carservice-" + name + ".apk";
		}
	}

	static void install(final Backend backend) {
		final List<Release> releases = backend.shared("releases", new ArrayList<Release>());
		final List<Map<String, Object>> crashReports = backend.shared("crashReports", Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
		// The release the app in this tree is (AndroidManifest.xml: versionCode 10, versionName 1.0.10).
		release(backend, 10, "1.0.10", "首个正式版本");

		backend.add("mobile.check_version", (user, p) -> {
			Release latest = null;
			synchronized (releases) {
				for (Release release : releases) {
					if (latest == null || release.mCode > latest.mCode) {
						latest = release;
					}
				}
			}
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("version", latest.mName);
			answer.put("versionCode", String.valueOf(latest.mCode));
			answer.put("url", Backend.HOST + latest.mPath);
			answer.put("message", Backend.b64(latest.mNotes));
			return answer;
		});
		backend.add("mobile.commit_crash_report", (user, p) -> {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> report = new ObjectMapper().readValue(String.valueOf(p[0]), Map.class);
				crashReports.add(report);
			} catch (IOException e) {
				throw Backend.fault(400, "错误报告格式不正确");
			}
			return Boolean.TRUE;
		});
	}

	/** Publishes a release: check_version offers it while it is the newest, and its APK is served. */
	public static Release release(Backend backend, int code, String name, String notes) {
		Release release = new Release(code, name, notes);
		byte[] apk = new byte[64 * 1024];
		Arrays.fill(apk, (byte) code);
		backend.page(release.mPath, apk);
		List<Release> releases = backend.shared("releases", new ArrayList<Release>());
		synchronized (releases) {
			releases.add(release);
		}
		return release;
	}

	/** The crash reports received, oldest first, each the report's JSON object. */
	public static List<Map<String, Object>> crashReports(Backend backend) {
		return backend.shared("crashReports", Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
	}
}

/*
 * Covers the start-up gates before recording: the one-time consent stored as A in PV_POLICY,
 * closing when the server cannot be reached or recording is closed, the per-sex quota checked
 * after the sex choice, and storing the speaker's details with a fresh session.
 */
package com.soldatra.serverRecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Consent, server check, sex quota and the speaker's details. */
public class StartTest extends AppTestBase {
	@Test
	public void consentIsAskedOnceAndDecliningCloses() throws Exception {
		// No server is started here, and declining consent finishes the activity without saving A.
		MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(awaitDialog("개인정보활용동의"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());
		assertFalse(prefs("PV_POLICY").getBoolean("A", false));

		startServer(500, 500, 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		click(awaitDialog("개인정보활용동의"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs("PV_POLICY").getBoolean("A", false));
		awaitDialog("성별 선택");

		// With A saved, a later start skips consent and goes straight to the sex choice.
		Robolectric.buildActivity(MainActivity.class).setup();
		awaitDialog("성별 선택");
	}

	@Test
	public void noServerCloses() throws Exception {
		MainActivity activity = startApp();
		await(activity::isFinishing);
		assertEquals("서버에서 데이터를 수신하지 못하여 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closedRecordingClosesWithoutSexChoice() throws Exception {
		// One stored upload with a third server limit of 1 closes recording before any dialog is
		// shown.
		startServer(500, 500, 1);
		upload("F");
		MainActivity activity = startApp();
		await(activity::isFinishing);
		assertEquals("녹음이 마감되어 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sexAtItsMaximumCloses() throws Exception {
		// With the first server limit at 0, confirming the default choice gives the male-closed
		// toast and no next activity starts.
		startServer(0, 500, 0);
		MainActivity activity = startApp();
		AlertDialog dialog = awaitDialog("성별 선택");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("남성 녹음은 마감되었습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void detailsComeBackAndStartIsEnabled() throws Exception {
		startServer(0, 500, 0);
		MainActivity activity = readyToRecord(1, "abc", 1, 1, 3);
		SharedPreferences pref = prefs("PV_REC");
		assertEquals("abc", pref.getString("name", null));
		assertFalse(pref.getBoolean("sex", true));
		assertEquals(3, pref.getInt("age", -1));
		assertEquals(1, pref.getInt("area", -1));
		assertEquals(1, pref.getInt("corp", -1));
		// A new session sets CONTINUE, starts LASTINDEX at 0 and creates its directory.
		assertTrue(pref.getBoolean("CONTINUE", false));
		assertEquals(0, pref.getInt("LASTINDEX", -1));
		assertTrue(pvrec("F3KWLG-abc").isDirectory());
		assertTrue(button(activity, R.id.btnRecordStart).isEnabled());
	}
}

/*
 * Exercises zipping and uploading a finished session against a local test server. A completed
 * session is zipped, and the zip's path is kept under DATA in PV_REC until the upload succeeds. A
 * failed send leaves that path in place, and on the next start the app offers to resend the zip or
 * delete it. Outcomes are read from the send dialog's message and from the .properties and .zip
 * pairs the server leaves in serverData.
 */
package com.soldatra.serverRecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending the session, and resending a zip not yet sent. */
public class SendingTest extends AppTestBase {
	/**
	 * Records a whole female session: the loop counts down from the row count, so recordOne runs
	 * exactly once per prompt.
	 */
	MainActivity recordedSession() throws Exception {
		startServer(500, 500, 0);
		feedSamples();
		MainActivity activity = readyToRecord(1, "abc", 1, 1, 3);
		for (int n = ((ListView) activity.findViewById(R.id.listRecord)).getCount(); n > 0; n--)
			recordOne(activity);
		return activity;
	}

	/**
	 * Waits for the data-send dialog, then polls its message until it equals the expected outcome
	 * text.
	 */
	static AlertDialog awaitOutcome(String message) throws InterruptedException {
		AlertDialog dialog = awaitDialog("데이터 전송");
		await(() -> shadowOf(dialog).getMessage().toString().equals(message));
		return dialog;
	}

	/** The details stored with each upload the server holds. */
	Properties[] stored() throws Exception {
		// Each upload leaves a .properties file beside a .zip of the same name, and that zip must
		// hold at least one entry.
		File[] files = serverData.listFiles((dir, name) -> name.endsWith(".properties"));
		Properties[] uploads = new Properties[files.length];
		for (int i = 0; i < files.length; i++) {
			uploads[i] = new Properties();
			try (FileInputStream in = new FileInputStream(files[i])) {
				uploads[i].load(in);
			}
			assertTrue(new ZipFile(files[i].getPath().replace(".properties", ".zip")).size() > 0);
		}
		return uploads;
	}

	@Test
	public void sessionIsZippedAndSent() throws Exception {
		MainActivity activity = recordedSession();
		int count = ((ListView) activity.findViewById(R.id.listRecord)).getCount();
		button(activity, R.id.btnSend).performClick();
		File zip = pvrec("F3KWLG-abc.zip");
		// DATA already holds the zip path when the click returns, and the zip has one entry per
		// prompt.
		assertEquals(zip.getPath(), prefs("PV_REC").getString("DATA", null));
		assertEquals(count, new ZipFile(zip).size());
		click(awaitOutcome("전송이 완료되었습니다."), AlertDialog.BUTTON_POSITIVE);
		Properties[] uploads = stored();
		assertEquals(1, uploads.length);
		assertEquals("F", uploads[0].getProperty("sex"));
		assertEquals("abc", uploads[0].getProperty("name"));
		// After a successful send DATA is empty or absent, since the default given here is also
		// empty.
		assertEquals("", prefs("PV_REC").getString("DATA", ""));

		AlertDialog exit = awaitDialog("앱 종료확인");
		assertFalse(activity.isFinishing());
		click(exit, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// The server now counts this speaker: with one woman allowed, the next woman is refused.
		server.stop(0);
		startServer(500, 1, 0);
		MainActivity next = startApp();
		AlertDialog sex = awaitDialog("성별 선택");
		// Item 1 of the sex list is the female choice, refused now that the quota of one is used.
		shadowOf(sex).clickOnItem(1);
		click(sex, AlertDialog.BUTTON_POSITIVE);
		assertEquals("여성 녹음은 마감되었습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(next.isFinishing());
	}

	@Test
	public void failedSendKeepsTheAppOpen() throws Exception {
		MainActivity activity = recordedSession();
		server.stop(0);
		button(activity, R.id.btnSend).performClick();
		click(awaitOutcome("전송에 실패하였습니다.\n다시 시도해주세요."), AlertDialog.BUTTON_POSITIVE);
		// After the failure is confirmed the latest dialog is still the send dialog, so no exit
		// prompt follows, and the zip and DATA are kept for a retry.
		assertEquals("데이터 전송", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(activity.isFinishing());
		assertTrue(pvrec("F3KWLG-abc.zip").isFile());
		assertEquals(pvrec("F3KWLG-abc.zip").getPath(), prefs("PV_REC").getString("DATA", null));
	}

	static File unsentZip() throws Exception {
		File zip = pvrec("M2SKSS-abc.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("M2SKSS_001.pcm"));
			out.write(bytes(SAMPLES));
		}
		// Leaves the state of a session whose upload never finished: DATA points at the zip and
		// the speaker details, including model, are stored.
		prefs("PV_REC").edit().putString("DATA", zip.getPath()).putString("name", "abc").putBoolean("sex", true)
				.putInt("age", 2).putInt("area", 0).putInt("corp", 0).putString("model", "X1").commit();
		return zip;
	}

	@Test
	public void unsentZipIsResentOrDeleted() throws Exception {
		startServer(500, 500, 0);
		unsentZip();
		MainActivity activity = startApp();
		AlertDialog offer = awaitDialog("확인");
		assertEquals("전송되지 않은 데이터가 존재합니다. 서버로 전송하시겠습니까?", shadowOf(offer).getMessage().toString());
		click(offer, AlertDialog.BUTTON_POSITIVE);
		click(awaitOutcome("전송이 완료되었습니다."), AlertDialog.BUTTON_POSITIVE);
		Properties[] uploads = stored();
		assertEquals(1, uploads.length);
		// The server's record takes its fields from the stored preferences, with sex true becoming
		// M.
		assertEquals("M", uploads[0].getProperty("sex"));
		assertEquals("abc", uploads[0].getProperty("name"));
		assertEquals("X1", uploads[0].getProperty("model"));
		click(awaitDialog("앱 종료확인"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		File zip = unsentZip();
		startApp();
		// Declining the offer deletes the zip and moves on to the sex choice without uploading.
		click(awaitDialog("확인"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(zip.exists());
		awaitDialog("성별 선택");
		assertEquals(1, stored().length);
	}
}

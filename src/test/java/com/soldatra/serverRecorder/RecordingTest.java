/*
 * Exercises the recording screen under Robolectric by feeding samples through the shadow recorder.
 * Each test checks that the per-prompt PCM file, the list row label and the LASTINDEX progress key
 * in PV_REC move together. Clicking a recorded row opens a dialog whose positive button re-records
 * and whose neutral button plays the prompt back. A session left unfinished is resumed from saved
 * preferences.
 */
package com.soldatra.serverRecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Recording the prompts, a busy microphone, re-recording and listening, resuming. */
public class RecordingTest extends AppTestBase {
	/**
	 * Returns the adapter's text for a row; recorded prompts read like "001 - 녹음완료" and pending
	 * ones like "001번".
	 */
	static String row(MainActivity activity, int position) {
		return ((ListView) activity.findViewById(R.id.listRecord)).getAdapter().getItem(position).toString();
	}

	@Test
	public void recordsEveryPrompt() throws Exception {
		startServer(500, 500, 0);
		feedSamples();
		MainActivity activity = readyToRecord(0, "abc", 0, 0, 2);
		int count = ((ListView) activity.findViewById(R.id.listRecord)).getCount();
		// Prompts count from 1 but rows from 0, so prompt n is row n-1; for n = 1 the file is
		// M2SKSS_001.pcm and LASTINDEX becomes 1.
		for (int n = 1; n <= count; n++) {
			assertFalse(button(activity, R.id.btnSend).isEnabled());
			recordOne(activity);
			assertArrayEquals(bytes(SAMPLES), Files.readAllBytes(pvrec(String.format("M2SKSS-abc/M2SKSS_%03d.pcm", n)).toPath()));
			assertEquals(String.format("%03d - 녹음완료", n), row(activity, n - 1));
			assertEquals(n, prefs("PV_REC").getInt("LASTINDEX", -1));
		}
		// Only after the last prompt does Send open, Start close and CONTINUE get cleared.
		assertTrue(button(activity, R.id.btnSend).isEnabled());
		assertFalse(button(activity, R.id.btnRecordStart).isEnabled());
		assertFalse(prefs("PV_REC").getBoolean("CONTINUE", true));

		((ListView) activity.findViewById(R.id.listRecord)).performItemClick(null, 0, 0);
		click(awaitDialog("이미 녹음되어 있습니다!"), AlertDialog.BUTTON_POSITIVE);
		stopWhenFed(activity);
		assertEquals("재녹음완료!!", message(activity));
		assertFalse(button(activity, R.id.btnRecordStart).isEnabled());
	}

	@Test
	public void busyMicrophoneLetsTheSpeakerRetry() throws Exception {
		startServer(500, 500, 0);
		// Every read fails, which the app reports as the microphone being used by another app.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		MainActivity activity = readyToRecord(0, "abc", 0, 0, 2);
		button(activity, R.id.btnRecordStart).performClick();
		idle(200);
		await(() -> message(activity).startsWith("다른 앱에서 녹음기능을 사용중입니다."));
		// The buttons return to idle and prompt 1 stays pending, so the speaker can retry.
		assertTrue(button(activity, R.id.btnRecordStart).isEnabled());
		assertFalse(button(activity, R.id.btnRecordStop).isEnabled());
		assertEquals("001번", row(activity, 0));
	}

	@Test
	public void recordedRowIsReRecordedOrPlayed() throws Exception {
		startServer(500, 500, 0);
		feedSamples();
		MainActivity activity = readyToRecord(0, "abc", 0, 0, 2);
		ListView list = activity.findViewById(R.id.listRecord);
		recordOne(activity);
		recordOne(activity);
		// Deleting the file means only the re-recording below can recreate it.
		File first = pvrec("M2SKSS-abc/M2SKSS_001.pcm");
		first.delete();

		list.performItemClick(null, 0, 0);
		AlertDialog dialog = awaitDialog("이미 녹음되어 있습니다!");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		stopWhenFed(activity);
		assertEquals("재녹음완료!!", message(activity));
		assertArrayEquals(bytes(SAMPLES), Files.readAllBytes(first.toPath()));
		// Re-recording an earlier prompt neither advances LASTINDEX nor touches the pending third
		// row.
		assertEquals(2, prefs("PV_REC").getInt("LASTINDEX", -1));
		assertEquals("003번", row(activity, 2));

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Captures every buffer the app writes to AudioTrack for comparison with the recorded
		// bytes.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		list.performItemClick(null, 0, 0);
		click(awaitDialog("이미 녹음되어 있습니다!"), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("녹음데이터 청취중!!", message(activity));
		await(() -> message(activity).equals("녹음대기중.."));
		assertArrayEquals(bytes(SAMPLES), played.toByteArray());
		assertTrue(button(activity, R.id.btnRecordStart).isEnabled());

		// Without the file, playback fails immediately and the screen returns to waiting.
		first.delete();
		list.performItemClick(null, 0, 0);
		click(awaitDialog("이미 녹음되어 있습니다!"), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("청취실패!\n녹음대기중..", message(activity));
	}

	@Test
	public void unfinishedSessionResumes() throws Exception {
		prefs("PV_REC").edit().putBoolean("CONTINUE", true).putInt("LASTINDEX", 2).putString("name", "abc")
				.putBoolean("sex", true).putInt("age", 2).putInt("area", 0).putInt("corp", 0).commit();
		feedSamples();
		MainActivity activity = startApp();
		AlertDialog dialog = awaitDialog("확인");
		assertEquals("완료되지 않은 녹음이 존재합니다. 이어서 하시겠습니까?", shadowOf(dialog).getMessage().toString());
		// With LASTINDEX 2, rows 1 and 2 show as done and the next recording writes prompt 3.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("001 - 녹음완료", row(activity, 0));
		assertEquals("002 - 녹음완료", row(activity, 1));
		assertEquals("003번", row(activity, 2));
		assertTrue(button(activity, R.id.btnRecordStart).isEnabled());
		recordOne(activity);
		assertArrayEquals(bytes(SAMPLES), Files.readAllBytes(pvrec("M2SKSS-abc/M2SKSS_003.pcm").toPath()));
		assertEquals("003 - 녹음완료", row(activity, 2));
	}
}

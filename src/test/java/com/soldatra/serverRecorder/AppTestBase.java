/*
 * Base class for tests that drive MainActivity as a user would. Each test starts the stub upload
 * server on port 9099 in a temporary folder, and stopServer frees that port afterwards.
 * feedSamples makes every AudioRecord return SAMPLES once. await alternates sleeping with idling
 * the main looper, so AsyncTask and recorder threads can post their results. readyToRecord and
 * recordOne chain these helpers into the user flow, and the other test classes build on them.
 */
package com.soldatra.serverRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import stub.RecorderServer;

/** Drives MainActivity as a user would, against the server replacement in stubs/. */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The values run from -20000 up to 479*97-20000 = 26463, so each fits in a short. 480 samples
	 * are 960 bytes, or 30 ms at 16 kHz.
	 */
	static final short[] SAMPLES = new short[480];
	static {
		for (int i = 0; i < SAMPLES.length; i++)
			SAMPLES[i] = (short) (i * 97 - 20000);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	File serverData;

	/**
	 * Without this, the next test's server could not bind port 9099.
	 */
	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	void startServer(int maleMax, int femaleMax, int sumMax) throws Exception {
		serverData = new File(folder.getRoot(), "server");
		server = RecorderServer.start(serverData, maleMax, femaleMax, sumMax);
	}

	/** One stored upload, as another speaker's phone would send it. */
	static void upload(String sex) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("a.pcm"));
			out.write(bytes(SAMPLES));
		}
		// Only sex is sent. The stub counts every stored upload toward the sum, and counts an
		// upload as male only when sex is "M".
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:9099/upload?sex=" + sex).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(zip.toByteArray());
		assertEquals(200, connection.getResponseCode());
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static File pvrec(String name) {
		// This matches the "/pvrec/" path that RecorderClass and PlayerClass build.
		return new File(Environment.getExternalStorageDirectory(), "pvrec/" + name);
	}

	static void idle(long millis) {
		// idleFor advances the main looper's clock and runs any tasks that come due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets background work (AsyncTask, recording threads) reach the main looper. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Any wait that takes longer than 10 s fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// The sleep lets background threads make progress, and idle then runs whatever they
			// posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static AlertDialog awaitDialog(String title) throws InterruptedException {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// idle(0) runs the tasks the click posted, without advancing the clock.
		idle(0);
	}

	static MainActivity startApp() {
		// Consent is stored first, so the app goes straight to the server check without the
		// consent dialog.
		prefs("PV_POLICY").edit().putBoolean("A", true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Set once an AudioRecord has given all the SAMPLES. */
	static volatile boolean fed;

	/** Each AudioRecord gives the SAMPLES once, then silence until stopped. */
	static void feedSamples() {
		fed = false;
		// The map is keyed by record, so each new AudioRecord, such as one for a re-recording,
		// starts again from the full SAMPLES.
		Map<AudioRecord, ByteBuffer> left = new HashMap<>();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				ByteBuffer samples = left.computeIfAbsent(record, r -> ByteBuffer.wrap(bytes(SAMPLES)));
				// Once the samples are used up, reads return 0 bytes. The recorder then writes
				// nothing more, so the file equals bytes(SAMPLES) exactly.
				int n = Math.min(size, samples.remaining());
				samples.get(data, offset, n);
				// Zero-byte reads leave fed unchanged, so fed stays false after stopWhenFed resets
				// it.
				if (n > 0)
					fed = !samples.hasRemaining();
				return n;
			}
		});
	}

	static byte[] bytes(short[] samples) {
		// Native order matches how the recorder writes the bytes it reads.
		ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
		buffer.asShortBuffer().put(samples);
		return buffer.array();
	}

	/** Server check, sex choice and UserInfoInput, up to Start enabled. */
	MainActivity readyToRecord(int sex, String name, int maker, int region, int age) throws Exception {
		// The phone-state permission is granted before launch, because startApp creates the
		// activity right away.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity activity = startApp();
		AlertDialog sexDialog = awaitDialog("성별 선택");
		shadowOf(sexDialog).clickOnItem(sex);
		click(sexDialog, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// UserInfoInput must be started for result with request code 3.
		assertEquals(3, started.requestCode);
		assertEquals(UserInfoInput.class.getName(), started.intent.getComponent().getClassName());
		Intent request = started.intent;
		UserInfoInput input = Robolectric.buildActivity(UserInfoInput.class, request).setup().get();
		((TextView) input.findViewById(R.id.editName)).setText(name);
		((Spinner) input.findViewById(R.id.spinManufacturer)).setSelection(maker);
		((Spinner) input.findViewById(R.id.spinRegion)).setSelection(region);
		((Spinner) input.findViewById(R.id.spinAge)).setSelection(age);
		input.findViewById(R.id.btnOk).performClick();
		// Robolectric does not deliver the result between activities, so it is passed back here by
		// hand.
		shadowOf(activity).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		return activity;
	}

	static Button button(Activity activity, int id) {
		return (Button) activity.findViewById(id);
	}

	static String message(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txtAlertMsg)).getText().toString();
	}

	/** Start, then Stop once the samples are in, then the 1.5 s the waveform stays. */
	static void recordOne(MainActivity activity) throws InterruptedException {
		button(activity, R.id.btnRecordStart).performClick();
		stopWhenFed(activity);
	}

	static void stopWhenFed(MainActivity activity) throws InterruptedException {
		// This runs what the Start click scheduled, so the recorder thread is running before the
		// wait.
		idle(200);
		await(() -> fed);
		fed = false;
		button(activity, R.id.btnRecordStop).performClick();
		idle(200);
		// The waveform becomes visible only after stopping has finished and the main looper has
		// run the posted result.
		await(() -> activity.findViewById(R.id.viewWave).getVisibility() == android.view.View.VISIBLE);
		idle(1500);
	}
}

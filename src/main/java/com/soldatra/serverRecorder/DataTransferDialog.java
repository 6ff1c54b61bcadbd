/*
 * Shows a non-cancelable progress dialog that, once shown, uploads one zip file to the server in
 * the background, with the speaker's details in the query string. The confirm button stays
 * disabled until the upload ends. The outcome then sets the message and the result that GetSuccess
 * returns. SetFilesName must be called before show, because the background task reads the file
 * name when it starts; otherwise the task returns false.
 */
package com.soldatra.serverRecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uploads a session zip with the speaker's details to the recording server once shown, then
 * shows the outcome; its confirm button dismisses it and calls the listener.
 */
public class DataTransferDialog extends AlertDialog {
	private static final String		URL     = "http://recorder.example:9099";
	private UserInfo mUserInfo;
	private String mFileName;
	private boolean mSuccess = false;
	private DialogInterface.OnClickListener mListener;
	
	public DataTransferDialog(Context context, UserInfo userInfo) {
		super(context);
		mUserInfo = userInfo;
		setTitle("데이터 전송");
		setMessage("서버로 전송중입니다...");
		// The dialog can only be closed with the confirm button, and that button only works after
		// the upload has finished.
		setCancelable(false);
		// AlertDialog closes itself after a button click, so the listener runs while the dialog is
		// being dismissed.
		setButton(BUTTON_POSITIVE, "확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mListener != null)
					mListener.onClick(dialog, which);
			}
		});
	}
	
	public void SetFilesName(String zipPath) {
		mFileName = zipPath;
	}
	
	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}
	
	public boolean GetSuccess() {
		return mSuccess;
	}
	
	@Override
	public void show() {
		super.show();
		// getButton returns a button only after the dialog is shown, so this call must come after
		// super.show().
		getButton(BUTTON_POSITIVE).setEnabled(false);
		new Transfer().execute();
	}
	
	/**
	 * A null value becomes an empty string, so param("name", null) gives "name=". Ints such as age
	 * are boxed and sent as their decimal text.
	 */
	private static String param(String key, Object value) throws UnsupportedEncodingException {
		return key + "=" + URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8");
	}
	
	private class Transfer extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HttpPost request = new HttpPost(URL + "/upload?" + param("name", mUserInfo.name)
						+ "&" + param("sex", mUserInfo.male ? "M" : "F") + "&" + param("age", mUserInfo.age)
						+ "&" + param("region", mUserInfo.region) + "&" + param("manufacturer", mUserInfo.manufacturer)
						+ "&" + param("model", mUserInfo.model) + "&" + param("mdn", mUserInfo.phoneNumber));
				// The zip is sent as the raw request body. A missing file or a null name throws
				// here, and the catch turns that into false.
				request.setEntity(new FileEntity(new File(mFileName)));
				HttpResponse response = new DefaultHttpClient().execute(request);
				// Reading the entity to the end lets the client release the connection.
				EntityUtils.consume(response.getEntity());
				// Only status 200 counts as success; any other status, including other 2xx codes,
				// is reported as a failure.
				return response.getStatusLine().getStatusCode() == 200;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread, so GetSuccess sees this value once the button
			// is enabled.
			mSuccess = result;
			// What was sent is not offered for resending on the next start.
			if(mSuccess)
				getContext().getSharedPreferences("PV_REC", Context.MODE_PRIVATE).edit().remove("DATA").commit();
			setMessage(mSuccess ? "전송이 완료되었습니다." : "전송에 실패하였습니다.\n다시 시도해주세요.");
			// The button is enabled on both outcomes, so the user can always leave the dialog.
			getButton(BUTTON_POSITIVE).setEnabled(true);
		}
	}
}

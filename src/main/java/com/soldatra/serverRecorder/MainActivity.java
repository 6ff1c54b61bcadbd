/*
 * Runs a recording session for the words in the asset clist6.txt. Each word gets a numbered list
 * row and a .pcm file, and a waveform of each take is drawn once it is recorded. When all words
 * are done, the session directory is zipped and handed to DataTransferDialog. Start-up runs as a
 * chain: consent dialog (PV_POLICY "A"), then AgreeStep, then a resume prompt or ReTrySend, then
 * TesterCheck's server quota fetch, then SexCheck, then UserInfoInput (request 3), and finally
 * onActivityResult, which fixes WritePath and WriteFileName. Progress and user details are kept in
 * the PV_REC preferences (CONTINUE, LASTINDEX, DATA and the user fields), so a later launch can
 * resume recording or resend the zip.
 */
package com.soldatra.serverRecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Quota limits that TesterCheck overwrites with the server's M_MAX, W_MAX and SUM_MAX. They
	 * are static, so the latest values are shared by every instance of this activity.
	 */
	private static int MAX_MALE_CNT 	= 500;
	private static int MAX_FEMALE_CNT 	= 500;
	private static int MAX_SUM_CNT 		= 0;
	
	private ListView mListView;
	private ArrayAdapter mAdapter;
	/**
	 * Zero-based index of the next word to record; its file number is mCurIndex + 1, so index 0
	 * writes "_001.pcm". It equals mWordList.size() once every word is done.
	 */
	private int mCurIndex = 0;
	/**
	 * Backing array of mAdapter; rows are rewritten in place and then shown by
	 * notifyDataSetChanged.
	 */
	private String[] CommandString;
	/**
	 * True for rows whose file has been recorded; mItemClickListener ignores clicks on rows that
	 * are still false.
	 */
	private boolean[] RecordCheck;
	private ArrayList<String> mWordList;
	private TextView mAlertMsg;
	private Button btnRecordStart;
	private Button btnRecordStop;
	private Button btnSend;
	private ImageView viewWave;
	private RecorderClass mRecorder = new RecorderClass();
	private PlayerClass mPlayer 	= new PlayerClass();
	private UserInfo mUserInfo 		= new UserInfo();
	private SharedPreferences mPref;
	private int tester_check = 0;
	private int maleCnt 	= 0;
	private int femaleCnt 	= 0;
	private int sumCnt		= 0;
	/**
	 * Session directory name, for example male, age 2, region 0, manufacturer 1 and name "abc"
	 * give "M2SKLG-abc". WriteFileName is the same without "-name", so the third word is saved as
	 * "M2SKLG_003.pcm".
	 */
	private String  WritePath = "";
	private String  WriteFileName = "";
	
	/**
	 * Code tables indexed by UserInfo.manufacturer and UserInfo.region when the paths are built;
	 * an index outside 0..3 or 0..5 throws at that point.
	 */
	private String[] deviceLists_EXC = {
			"SS","LG","PT","ET"
	};
	
	private String[] comefromLists_EXC = {
			"SK","KW","KS","JR","JJ","CC"
	};
	
	private String[] ageLists_EXC = {
			"0","1","2","3","4","5" 
	};
	
	private String[] maleFemaleLists_EXC = {
			"M","F"
	};
	
	/**
	 * While isReRecord is set, OnRecordComplete reads back file number ReRecordIdx (one-based) and
	 * leaves mCurIndex unchanged.
	 */
	private boolean isReRecord = false;
	private int		ReRecordIdx = 0;
	/**
	 * Set by ReTrySend, so btnSend skips zipping and sends the zip path already stored under DATA.
	 */
	private boolean isSendMode 	= false;
	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {			
		@Override
		public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
			// Only rows that are already recorded open the re-record, cancel or listen dialog.
			if(RecordCheck[position] == false)
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("이미 녹음되어 있습니다!");
			builder.setMessage("재녹음 하시겠습니까?");
			
			builder.setPositiveButton("재녹음", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isReRecord 	= true;
					// One-based, so it matches the file number that OnRecordComplete rebuilds.
					ReRecordIdx = position + 1;
					btnRecordStart.setEnabled(false);
					btnRecordStop.setEnabled(true);
					mAlertMsg.setText(String.format("\"%s\"", mWordList.get(position)));
					// Re-recording starts at once and enables stop straight away, without the 200
					// ms step used by btnRecordStart.
					mRecorder.StartRecord(String.format("%s/%s_%03d.pcm", WritePath,WriteFileName,position + 1));
				}
			});
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setNeutralButton("청취해보기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPlayer.StartPlay(String.format("%s/%s_%03d.pcm", WritePath,WriteFileName,position + 1));
				}
			});
			builder.create().show();
		}
	};	
	
	/**
	 * Both record buttons stay disabled while playback runs; start is enabled again whether
	 * playback ends normally or fails.
	 */
	private PlayerClass.OnPlayListener mPlayListener = new PlayerClass.OnPlayListener() {
		@Override
		public void OnPlayStart() {	
			mAlertMsg.setText("녹음데이터 청취중!!");
			btnRecordStart.setEnabled(false);
			btnRecordStop.setEnabled(false);
		}	
		@Override
		public void OnPlayError() {
			mAlertMsg.setText("청취실패!\n녹음대기중..");
			btnRecordStart.setEnabled(true);
			btnRecordStop.setEnabled(false);			
		}
		@Override
		public void OnPlayComplete() {
			mAlertMsg.setText("녹음대기중..");
			btnRecordStart.setEnabled(true);
			btnRecordStop.setEnabled(false);			
		}		
	};
	
	private RecorderClass.OnRecordListener mRecordListener = new RecorderClass.OnRecordListener() {
		@Override
		public void OnRecordStart() {
		}
		@Override
		public void OnRecordComplete() {
			mAlertMsg.setVisibility(View.INVISIBLE);
			btnRecordStop.setEnabled(false);
			try {
				FileInputStream fis;
				if(isReRecord) {
					fis = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + 
							String.format("/pvrec/%s/%s_%03d.pcm", WritePath,WriteFileName,ReRecordIdx)));
				} else {
					fis 		= new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + 
							String.format("/pvrec/%s/%s_%03d.pcm", WritePath,WriteFileName,mCurIndex + 1)));
				}
				ByteArrayOutputStream wvBuffer = new ByteArrayOutputStream();
				// The whole file is gathered into memory chunk by chunk until read returns 0 or
				// -1.
				byte[] buff 				= new byte[1920];
				while(true) {
					int nRead = fis.read(buff,0,buff.length);
					if(nRead <= 0)
						break;
					wvBuffer.write(buff,0,nRead);
				}
				fis.close();
				// The bytes are read as 16-bit samples in native order. The byte count passed as
				// endPosition is clamped by showWave, so 3840 bytes give 1920 samples and endIndex
				// = min(3840, 1920) = 1920.
				ShortBuffer buf = ByteBuffer.wrap(wvBuffer.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
				showWave(viewWave, buf, wvBuffer.size());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Stored before the increment as the count of items recorded, so ContinueRecord can
			// mark items 0..LASTINDEX-1 done and resume at LASTINDEX. A re-record adds none.
			mPref.edit().putInt("LASTINDEX", isReRecord ? mCurIndex : mCurIndex + 1).commit();
			if(isReRecord == false)
				mCurIndex++;
			// The 1500 ms delay keeps the waveform on screen before it is hidden and the message
			// view returns.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(isReRecord) {
						mAlertMsg.setText("재녹음완료!!");
						// After a re-record, start is enabled only while words remain unrecorded.
						btnRecordStart.setEnabled(mCurIndex < mWordList.size());
						isReRecord = false;							
					} else {
						// After the increment, mCurIndex equals the list size only when the last
						// word was just recorded. Clearing CONTINUE then stops later launches from
						// offering to resume.
						if(mCurIndex == mWordList.size()) {
							mAlertMsg.setText("녹음완료!\n전송버튼을 눌러주세요.");
							btnSend.setEnabled(true);
							mPref.edit().putBoolean("CONTINUE", false).commit();
						} else {
							mAlertMsg.setText("녹음완료!\n녹음대기중..");
							btnRecordStart.setEnabled(true);
						}
						// mCurIndex - 1 is the row just recorded; after the first word mCurIndex
						// is 1, so row 0 becomes "001 - 녹음완료".
						CommandString[mCurIndex - 1] = String.format("%03d - 녹음완료", mCurIndex);
						RecordCheck[mCurIndex - 1]   = true;
						mListView.smoothScrollToPosition(mCurIndex);
						mAdapter.notifyDataSetChanged();						
					}
					viewWave.setVisibility(View.INVISIBLE);
					mAlertMsg.setVisibility(View.VISIBLE);
				}   
			 }, 1500);			
		}
		@Override
		public void OnRecordError() {
			Log.e("TAG", "OnRecordError");
			// After a 200 ms delay the buttons return to the idle state so the user can try again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					btnRecordStart.setEnabled(true);
					btnRecordStop.setEnabled(false);
					mAlertMsg.setText(String.format("다른 앱에서 녹음기능을 사용중입니다. \n 확인후 다시시도해주세요"));
				}
			}, 200);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both record buttons stay disabled here until onActivityResult or ContinueRecord sets the
		// session paths.
		setContentView(R.layout.activity_main);

		mListView 		= (ListView)findViewById(R.id.listRecord);
		mAlertMsg 		= (TextView)findViewById(R.id.txtAlertMsg);
		btnRecordStart 	= (Button)findViewById(R.id.btnRecordStart);
		btnRecordStop 	= (Button)findViewById(R.id.btnRecordStop);
		btnSend			= (Button)findViewById(R.id.btnSend);
		viewWave		= (ImageView)findViewById(R.id.viewWave);
		
		btnRecordStart.setOnClickListener(this);
		btnRecordStop.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnSend.setEnabled(false);
		mAlertMsg.setText("녹음대기중");
		try {
			mWordList 	= ReadWordList();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		CommandString 	= new String[mWordList.size()];
		RecordCheck 	= new boolean[mWordList.size()];
		for(int i = 0;i < CommandString.length;i++) {
			CommandString[i] = String.format("%03d번", i+1);
			RecordCheck[i]   = false;
		}
		mAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,CommandString);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
		mRecorder.SetOnRecordListener(mRecordListener);
		mPlayer.SetOnPlayListener(mPlayListener);
		btnRecordStart.setEnabled(false);
		btnRecordStop.setEnabled(false);
		
		// Consent is kept in its own PV_POLICY preferences, apart from the session data in PV_REC;
		// only "예" continues, and "아니요" closes the activity.
		boolean isAgree 	= getSharedPreferences("PV_POLICY", Context.MODE_PRIVATE).getBoolean("A", false);

		if(isAgree == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("개인정보활용동의");
			builder.setMessage("본 음성 녹음 앱은 녹음된 음성 데이터를 (주)예시회사의 서버로 전송하는 앱입니다. 전송된 음성 데이터는 연구 및 개발을 목적으로만 사용되며, 목소리를 재생하는 등의 용도로는 절대 사용하지 않습니다. 또한 녹음이 완료된 사용자에게 문화상품권을 제공하기 위하여 전화번호를 수집하고 있습니다. 수집된 전화번호는 문화상품권을 발송하기 위한 목적이외에는 사용되지 않습니다. 수집된 개인정보는 상기의 목적이외에는 사용되지 않으며, 제3자에게 제공하지 않습니다. 이에 동의 하십니까?");	
			builder.setCancelable(false);
			builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getSharedPreferences("PV_POLICY", Context.MODE_PRIVATE).edit().putBoolean("A", true).commit();
					AgreeStep();
				}
			});
			builder.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();	
		} else {
			AgreeStep();
		}
	}
	
	/**
	 * mPref is first assigned here, and every later step in the start-up chain reads it. An
	 * unfinished session (CONTINUE) is offered for resuming first; otherwise pending uploads are
	 * checked.
	 */
	private void AgreeStep() {
		mPref 				= getSharedPreferences("PV_REC",Context.MODE_PRIVATE);
		boolean bContinue 	= mPref.getBoolean("CONTINUE", false);
		if(bContinue) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("확인");
			builder.setMessage("완료되지 않은 녹음이 존재합니다. 이어서 하시겠습니까?");	
			builder.setCancelable(false);
			builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ContinueRecord();	
				}
			});
			builder.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new TesterCheck().execute();
				}
			});
			builder.show();	
		} else {
			ReTrySend();
		}
	}
	
	/**
	 * DATA holds the zip path that btnSend stored before transfer. "전송하기" reloads the saved user
	 * fields and sends that file. "새로녹음하기" deletes the zip, removes the key and starts a new
	 * session via TesterCheck.
	 */
	private void ReTrySend() {
		final String path = mPref.getString("DATA", "");
		if(path.isEmpty() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("확인");
			builder.setMessage("전송되지 않은 데이터가 존재합니다. 서버로 전송하시겠습니까?");	
			builder.setCancelable(false);
			builder.setPositiveButton("전송하기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isSendMode 		= true;
					btnSend.setEnabled(true);					
					mUserInfo.name 			= mPref.getString("name", "");
					mUserInfo.male 			= mPref.getBoolean("sex", false);
					mUserInfo.age 			= mPref.getInt("age", 2);
					mUserInfo.region 		= mPref.getInt("area", 0);
					mUserInfo.manufacturer 	= mPref.getInt("corp", 0);
					mUserInfo.model 		= mPref.getString("model", "");
					mUserInfo.phoneNumber 	= mPref.getString("mdn", "");
					final DataTransferDialog transfer 	= new DataTransferDialog(MainActivity.this, mUserInfo);
					transfer.SetFilesName(path);
					transfer.setOnClickListener(new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The exit prompt appears only when the transfer dialog reports
							// success; otherwise the activity stays open.
							if(transfer.GetSuccess() == true) {
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setTitle("앱 종료확인");
								builder.setMessage("모든 프로세스가 완료되어 앱을 종료합니다.\n감사합니다.");	
								builder.setCancelable(false);
								builder.setPositiveButton("앱 종료", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								builder.show();
							}
						}
					});
					transfer.show();					
				}
			});
			builder.setNegativeButton("새로녹음하기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					File file = new File(path);
					file.delete();
					mPref.edit().remove("DATA").commit();
					new TesterCheck().execute();
				}
			});
			builder.show();
		} else {
			new TesterCheck().execute();
		}
	}
	
	/**
	 * Rebuilds WritePath and WriteFileName from the saved fields, so new files land in the same
	 * directory under the same names. Rows below LASTINDEX are marked done: for LASTINDEX 5, rows
	 * 0–4 are marked, mCurIndex becomes 5 and the next file is "_006.pcm".
	 */
	private void ContinueRecord() {
		mUserInfo.name 			= mPref.getString("name", "");
		mUserInfo.male 			= mPref.getBoolean("sex", false);
		mUserInfo.age 			= mPref.getInt("age", 2);
		mUserInfo.region 		= mPref.getInt("area", 0);
		mUserInfo.manufacturer 	= mPref.getInt("corp", 0);
		mUserInfo.model 		= mPref.getString("model", "");
		mUserInfo.phoneNumber 	= mPref.getString("mdn", "");
		
		WritePath = String.format("%s%d%s%s-%s",
							mUserInfo.male ? maleFemaleLists_EXC[0] : maleFemaleLists_EXC[1],
							mUserInfo.age,
							comefromLists_EXC[mUserInfo.region],
							deviceLists_EXC[mUserInfo.manufacturer],mUserInfo.name);
		WriteFileName = String.format("%s%d%s%s",
				mUserInfo.male ? maleFemaleLists_EXC[0] : maleFemaleLists_EXC[1],
				mUserInfo.age,
				comefromLists_EXC[mUserInfo.region],
				deviceLists_EXC[mUserInfo.manufacturer]);
		
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/pvrec/" + WritePath);
		// The mkdirs result is not checked; an existing directory is left as it is.
		dir.mkdirs();
		int lastIdx = mPref.getInt("LASTINDEX", 0);
		for(int n = 0;n < lastIdx;n++) {
			CommandString[n] = String.format("%03d - 녹음완료", n+1);
			RecordCheck[n]   = true;
		}
		mCurIndex = lastIdx;
		mListView.smoothScrollToPosition(mCurIndex);
		mAdapter.notifyDataSetChanged();

		btnRecordStart.setEnabled(true);
		btnRecordStop.setEnabled(false);
	}
	
	/**
	 * One entry per line of the UTF-8 asset; line order sets the row and file numbering.
	 */
	private ArrayList<String> ReadWordList() throws IOException {
		ArrayList<String> wordlist = new ArrayList<String>();
		AssetManager assetManager  = getAssets();
		String strWord;
		BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open("clist6.txt"),"UTF-8"));
		while((strWord = br.readLine()) != null) {
			wordlist.add(strWord);
		}
		br.close();
		return wordlist;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnRecordStart:
			// Start disables both buttons, begins recording, and after 200 ms enables stop and
			// shows the current word as the prompt.
			btnRecordStart.setEnabled(false);
			btnRecordStop.setEnabled(false);
			mRecorder.StartRecord(String.format("%s/%s_%03d.pcm", WritePath,WriteFileName,mCurIndex + 1));
			new Handler().postDelayed(new Runnable() {
				public void run() {
					btnRecordStart.setEnabled(false);
					btnRecordStop.setEnabled(true);
					mAlertMsg.setText(String.format("\"%s\"", mWordList.get(mCurIndex)));
				}   
			 }, 200);
			break;
		case R.id.btnRecordStop:
			// Stop is requested 200 ms after the tap; the results arrive through OnRecordComplete
			// or OnRecordError.
			btnRecordStart.setEnabled(false);
			btnRecordStop.setEnabled(false);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					btnRecordStart.setEnabled(false);
					btnRecordStop.setEnabled(false);
					mRecorder.StopRecord();		
				}
			}, 200);		
			break;
		case R.id.btnSend:
			try {
				// Zips the plain files of the session directory into "<WritePath>.zip" next to it.
				// It then saves that path and the user fields so that ReTrySend can offer the
				// upload after a restart.
				if(isSendMode == false) {
					ZipFile zipFile = new ZipFile(Environment.getExternalStorageDirectory().getPath() + "/pvrec/" + WritePath + ".zip");
					ZipParameters parameters = new ZipParameters();
					parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
					parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

					// Only plain files directly inside the session directory go into the zip. Any
					// failure here, such as a missing directory, is logged and shown by the catch
					// below.
					File[] files = new File(Environment.getExternalStorageDirectory().getPath() + "/pvrec/" + WritePath).listFiles();
					ArrayList<File> listFiles = new ArrayList<File>();
					for (File file : files) {
						if (file.isDirectory() == false) {
							listFiles.add(file);
						}
					}					
					zipFile.addFiles(listFiles, parameters);
					SharedPreferences.Editor editor = mPref.edit();
					editor.putString("DATA", Environment.getExternalStorageDirectory().getPath() + "/pvrec/" + WritePath + ".zip");
					editor.putString("name", mUserInfo.name);
					editor.putBoolean("sex", mUserInfo.male);
					editor.putInt("age", mUserInfo.age);
					editor.putInt("area", mUserInfo.region);
					editor.putInt("corp", mUserInfo.manufacturer);
					editor.putString("model", mUserInfo.model);
					editor.putString("mdn", mUserInfo.phoneNumber);
					editor.commit();
				}
				final DataTransferDialog transfer 	= new DataTransferDialog(MainActivity.this, mUserInfo);	
				// In send mode the stored path is reused; otherwise the zip just built is sent.
				if(isSendMode) {
					final String path = mPref.getString("DATA", "");
					transfer.SetFilesName(path);
				} else
					transfer.SetFilesName(Environment.getExternalStorageDirectory().getPath() + "/pvrec/" + WritePath + ".zip");
				transfer.setOnClickListener(new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.e("Tag","BBBBBBBBBBBBBBBBB");
						if(transfer.GetSuccess() == true) {
							Log.e("Tag","CCCCCCCC");
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setTitle("앱 종료확인");
							builder.setMessage("모든 프로세스가 완료되어 앱을 종료합니다.\n감사합니다.");	
							builder.setCancelable(false);
							builder.setPositiveButton("앱 종료", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
							builder.create().show();
						}
					}
				});
				transfer.show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MainActivity.this, "전송에 실패하였습니다.\n다시 시도해주세요.", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3 matches the call in SexCheck. mUserInfo.male is set there, not taken from
		// this intent.
		if((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {
			btnRecordStart.setEnabled(true);
			mUserInfo.name 			= data.getStringExtra("NAME");
			mUserInfo.manufacturer 	= data.getIntExtra("MENUFECTURE", 0);
			mUserInfo.region		= data.getIntExtra("REGION", 0);
			mUserInfo.age			= data.getIntExtra("AGE", 0);
			mUserInfo.model 		= Build.MODEL;
			TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number can be null or empty on some devices and SIMs; the value is stored as
			// returned.
			mUserInfo.phoneNumber 	= telManager.getLine1Number();
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString("name", mUserInfo.name);
			editor.putBoolean("sex", mUserInfo.male);
			editor.putInt("age", mUserInfo.age);
			editor.putInt("area", mUserInfo.region);
			editor.putInt("corp", mUserInfo.manufacturer);
			editor.putString("model", mUserInfo.model);
			editor.putString("mdn", mUserInfo.phoneNumber);
			// CONTINUE true and LASTINDEX 0 make a restart at this point offer to resume from the
			// first word.
			editor.putBoolean("CONTINUE", true);
			editor.putInt("LASTINDEX", 0);
			editor.commit();			
			
			WritePath = String.format("%s%d%s%s-%s",
					mUserInfo.male ? maleFemaleLists_EXC[0] : maleFemaleLists_EXC[1],
					mUserInfo.age,
					comefromLists_EXC[mUserInfo.region],
					deviceLists_EXC[mUserInfo.manufacturer],mUserInfo.name);
			WriteFileName = String.format("%s%d%s%s",
							mUserInfo.male ? maleFemaleLists_EXC[0] : maleFemaleLists_EXC[1],
							mUserInfo.age,
							comefromLists_EXC[mUserInfo.region],
							deviceLists_EXC[mUserInfo.manufacturer]);
			
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/pvrec/" + WritePath);
			dir.mkdirs();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Fetches counts and limits from URL/tester_check as JSON off the main thread. Any exception,
	 * including a missing key, returns false, and onPostExecute then shows a toast and finishes.
	 */
	private class TesterCheck extends AsyncTask<Void, Boolean, Boolean> {
		private static final String		URL     = "http://recorder.example:9099";
		HttpClient mClient = new DefaultHttpClient();
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Build.MODEL.replaceAll(" ", "_");
				HttpGet request 	= new HttpGet(URL+"/tester_check");
				HttpResponse response = mClient.execute(request);
				String strResult = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(strResult);
				// These fields are written on the background thread and read in onPostExecute on
				// the UI thread.
				tester_check = obj.getInt("tester_check");
				maleCnt		 = obj.getInt("M");
				femaleCnt	 = obj.getInt("W");
				MAX_MALE_CNT = obj.getInt("M_MAX");
				MAX_FEMALE_CNT = obj.getInt("W_MAX");
				MAX_SUM_CNT = obj.getInt("SUM_MAX");
				sumCnt		 = obj.getInt("SUM");
				Log.e("TAG", String.format("tester_check:%d, maleCnt:%d, femaleCnt:%d, MAX_MALE_CNT:%d, MAX_FEMALE_CNT:%d, MAX_TOTAL_CNT:%d", 
											tester_check, maleCnt, femaleCnt, MAX_MALE_CNT, MAX_FEMALE_CNT, MAX_SUM_CNT));
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result == false) {
				Toast.makeText(MainActivity.this, "서버에서 데이터를 수신하지 못하여 앱을 종료합니다.", Toast.LENGTH_LONG).show();
				finish();
			} else {
				// tester_check 1 closes the app; any other value moves on to SexCheck.
				if(tester_check == 1) {
					Toast.makeText(MainActivity.this, "녹음이 마감되어 앱을 종료합니다.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				SexCheck();
			}
		}
	}
	
	/**
	 * Draws one bar per 120-sample block onto a bitmap sized to the view, with bars alternating
	 * above and below a centre line. All five canvases draw into the same bitmap b.
	 */
	private void showWave(ImageView view, ShortBuffer waveBuffer, int endPosition) {
		int w = view.getWidth();
		int h = view.getHeight();

		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Canvas cback_top = new Canvas(b);
		Canvas cback_bottom = new Canvas(b);
		Canvas cback_guidetop = new Canvas(b);
		Canvas cback_guidebottom = new Canvas(b);

		DashPathEffect dashPath = new DashPathEffect(new float[]{3,3}, 2);

		Paint guidelinepaint = new Paint();
		guidelinepaint.setColor(Color.YELLOW);
		guidelinepaint.setAntiAlias(true);
		guidelinepaint.setStyle(Paint.Style.STROKE);
		guidelinepaint.setPathEffect(dashPath);
		guidelinepaint.setStrokeWidth(1);

		Paint linepaint = new Paint();
		linepaint.setColor(Color.WHITE);
		linepaint.setAntiAlias(true);
		linepaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linepaint.setStrokeWidth(2);

		Paint paint = new Paint();
		Path path = new Path();
		paint.setColor(Color.GREEN);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(0x90);
		PathEffect effect1 = new CornerPathEffect(3);
		paint.setPathEffect(effect1);

		final int numSamples = waveBuffer.remaining();
		final int startIndex = 0;
		final int endIndex = (endPosition == 0) ? numSamples : Math.min(endPosition, numSamples);
		final int numSamplePerWave = 120;
		// A sample average of 16384 (1 << 14) maps to the full view height before the clamp.
		final float scale = 1.f / (1 << 14);

		// Leftover samples past the last full block are dropped; 16000 samples give 133 bars.
		int count = (endIndex - startIndex) / numSamplePerWave;
		float delta = 1.f * w / count;
		float x = 0;
		// The centre line sits 8 px above mid-height. With h = 200, yMax is 92, and an average of
		// 4096 gives a bar of 4096 * 200 / 16384 = 50 px.
		final int yMax = h / 2 - 8;
		c.translate(0, yMax);
		path.moveTo(x, 0);
		// bars alternate above and below the centre line
		for (int i = 0; i < count; i++) {
			int avabs = getAverageAbs(waveBuffer, startIndex, i, numSamplePerWave);
			int sign = ((i & 1) == 0) ? -1 : 1;
			float y = Math.min(yMax, avabs * h * scale) * sign;
			path.lineTo(x, y);
			x += delta;
			path.lineTo(x, y);
		}
		// Wide bars use a fixed stroke of 3. Narrower ones use delta truncated after subtracting
		// 0.05, but never less than 1.
		if (delta > 4.f)
			paint.setStrokeWidth(3);
		else
			paint.setStrokeWidth(Math.max(1, (int) (delta - 0.05)));
		c.drawPath(path, paint);
		cback_top.drawLine(0, 10, w, 10, linepaint);
		cback_bottom.drawLine(0, h - 10, w, h - 10, linepaint);
		// With h = 200, the dashed guides fall at y = 50 + 25 - 15 = 60 and y = 50 + 25 + 50 + 15
		// = 140.
		int ntop =  h/4 + h/4/2 - 15;
		int nbottom = h/4 + h/4/2 + h/4 + 15;
		cback_guidetop.drawLine(0,ntop, w, ntop, guidelinepaint);
		cback_guidebottom.drawLine(0,nbottom, w, nbottom, guidelinepaint);

		view.setImageBitmap(b);
		view.setVisibility(View.VISIBLE);
		view.setPadding(4, view.getPaddingTop(), 3, view.getPaddingBottom());
	}

	/**
	 * Mean absolute value of block i. The absolute get leaves the buffer position alone, and an
	 * int sum holds 120 * 32768 without overflow.
	 */
	private int getAverageAbs(ShortBuffer buffer, int start, int i, int npw) {
		int from = start + i * npw;
		int end = from + npw;
		int total = 0;
		for (int x = from; x < end; x++) {
			total += Math.abs(buffer.get(x));
		}
		return total / npw;
	}	
	
	/**
	 * Sets mUserInfo.male only when a choice is clicked, then checks that sex's quota from
	 * TesterCheck. If the quota is reached it closes; otherwise it opens UserInfoInput with
	 * request code 3.
	 */
	private void SexCheck()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("성별 선택");
		builder.setCancelable(false);
		builder.setSingleChoiceItems(new String[]{"남자","여자"}, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mUserInfo.male = (whichButton == 0);
				Log.e("TT", "mUserInfo.male : " + mUserInfo.male + ",whichButton : "+ whichButton);
			}
		});
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mUserInfo.male) {
					if(maleCnt >= MAX_MALE_CNT) {
						Toast.makeText(MainActivity.this, "남성 녹음은 마감되었습니다.", Toast.LENGTH_LONG).show();
						finish();
						return;
					}
				} else {
					if(femaleCnt >= MAX_FEMALE_CNT) {
						Toast.makeText(MainActivity.this, "여성 녹음은 마감되었습니다.", Toast.LENGTH_LONG).show();
						finish();
						return;
					}
				}
				startActivityForResult(new Intent(MainActivity.this, UserInfoInput.class), 3);
			}
		});
		builder.setNegativeButton("종료", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
    }
}

package com.soldatra.serverRecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Asks the speaker's name, phone maker, region and age group. The spinner positions are the
 * codes MainActivity looks up in deviceLists_EXC, comefromLists_EXC and ageLists_EXC.
 */
public class UserInfoInput extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		findViewById(R.id.btnOk).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		data.putExtra("NAME", ((EditText)findViewById(R.id.editName)).getText().toString());
		data.putExtra("MENUFECTURE", ((Spinner)findViewById(R.id.spinManufacturer)).getSelectedItemPosition());
		data.putExtra("REGION", ((Spinner)findViewById(R.id.spinRegion)).getSelectedItemPosition());
		data.putExtra("AGE", ((Spinner)findViewById(R.id.spinAge)).getSelectedItemPosition());
		setResult(RESULT_OK, data);
		finish();
	}
}

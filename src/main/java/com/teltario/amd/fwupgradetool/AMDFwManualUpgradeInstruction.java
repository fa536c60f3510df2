/*
 * Shows a screen with manual firmware upgrade instructions and reports when the user leaves it.
 * Whether closed with the OK button or hidden by another screen, the activity reaches onStop,
 * which broadcasts that the instructions are finished.
 */
package com.teltario.amd.fwupgradetool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AMDFwManualUpgradeInstruction extends Activity {

	private static final String TAG = "AMDFwManualUpgradeInstruction";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manual_dialog);

		TextView tv = (TextView)findViewById(R.id.instruction);
		// The manual section title is passed as the format argument that fills the instruction
		// string.
		tv.setText(getResources().getString(R.string.dialog_info_manual_firmware_update_instruction,
			getResources().getString(R.string.manual_section_title)));

		Button okButton = (Button)findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();

		Intent intent = new Intent(Constants.ACTION_FW_INSTRUCTION_FINISHED);
		sendBroadcast(intent);

		// Finishing in onStop means the screen is not kept once hidden and must be started anew to
		// show again.
		finish();
	}
	

}

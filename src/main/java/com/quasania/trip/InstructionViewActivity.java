/*
 * Shows the "instruction" text extra full-screen and closes on any touch.
 */
package com.quasania.trip;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class InstructionViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instrcutionview);
		TextView instTV = (TextView) findViewById(R.id.instructionTV);
		String message = getIntent().getStringExtra("instruction");
		instTV.setText(message);
		instTV.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// Finishing on the first touch event means a tap anywhere on the text closes the
				// screen.
				InstructionViewActivity.this.finish();
				return true;
			}
		});
	}
}

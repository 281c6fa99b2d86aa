package com.welnera.eurochf;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the options menu. The action bar shows the app's name and the
 * layout says what it does.
 */
public class Acercade extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acercade);
	}
}

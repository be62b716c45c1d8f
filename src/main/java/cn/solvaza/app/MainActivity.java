/*
 * Starts the Capacitor bridge, registering DirectSharePlugin before super.onCreate builds the
 * bridge.
 */
package cn.solvaza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(DirectSharePlugin.class);
		super.onCreate(savedInstanceState);
	}

}

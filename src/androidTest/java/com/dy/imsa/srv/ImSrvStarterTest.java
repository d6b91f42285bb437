/*
 * Instrumentation test that hands the launched activity to the start receiver with a null intent,
 * then stops the service it started.
 */
package com.dy.imsa.srv;

import android.content.Intent;
import android.test.ActivityInstrumentationTestCase2;

import com.dy.imsa.ImsActivity;

public class ImSrvStarterTest
	extends ActivityInstrumentationTestCase2<ImsActivity>{
	
	public ImSrvStarterTest(){
		super(ImsActivity.class);
	}

	public void testStart(){
		ImSrvStarter iss = new ImSrvStarter();
		iss.onReceive(getActivity(), null);
		
		ImsActivity aty = getActivity();
		aty.stopService(new Intent(getActivity(), ImSrv.class));
	}
}

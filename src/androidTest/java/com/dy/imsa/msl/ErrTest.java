/*
 * Smoke tests: testNew builds each view class with the running activity as context through its
 * one-, two- and three-argument constructors (null attribute set, style 1) and asks Rinfo for its
 * list token, while testAty starts MslChatAty and finishes it at once. Each test passes simply by
 * throwing nothing.
 */
package com.dy.imsa.msl;

import android.content.Intent;
import android.test.ActivityInstrumentationTestCase2;

import com.dy.imsa.ImsActivity;
import com.dy.imsa.bean.Rinfo;

public class ErrTest extends ActivityInstrumentationTestCase2<ImsActivity> {

	public ErrTest() {
		super(ImsActivity.class);
	}

	public void testNew() {
		new MsL(getActivity());
		new MsL(getActivity(), null, 1);
		new MslItemN(getActivity());
		new MslItemN(getActivity(), null, 1);
		new MslItemN(getActivity(), null);
		new MslChatView(getActivity());
		new MslChatView(getActivity(), null, 1);
		new MslChatView(getActivity(), null);
		new MslChatItem(getActivity());
		new MslChatItem(getActivity(), null, 1);
		new MslChatItem(getActivity(), null);
		new Rinfo().createTokenL();
	}

	public void testAty() {
		Intent it = new Intent(getActivity(), MslChatAty.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getInstrumentation().
				startActivitySync(it).finish();
	}
}

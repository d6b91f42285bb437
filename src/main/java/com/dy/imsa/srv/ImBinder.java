/*
 * Binder handed to bound clients so they can reach the running service object directly.
 */
package com.dy.imsa.srv;

import android.os.Binder;

public class ImBinder extends Binder{

	private ImSrv service;
	
	public ImBinder(ImSrv service){
		this.service = service;
	}
	
	public ImSrv im(){
		return service;
	}
}

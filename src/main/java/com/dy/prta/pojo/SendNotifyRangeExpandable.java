/*
 * Wraps one SendNotifyRange as a parent entry, with a list of child ranges and a flag recording
 * whether the children have been loaded. Java serialization writes data and childData along with
 * the flag, so the SendNotifyRange objects must also be Serializable or writing fails.
 */
package com.dy.prta.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SendNotifyRangeExpandable implements Serializable{

	/**
	 * A fixed value keeps streams written earlier readable after recompiling, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -1611182307673125160L;

	/**
	 * Starts false; only setLoad changes it within this class.
	 */
	private boolean isLoad = false;
	/**
	 * Starts empty, so a parent whose children are not yet loaded has an empty list, not null.
	 */
	private List<SendNotifyRange> childData = new ArrayList<SendNotifyRange>();
	private SendNotifyRange data;
	
	/**
	 * The only constructor, so every instance has its parent range set from the start; a null
	 * argument is stored as is.
	 */
	public SendNotifyRangeExpandable(SendNotifyRange snr) {
		data = snr;
	}
	
	public List<SendNotifyRange> getChildData() {
		return childData;
	}

	public void setChildData(List<SendNotifyRange> childData) {
		this.childData = childData;
	}

	public SendNotifyRange getData() {
		return data;
	}

	public void setData(SendNotifyRange data) {
		this.data = data;
	}
	
	public boolean isLoad() {
		return isLoad;
	}

	public void setLoad(boolean isLoad) {
		this.isLoad = isLoad;
	}

}

package com.dy.prta.pojo;

import java.io.Serializable;

/**
 * One unit of the organisation tree (school, class or department) that a notice can be sent to.
 */
public class SendNotifyRange implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private boolean selected;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return "SendNotifyRange [id=" + id + ", name=" + name + ", selected=" + selected + "]";
	}
}

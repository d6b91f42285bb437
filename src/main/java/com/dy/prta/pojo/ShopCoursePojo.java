/*
 * Holds one course on sale with its id, title, image string, price, sales volume and s_name, plus
 * a selected flag for the screen. Parcelable copies the six data fields through writeToParcel and
 * the Parcel constructor.
 */
package com.dy.prta.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A course on sale, as the mall's course list sends it, passed between components as a Parcelable.
 */
public class ShopCoursePojo implements Parcelable {

	private int id;
	private String title;
	private String imgs;
	private float price;
	/**
	 * Not written to the parcel, so a copy read back always starts unselected.
	 */
	private boolean selected;//是否选中
	private int salesVolume;
	private String s_name;
	
	public ShopCoursePojo(){}
	
	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getImgs() {
		return imgs;
	}
	
	public float getPrice() {
		return price;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getSalesVolume() {
		return salesVolume;
	}
	
	public String getS_name() {
		return s_name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		// The order id, imgs, title, price, salesVolume, s_name must match the reads in the Parcel
		// constructor exactly.
		parcel.writeString(imgs);
		parcel.writeString(title);
		parcel.writeFloat(price);
		parcel.writeInt(salesVolume);
		parcel.writeString(s_name);
	}
	
	public ShopCoursePojo(Parcel in){
		this.id = in.readInt();
		this.imgs = in.readString();
		this.title = in.readString();
		this.price = in.readFloat();
		this.salesVolume = in.readInt();
		this.s_name = in.readString();
	}
	
	/**
	 * Android looks up this field by the name CREATOR to rebuild instances from a parcel.
	 */
	public static final Creator<ShopCoursePojo> CREATOR = new Creator<ShopCoursePojo>() {

		@Override
		public ShopCoursePojo createFromParcel(Parcel parcel) {
			return new ShopCoursePojo(parcel);
		}
		
		@Override
		public ShopCoursePojo[] newArray(int size) {
			return new ShopCoursePojo[size];
		}

	};
	
}

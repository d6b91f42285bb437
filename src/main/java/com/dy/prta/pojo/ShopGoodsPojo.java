package com.dy.prta.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A goods item passed between components as a Parcelable.
 */
public class ShopGoodsPojo implements Parcelable {

	private int goodPic;
	private String goodName;
	private float goodPrice;
	private boolean selected;//是否选中
	private int saleNum;
	private String seller;
	
	public ShopGoodsPojo(){}
	
	public ShopGoodsPojo(int goodPic, String goodName, float goodPrice, boolean selected, int saleNum, String seller){
		this.goodPic = goodPic;
		this.goodName = goodName;
		this.goodPrice = goodPrice;
		this.selected = selected;
		this.saleNum = saleNum;
		this.seller = seller;
	}
	
	public int getGoodPic() {
		return goodPic;
	}
	
	public void setGoodPic(int goodPic) {
		this.goodPic = goodPic;
	}
	
	public String getGoodName() {
		return goodName;
	}
	
	public void setGoodName(String goodName) {
		this.goodName = goodName;
	}
	
	public float getGoodPrice() {
		return goodPrice;
	}
	
	public void setGoodPrice(float goodPrice) {
		this.goodPrice = goodPrice;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getSaleNum() {
		return saleNum;
	}
	
	public void setSaleNum(int saleNum) {
		this.saleNum = saleNum;
	}
	
	public String getSeller() {
		return seller;
	}
	
	public void setSeller(String seller) {
		this.seller = seller;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(goodPic);
		parcel.writeString(goodName);
		parcel.writeFloat(goodPrice);
		parcel.writeInt(saleNum);
		parcel.writeString(seller);
	}
	
	public ShopGoodsPojo(Parcel in){
		this.goodPic = in.readInt();
		this.goodName = in.readString();
		this.goodPrice = in.readFloat();
		this.saleNum = in.readInt();
		this.seller = in.readString();
	}
	
	public static final Creator<ShopGoodsPojo> CREATOR = new Creator<ShopGoodsPojo>() {

		@Override
		public ShopGoodsPojo createFromParcel(Parcel parcel) {
			return new ShopGoodsPojo(parcel);
		}
		
		@Override
		public ShopGoodsPojo[] newArray(int size) {
			return new ShopGoodsPojo[size];
		}

	};
	
}

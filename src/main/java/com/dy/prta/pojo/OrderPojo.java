/*
 * An order record: string constants for the status values, order-level fields, and an inner
 * OrderItems type for each line of the order. Gson's default naming maps JSON keys to field names
 * exactly, so these capitalised names are the keys that fill them. Renaming a field such as
 * OrderNo changes which key it reads. Statuses are compared as plain strings.
 */
package com.dy.prta.pojo;

import java.util.ArrayList;
import java.util.List;

public class OrderPojo {
	
	/**
	 * Each constant is the exact string the Status field is compared with; the comments give the
	 * meaning of each value.
	 */
	public static final String OrderStatusUnpaid = "UNPAID";// 未支付
	public static final String OrderStatusBuyerDelete = "BDELETE";// 用户删除
	public static final String OrderStatusSellerDelete = "SDELETE";// 老师删除
	public static final String OrderStatusAllDelete = "ADELETE";// 全部删除
	public static final String OrderStatusSuccess = "SUCCESS";// 支付成功
	public static final String OrderStatusRefunded = "REFUNDED";// 已退款
	public static final String OrderStatusFail = "FAIL";// 支付失败
	public static final String OrderStatusRefundING = "REFUNDING";// 退款中
	public static final String OrderStatusRefundAdmin = "REFUNDADMINING";// 请求平台介入
	public static final String OrderStatusRefundAdminPass = "REFUNDADMINPASS";// 通过平台介入申请
	public static final String OrderStatusRefundAdminReject = "REFUNDADMINREJECT";// 拒绝平台介入申请
	public static final String OrderStatusRefundReject = "REFUNDREJECT";// 拒绝退款申请
	public static final String OrderStatusCANCEL = "CANCEL";// 用户主动取消订单
	public static final String OrderStatusRefundCancel = "REFUNDCANCEL";// 取消退款
	public static final String OrderStatusDispatch = "DISPATCH";// 待发货
	/**
	 * Holds the same string as OrderStatusSuccess, so a status that equals one also equals the
	 * other, and the two cannot be told apart.
	 */
	public static final String OrderStatusReceipt = "SUCCESS";// 已接收到货
	
	/**
	 * One of the status strings listed above.
	 */
	private String Status;
	private int Seller;
	private String SellerName;
	private String OrderNo;
	private String CommentStatus;//评论状态
	private int Buyer;
	/**
	 * The order total is a float, while item prices in OrderItems are strings.
	 */
	private float Price;//总价格
	private String CreateTime;
	private String BuyerName;
	/**
	 * A String here, whereas OrderItems.OrderId is an int.
	 */
	private String OrderId;
	/**
	 * Starts empty, so getItems is non-null until setItems or deserialisation replaces it.
	 */
	private List<OrderItems> Items = new ArrayList<OrderItems>();
	
	public String getOrderId() {
		return OrderId;
	}

	public void setOrderId(String orderId) {
		OrderId = orderId;
	}

	public float getPrice() {
		return Price;
	}

	public void setPrice(float price) {
		Price = price;
	}

	public String getOrderNo() {
		return OrderNo;
	}

	public void setOrderNo(String orderNo) {
		OrderNo = orderNo;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	public String getSellerName() {
		return SellerName;
	}

	public void setSellerName(String sellerName) {
		SellerName = sellerName;
	}

	public String getBuyerName() {
		return BuyerName;
	}

	public void setBuyerName(String buyerName) {
		BuyerName = buyerName;
	}
	
	public int getSeller() {
		return Seller;
	}

	public void setSeller(int seller) {
		Seller = seller;
	}

	public int getBuyer() {
		return Buyer;
	}

	public void setBuyer(int buyer) {
		Buyer = buyer;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getCommentStatus() {
		return CommentStatus;
	}

	public void setCommentStatus(String commentStatus) {
		CommentStatus = commentStatus;
	}

	public List<OrderItems> getItems() {
		return Items;
	}

	public void setItems(List<OrderItems> items) {
		// Replaces the list reference itself; the previous list is not modified.
		Items = items;
	}

	/**
	 * A non-static inner class, so code outside OrderPojo that creates one with new needs an
	 * enclosing instance, written as order.new OrderItems().
	 */
	public class OrderItems{
		
		/**
		 * Each item has its own status and comment status, separate from the order's Status and
		 * CommentStatus.
		 */
		private String ItemStatus;
		private String ItemCommentStatus;
		private int OrderId;
		private int ItemId;
		private int ResId;
		private String ResName;
		private String ResImgs;
		/**
		 * The resource, course and service groups each have their own id, name and price fields,
		 * and prices are kept as strings.
		 */
		private String ResPrice;
		
		private int CourseId;
		private String CoursePrice;
		private String CourseName;
		private String CourseImgs;
		
		private int ServiceId;
		/**
		 * The key must match the field name, so it is read from "ServceName" and "ServcePrice" as
		 * spelled.
		 */
		private String ServceName;
		private String ServcePrice;
		
		private String Remark;
		/**
		 * An item-level seller name, held apart from the order's SellerName.
		 */
		private String SellerName;
		
		public String getItemStatus() {
			return ItemStatus;
		}
		public void setItemStatus(String itemStatus) {
			ItemStatus = itemStatus;
		}
		public int getOrderId() {
			return OrderId;
		}
		public void setOrderId(int orderId) {
			OrderId = orderId;
		}
		public int getItemId() {
			return ItemId;
		}
		public void setItemId(int itemId) {
			ItemId = itemId;
		}
		public int getResId() {
			return ResId;
		}
		public void setResId(int resId) {
			ResId = resId;
		}
		public String getResName() {
			return ResName;
		}
		public void setResName(String resName) {
			ResName = resName;
		}
		public String getResImgs() {
			return ResImgs;
		}
		public void setResImgs(String resImgs) {
			ResImgs = resImgs;
		}
		public String getResPrice() {
			return ResPrice;
		}
		public void setResPrice(String resPrice) {
			ResPrice = resPrice;
		}
		public int getCourseId() {
			return CourseId;
		}
		public void setCourseId(int courseId) {
			CourseId = courseId;
		}
		public String getCoursePrice() {
			return CoursePrice;
		}
		public void setCoursePrice(String coursePrice) {
			CoursePrice = coursePrice;
		}
		public String getCourseName() {
			return CourseName;
		}
		public void setCourseName(String courseName) {
			CourseName = courseName;
		}
		public String getCourseImgs() {
			return CourseImgs;
		}
		public void setCourseImgs(String courseImgs) {
			CourseImgs = courseImgs;
		}
		public int getServiceId() {
			return ServiceId;
		}
		public void setServiceId(int serviceId) {
			ServiceId = serviceId;
		}
		public String getServceName() {
			return ServceName;
		}
		public void setServceName(String servceName) {
			ServceName = servceName;
		}
		public String getServcePrice() {
			return ServcePrice;
		}
		public void setServcePrice(String servcePrice) {
			ServcePrice = servcePrice;
		}
		public String getRemark() {
			return Remark;
		}
		public void setRemark(String remark) {
			Remark = remark;
		}
		public String getItemCommentStatus() {
			return ItemCommentStatus;
		}
		public void setItemCommentStatus(String itemCommentStatus) {
			ItemCommentStatus = itemCommentStatus;
		}
		public String getSellerName() {
			return SellerName;
		}
		public void setSellerName(String sellerName) {
			SellerName = sellerName;
		}
		
		
		
	}
	
}

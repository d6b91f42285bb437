/*
 * Order-center screen that shows who is logged in and offers shortcuts into the order list. The
 * name shown is the SSO user's name, replaced by a "realName" attribute when one exists. When the
 * session is invalid, a not-logged-in label is shown instead. Each shortcut opens
 * ShopMyOrdersActivity with a "type" extra that picks the page it opens on.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.sso.bean.SsoDataUsrAttrs;
import com.dy.sso.util.Dysso;

/**
 * @Description: 订单中心
 */
public class ShopOrdersCenterActivity extends Activity {

    private ImageView backIV;//返回按钮
    private LinearLayout allOrdersLayout;//全部订单跳转
    private LinearLayout unPayLayout;//未付款
    private LinearLayout unTakeGoodsLayout;//待取货
    private LinearLayout reimburseLayout;//退款/售后
    private TextView username;//用户名


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_orders_center_page);
        backIV = (ImageView) findViewById(R.id.shop_orders_center_back);
        allOrdersLayout = (LinearLayout) findViewById(R.id.shop_orders_all_orders);
        unPayLayout = (LinearLayout) findViewById(R.id.shop_orders_unpay);
        unTakeGoodsLayout = (LinearLayout) findViewById(R.id.shop_orders_untake_goods);
        reimburseLayout = (LinearLayout) findViewById(R.id.shop_orders_reimburse);
        username = (TextView) findViewById(R.id.shop_orders_center_username);
        // Dysso is created from the application context; isSessionValid decides which label is
        // shown.
        Dysso sso = Dysso.createInstance(getApplicationContext());
        if(sso.isSessionValid()){
            username.setText(Dysso.getUsrDataObj().getUsr());
            // The first attribute keyed "realName" overrides the user name set just above; the
            // loop stops there, so any later "realName" entries are ignored.
            for (SsoDataUsrAttrs attr : Dysso.getUsrDataObj().getAttrs()) {
                if(attr.getA_key().equals("realName")){
                    username.setText(attr.getS_val());
                    break;
                }
            }
        }else {
            // Label meaning not logged in.
            username.setText("未登录");
        }
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //全部订单
        allOrdersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OrderType.ALL makes the order list open on its first page (index 0).
                Intent intent = new Intent(ShopOrdersCenterActivity.this,ShopMyOrdersActivity.class);
                intent.putExtra("type", ShopMyOrdersActivity.OrderType.ALL);
                startActivity(intent);
            }
        });
        //未付款订单
        unPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopOrdersCenterActivity.this,ShopMyOrdersActivity.class);
                // UNPAY makes the order list open on the unpaid page (index 1).
                intent.putExtra("type", ShopMyOrdersActivity.OrderType.UNPAY);
                startActivity(intent);
            }
        });
        //待取货订单
        unTakeGoodsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopOrdersCenterActivity.this,ShopMyOrdersActivity.class);
                // DISPATCH makes the order list open on the third page (index 2).
                intent.putExtra("type", ShopMyOrdersActivity.OrderType.DISPATCH);
                startActivity(intent);
            }
        });
    }
}

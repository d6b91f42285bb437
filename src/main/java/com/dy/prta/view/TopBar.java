/*
 * A title bar with a button on each side and a centred title, all styled from XML attributes read
 * in the constructor. The constructor builds the three views, places them in the bar, and wires
 * both buttons to topBarClickListener, which must be set before either button is pressed.
 */
package com.dy.prta.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.util.UnitConvert;

public class TopBar extends RelativeLayout{
    private int leftBtnColor;
    private int rightBtnColor;
    private Drawable leftBg;
    private Drawable rightBg;
    private String leftBtnText;
    private String rightBtnText;
    private int leftBtnWidth;
    private int rightBtnWidth;
    private boolean leftShow;
    private boolean rightShow;
    private String titleText;
    private int titleSize;
    private int titleColor;

    private Button leftButton;
    private Button rightButton;
    private TextView title;

    private LayoutParams leftParams;
    private LayoutParams rightParams;
    private LayoutParams titleParams;
    private topBarClickListener clickListener;
    public void setTopBarClickListener(topBarClickListener listener) {
        this.clickListener = listener;
    }
    public TopBar(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TopBar);
        // Attributes are read by index into R.styleable.TopBar. Colours default to 0, which is
        // fully transparent, and each button is shown unless its flag is false.
        leftBtnColor = ta.getColor(5, 0);
        leftBg = ta.getDrawable(4);
        leftBtnText = ta.getString(3);
        leftShow = ta.getBoolean(6, true);
        // Width falls back to WRAP_CONTENT when the dimension is absent; the cast keeps that
        // negative constant intact.
        leftBtnWidth = (int)ta.getDimension(7, LayoutParams.WRAP_CONTENT);
        rightBtnColor = ta.getColor(10, 0);
        rightBg = ta.getDrawable(9);
        rightBtnText = ta.getString(8);
        rightShow = ta.getBoolean(11, true);
        rightBtnWidth = (int)ta.getDimension(12, LayoutParams.WRAP_CONTENT);
        titleColor = ta.getColor(2, 0);
        // Read as a plain integer and later passed to setTextSize, which treats it as scaled
        // pixels (sp).
        titleSize = ta.getInt(1, 0);
        titleText = ta.getString(0);
        leftButton = createBtn(context, leftBtnColor, leftBg, leftBtnText);
        rightButton = createBtn(context, rightBtnColor, rightBg, rightBtnText);
        title = createTextView(context, titleColor, titleSize, titleText);
        ta.recycle();


        // Side padding is 20 raw pixels, while the button heights below are 30dp converted for the
        // screen density.
        this.setPadding(20, 0, 20, 0);
        int dp = UnitConvert.dp(context, 30);
        leftParams = new LayoutParams(leftBtnWidth, dp);
        // -1 is RelativeLayout.TRUE, so each rule is switched on: the buttons pin to the sides and
        // the title centres in the whole bar.
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        this.addView(this.leftButton, leftParams);
        rightParams = new LayoutParams(rightBtnWidth, dp);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        this.addView(this.rightButton, rightParams);
        titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        this.addView(title, titleParams);

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.leftBtnClick();
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.rightBtnClick();
            }
        });

        // Hidden buttons use GONE, so they take no space, and the title stays centred in the bar
        // either way.
        if(!leftShow) {
            leftButton.setVisibility(GONE);
        }

        if(!rightShow) {
            rightButton.setVisibility(GONE);
        }

    }
    /**
     * A null drawable from a missing attribute removes the button's default background.
     */
    private Button createBtn(Context context, int color, Drawable bg, String text) {
        Button button = new Button(context);
        button.setTextColor(color);
        button.setText(text);
        button.setBackground(bg);
        return button;
    }

    private TextView createTextView(Context context, int color, int size, String text) {
        TextView textView = new TextView(context);
        textView.setTextColor(color);
        textView.setTextSize(size);
        textView.setText(text);
        return textView;
    }
    /**
     * Changes the title text at runtime; the bar's other attributes are set only from XML.
     */
    public void setTitle(String msg) {
        title.setText(msg);
    }

    public interface topBarClickListener{
        void leftBtnClick();
        void rightBtnClick();
    }

}

/*
 * Shows a dialog built from a fixed layout, filling its title, body text, extra content view and
 * two buttons from values the setters store. The setters only record values. onCreate copies them
 * into the views once, so call them before the dialog is first shown; later calls do not change
 * views already built.
 */
package com.dy.imsa.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dy.imsa.R;

public class CustomDialog extends Dialog {
    private View view;
    private String title;
    private String text;
    private String mPositiveButtonText;
    private String mNegativeButtonText;
    private View.OnClickListener mPositiveButtonListener;
    private View.OnClickListener mNegativeButtonListener;
    private RelativeLayout dialogView;
    private TextView titleTextView;
    private TextView contentTextView;
    private TextView mNegativeButton;
    private TextView mPositiveButton;

    public CustomDialog(Context context) {
        super(context, R.style.NoTitleDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);
        dialogView  = (RelativeLayout) findViewById(R.id.dialog_custom_view);
        titleTextView = (TextView) findViewById(R.id.dialog_custom_title);
        contentTextView = (TextView) findViewById(R.id.dialog_custom_content);
        mNegativeButton = (TextView) findViewById(R.id.dialog_custom_button_negative);
        mPositiveButton = (TextView) findViewById(R.id.dialog_custom_button_positive);
        // The extra view is appended inside the layout's container. Android refuses to add a view
        // that already has a parent, so pass a detached view.
        if(view != null) {
            dialogView.addView(view);
        }
        if(title != null) {
            titleTextView.setText(title);
        }
        // The content line is made visible only when text was given; otherwise the layout's own
        // visibility for that view stands.
        if(text != null) {
            contentTextView.setText(text);
            contentTextView.setVisibility(View.VISIBLE);
        }
        // Without negative text, the button keeps its layout text and simply cancels the dialog,
        // so callers still get a working dismiss button.
        if(mNegativeButtonText != null) {
            mNegativeButton.setText(mNegativeButtonText);
            mNegativeButton.setOnClickListener(mNegativeButtonListener);
        } else {
            mNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }

        if(mPositiveButtonText != null) {
            mPositiveButton.setText(mPositiveButtonText);
            mPositiveButton.setOnClickListener(mPositiveButtonListener);
        }
    }
    public void setView(View v) {
        view = v;
    }
    /**
     * Taking a String makes this an overload of the platform setTitle(CharSequence), not a
     * replacement; only String calls are stored for onCreate.
     */
    public void setTitle(String title) {
        this.title = title;
    }
    public void setText(String text){
        this.text = text;
    }
    public void setPositiveButton(String text, View.OnClickListener clickListener) {
        mPositiveButtonText = text;
        mPositiveButtonListener = clickListener;
    }
    public void setNegativeButton(String text, View.OnClickListener clickListener) {
        mNegativeButtonText = text;
        mNegativeButtonListener = clickListener;
    }
}

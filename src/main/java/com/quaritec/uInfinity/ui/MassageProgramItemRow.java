/*
 * A full-width clickable list row with one text label and one image, inflated from
 * view_massage_program_item_row in the constructor so the setters can be called straight after
 * construction.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaritec.uInfinity.R;

public class MassageProgramItemRow extends LinearLayout {
    private Context mContext;
    private TextView mBtnTextView;
    private ImageView mBtnImgView;

    public MassageProgramItemRow(Context context) {
        this(context, null);
    }

    public MassageProgramItemRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView(){
        LayoutInflater.from(mContext).inflate(R.layout.view_massage_program_item_row, this, true);
        mBtnTextView = (TextView)findViewById(R.id.massage_program_list_item_row_text);
        mBtnImgView = (ImageView)findViewById(R.id.massage_program_list_item_row_img);

        setClickable(true);
        // The row sets its own layout parameters, with height taken from the
        // massage_program_list_item_height dimension; a parent that adds it with addView(View)
        // keeps these rather than its defaults.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)getResources().getDimension(R.dimen.massage_program_list_item_height)));
        this.setBackgroundResource(R.drawable.massage_program_list_item_bg);
    }

    public void setButtonText(String btnText){
        mBtnTextView.setText(btnText);
    }

    /**
     * The int overload takes a string resource id, which TextView resolves itself.
     */
    public void setButtonText(int textResId){
        mBtnTextView.setText(textResId);
    }

    public void setButtonImg(int imgResId){
        mBtnImgView.setImageResource(imgResId);
    }
}

/*
 * A ConstraintLayout panel that inflates view_ai_pic_show, shows the user's source bitmap with a
 * title and a Go/Retry button, and forwards back, go and reselect-photo clicks to the
 * AiPicShowCallback given to setViewClickCallBack. Each constructor stores the context and the
 * AiEffectMaterial before calling initView, because the click handlers, showWatchAdTip and
 * pointBtnVerifyApply read the material's name and key to build event names. The show and hide
 * helpers use views that initView looks up. The Go button checks the network first and shows a
 * timed error tip when offline; otherwise it records the click by button label and then calls
 * onGo.
 */
package com.evmetor.photoeditor.toonlab.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import common.effect.ai.base.material.AiEffectMaterial;
import c.e.a.a.f.AiPicShowCallback;
import c.e.a.a.f.ClickGuardListener;
import c.e.a.a.i.ClickDispatcher;
import c.e.a.a.i.EventTracker;
import c.e.a.a.i.NetworkUtils;

import com.evmetor.photoeditor.toonlab.R;

public class ViewAIPicShowNew2 extends ConstraintLayout {

    private ImageView enhanceSrcImage;
    private Context mContext;
    private Bitmap mSrcBitmap;
    private TextView empty_title;
    private Button mBtnVerifyApply;
    public TextView tWatchAd;
    private AiPicShowCallback aiViewClickListener;
    public View dialog_tips_error;
    public TextView picshow_txt_error;
    public View photpselector_tips;
    /**
     * Must be non-null whenever show(), backKey(), showWatchAdTip or the Go button runs, since
     * they read its name and key, for example to build "ai_go_page_" + name.
     */
    public AiEffectMaterial proceedMaterial;
    public View icon_free;

    public void setIconFreeShow(){
        icon_free.setVisibility(VISIBLE);
    }

    public void setIconFreeHide(){
        icon_free.setVisibility(GONE);

    }

    /**
     * Shows the message, then hides the tip 3000 ms later through a runnable posted on this view;
     * a later call does not remove an earlier pending runnable, so the tip hides 3 s after the
     * earliest call still pending.
     */
    private void showErrorTip(String picshow_txt_noNetwork){
        picshow_txt_error.setText(picshow_txt_noNetwork);
        dialog_tips_error.setVisibility(VISIBLE);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog_tips_error.setVisibility(View.GONE);
            }
        },3000);

    }

    public ViewAIPicShowNew2(Context context, AiEffectMaterial proceedMaterial) {
        super(context);
        mContext = context;
        this.proceedMaterial = proceedMaterial;
        initView();
    }

    public ViewAIPicShowNew2(Context context, AttributeSet attrs, AiEffectMaterial proceedMaterial) {
        super(context, attrs);
        mContext = context;
        this.proceedMaterial = proceedMaterial;
        initView();
    }

    public ViewAIPicShowNew2(Context context, AttributeSet attrs, int defStyleAttr, AiEffectMaterial proceedMaterial) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        this.proceedMaterial = proceedMaterial;
        initView();
    }

    /**
     * INVISIBLE keeps the panel's layout space, and isShow then returns false.
     */
    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Any exception here is swallowed, so a failure leaves the view unchanged.
     */
    public void hideWatchAdTip() {
        try {
            tWatchAd.setVisibility(View.INVISIBLE);
        } catch (Exception e) {

        }

    }

    public void showPhotoSelectorTip() {
        photpselector_tips.setVisibility(View.VISIBLE);
    }

    public void hidePhotoSelectorTip() {
        photpselector_tips.setVisibility(View.GONE);
    }

    /**
     * Each call also records an exposure and a "show" event, so repeated calls log repeated
     * events.
     */
    public void show() {
        setVisibility(View.VISIBLE);

        pointBtnVerifyApply();
    }

    public void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this panel and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.view_ai_pic_show, this, true);

        findViewById(R.id.view_back_processing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aiViewClickListener != null) {
                    aiViewClickListener.onBack();
                }
            }
        });
        empty_title = findViewById(R.id.empty_title);
        enhanceSrcImage = findViewById(R.id.enhance_user_srcbitmap);
        mBtnVerifyApply = findViewById(R.id.btn_enhance_watch_ad);

        mBtnVerifyApply.setOnClickListener(new ClickGuardListener(ClickDispatcher.instance) {
            @Override
            public void onGuardClick(View v) {

                // When offline this returns before onGo, so the callback never fires without a
                // network.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    String picshow_txt_noNetwork = mContext.getResources().getString(R.string.no_network_tip);
                    showErrorTip(picshow_txt_noNetwork);
                    EventTracker.track("ai_popup","gopage_error","show");//统计无网
                    EventTracker.track("ai_effect_request_"+proceedMaterial.getName(),proceedMaterial.getKey(),"request_FAIL_NONETWORK");
                    return;
                }


                // The label picks the event: "Go" records go_click and "Retry" records
                // retry_click. Any other label records nothing here, but onGo still fires.
                if ("Go".equals(mBtnVerifyApply.getText())) {
                    EventTracker.track("ai_go_page_"+ proceedMaterial.getName(),proceedMaterial.getKey(),"go_click");
                } else if ("Retry".equals(mBtnVerifyApply.getText())) {
                    EventTracker.track("ai_go_page_"+ proceedMaterial.getName(),proceedMaterial.getKey(),"retry_click");
                }

                if (aiViewClickListener != null) {
                    aiViewClickListener.onGo();
                }
            }
        });
        tWatchAd = findViewById(R.id.text_watchad);
        // Stays hidden until showWatchAdTip makes it visible.
        tWatchAd.setVisibility(View.INVISIBLE);

        dialog_tips_error = findViewById(R.id.picshow_tips_error);
        picshow_txt_error = findViewById(R.id.picshow_txt_error);
        dialog_tips_error.setVisibility(GONE);//错误提示

        photpselector_tips = findViewById(R.id.photpselector_tips);//选择照片引导
        photpselector_tips.setVisibility(GONE);

        Button phtoseletor_gotit = findViewById(R.id.phtoseletor_gotit);//“重新选择”Reselect a image
        // This text replaces whatever label the layout gives the button.
        phtoseletor_gotit.setText("Reselect");
        phtoseletor_gotit.setOnClickListener(new ClickGuardListener(ClickDispatcher.instance) {
            @Override
            public void onGuardClick(View v) {
                //Reselect
                EventTracker.track("ai_popup","gopage_chooseimage_instroduce","got");
                if(aiViewClickListener != null){
                    aiViewClickListener.onSelectPhoto();
                }
                //重新选择照片
            }
        });

        // Cancel only hides the tip and records the close event; it does not call the callback.
        findViewById(R.id.phtoseletor_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               hidePhotoSelectorTip();//选择照片引导取消后，消失
                EventTracker.track("ai_popup","gopage_chooseimage_instroduce","close");
            }
        });

        icon_free = findViewById(R.id.icon_free);
        // The free icon starts hidden, and only setIconFreeShow reveals it.
        setIconFreeHide();
    }

    public void setPageTitle(String title) {
        if (empty_title != null) {
            empty_title.setText(title);
        }
    }

    public void setAIBitmapSrc(Bitmap aiSrcBmp) {
        // The bitmap is kept even when the image view is missing.
        mSrcBitmap = aiSrcBmp;
        if (enhanceSrcImage != null) {
            enhanceSrcImage.setImageBitmap(aiSrcBmp);

        }
    }

    public void setViewClickCallBack(AiPicShowCallback callBack) {
        aiViewClickListener = callBack;
    }

    public void showWatchAdTip() {
        try {
            tWatchAd.setVisibility(View.VISIBLE);
            String tip = mContext.getResources().getString(R.string.get_watch_ad_tip);
            // The resource string is used as a format pattern, with the material key as its single
            // argument.
            tWatchAd.setText(String.format(tip, proceedMaterial.getKey()));
        } catch (Exception e) {

        }

    }

    public void setBtnTxt(String txt) {
        if (mBtnVerifyApply != null) {
            mBtnVerifyApply.setText(txt);
        }
    }

    /**
     * Called from show() and from backKey(), so both paths record a button exposure and a "show"
     * event.
     */
    public void pointBtnVerifyApply() {
        EventTracker.trackExposure(mBtnVerifyApply);
        EventTracker.track("ai_go_page_" + proceedMaterial.getName(), proceedMaterial.getKey(), "show");
    }

    /**
     * 返回按键需要处理的view。
     */
    public boolean backKey() {
        // A back press is consumed only while the photo selector tip is visible: the tip is
        // hidden, the button is tracked again, and true is returned. Otherwise false lets the
        // caller handle back.
        if (photpselector_tips.getVisibility() == VISIBLE) {
            hidePhotoSelectorTip();
            pointBtnVerifyApply();
            return true;
        }
        return false;
    }

    public boolean isShow(){
       // INVISIBLE and GONE both count as not shown.
       return getVisibility() == VISIBLE;
    }
}

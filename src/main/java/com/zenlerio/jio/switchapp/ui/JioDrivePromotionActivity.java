/*
 * Shows the promotion layout and keeps the screen on while it is visible. On creation it stops the
 * running promotion through PromotionNotificationMaker and wires the cancel button to
 * DrivePromotionCloseListener. The base-class hooks are empty and getCurrentFragment returns null,
 * because the layout is set directly with setContentView.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.PromotionNotificationMaker;

public class JioDrivePromotionActivity extends JioBaseActivity {

    ImageButton cancelButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.promotion_jiodrive);
        PromotionNotificationMaker.getInstance(this).stopPromotion();
        cancelButton=(ImageButton)findViewById(R.id.imageButton_cancel_jiodrive_promo);
        cancelButton.setOnClickListener(new DrivePromotionCloseListener(this));
     
    }
    
    @Override
    protected void setupViews() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected Fragment getCurrentFragment() {
        return null;
    }


}

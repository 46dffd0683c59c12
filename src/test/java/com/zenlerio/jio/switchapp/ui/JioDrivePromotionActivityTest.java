/*
 * Opening the promotion screen from the intent the notification maker builds uses up the
 * promotion, so the maker stops offering it, and the cancel button closes the screen.
 */
package com.zenlerio.jio.switchapp.ui;

import static org.junit.Assert.*;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.PromotionNotificationMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The promotion screen the promotion notification opens. */
@RunWith(RobolectricTestRunner.class)
public class JioDrivePromotionActivityTest {
    @Test
    public void openingEndsThePromotionAndCloseLeaves() {
        // A fresh run must start with the promotion still due, or the check after opening would
        // prove nothing.
        PromotionNotificationMaker maker = PromotionNotificationMaker.getInstance(StartActivityTest.app());
        assertTrue(maker.shouldShowPromotion());
        JioDrivePromotionActivity promo = Robolectric.buildActivity(JioDrivePromotionActivity.class,
                maker.createPromotionIntent(1)).setup().get();
        // Merely opening the screen must clear the pending promotion.
        assertFalse(maker.shouldShowPromotion());
        promo.findViewById(R.id.imageButton_cancel_jiodrive_promo).performClick();
        assertTrue(promo.isFinishing());
    }
}

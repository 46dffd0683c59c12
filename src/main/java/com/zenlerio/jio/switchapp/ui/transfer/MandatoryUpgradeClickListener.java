package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class MandatoryUpgradeClickListener implements View.OnClickListener {
    final MandatoryUpgradeDialog fragment;

    MandatoryUpgradeClickListener(MandatoryUpgradeDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Must be set before dismissDialog() so that onDestroyView() sees the confirmation and keeps the
        // splash activity open.
        MandatoryUpgradeDialog.upgradeConfirmed = true;
        fragment.listener.onButtonClicked(MandatoryUpgradeDialog.yesButton);

        fragment.dismissDialog();
    }

}

/*
 * Click handler that launches the intent fixed at construction through startActivityIntent,
 * passing false as the second argument on every click.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.view.View;

class IntentClickListener implements View.OnClickListener {
    final StartActivity activity;
    final Intent intent;

    IntentClickListener(StartActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(View view) {
        this.activity.startActivityIntent(this.intent, false);
    }
}

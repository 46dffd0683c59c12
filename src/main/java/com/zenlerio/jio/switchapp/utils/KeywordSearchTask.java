/*
 * AsyncTask whose background work is one call to the service's restartSearch; it returns no
 * result.
 */
package com.zenlerio.jio.switchapp.utils;

import android.os.AsyncTask;

class KeywordSearchTask extends AsyncTask<Void, Void, Void> {
    final KeywordSearchService owner;

    KeywordSearchTask(KeywordSearchService service) {
        owner = service;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        owner.restartSearch();
        return null;
    }
}

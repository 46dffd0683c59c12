package com.zenlerio.jio.switchapp.utils;

/**
 * After each keyword fetch, exactly one of these methods is called.
 */
public interface KeywordCallback {

    public void onRefresh();  // has data, do refresh

    public void onFinish();  // no refresh to do
}

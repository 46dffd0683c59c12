package com.zenlerio.jio.switchapp.utils;

/**
 * Result of AppUpgradeChecker.checkForUpdate: exactly one of these is called, on the main thread.
 */
public interface AppUpgradeListener {

    /** The installed version is below the lowest allowed one: the app must be updated. */
    public void onMandatoryUpdate();

    /** A newer version exists; the user may update or skip. */
    public void onOptionalUpdate();

    /** Up to date, a skipped optional update asked again too soon, or no answer. */
    public void onNoUpdate();
}

package com.zenlerio.jio.switchapp.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File filter to allow reading back in of files that denote individual contacts to save
 */
class ContactFileFilter implements FilenameFilter {

    final ContactSaveService contactSaveService;

    ContactFileFilter(ContactSaveService contactSaveService) {
        this.contactSaveService = contactSaveService;
    }

    @Override
    public boolean accept(File dir, String filename) {
        // matches() must cover the whole name, so only names starting with "contacts_" pass; dir
        // is not looked at.
        return (filename.matches("contacts_(.*)"));
    }
}

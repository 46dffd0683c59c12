/*
 * Filename filter that accepts names the regex (.*).contact matches in full, such as
 * "john.contact"; the directory is not examined.
 */
package com.zenlerio.jio.switchapp.utils;

import java.io.File;
import java.io.FilenameFilter;

class ContactFileFilter2 implements FilenameFilter
{
    final ContactSaveService service;

    ContactFileFilter2(ContactSaveService contactsaveservice)
    {
        super();
        service = contactsaveservice;
    }

    @Override
    public boolean accept(File dir, String filename)
    {
        return filename.matches("(.*).contact");
    }
}

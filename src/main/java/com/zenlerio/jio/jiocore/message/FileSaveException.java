/*
 * Checked exception type that adds nothing to Exception.
 */
package com.zenlerio.jio.jiocore.message;

public class FileSaveException extends Exception {

}

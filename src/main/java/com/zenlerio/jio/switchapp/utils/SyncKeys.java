/*
 * Key strings for message timestamp bounds and for search and database-update completion flags.
 */
package com.zenlerio.jio.switchapp.utils;

public class SyncKeys {
  public static String minTimestampKey = "min_msg_timestamp";
  public static String maxTimestampKey = "max_msg_timestamp";
  public static String searchCompletedKey = "is_search_completed";
  public static String dbUpdatedKey = "is_db_updated";
}

package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tallies how many times each keyword has matched across calls to countKeywords; the counts build
 * up in one map owned by this instance.
 */
public class KeywordCounter {

    private List<String> keywords;
    private HashMap<String, Integer> keywordCounts;

    public KeywordCounter(List<String> keywords) {
        this.keywords = keywords;

        keywordCounts = new HashMap<String, Integer>();

    }

    /**
     * Returns the same live map on every call, not a copy, so callers see later updates. A keyword
     * counts at most once per call, however often it appears in the text.
     */
    public HashMap<String, Integer> countKeywords(String text) {
        if (keywords == null || text == null || text == "") {
            return keywordCounts;
        }
        for (String keyword : keywords) {
            if (matchesKeyword(text, keyword)) {
                // Any match marks the keyword database as updated; KeywordResponseHandler clears
                // this flag after a fetch returns a body.
                JioSwitchApplication.setBooleanPreference(SyncKeys.dbUpdatedKey, true);
                // add or update key count
                int count = 1;
                if (keywordCounts.containsKey(keyword)) {
                    count = keywordCounts.get(keyword);
                    count++;
                }
                keywordCounts.put(keyword, count);
            }
        }

        return keywordCounts;
    }

    public boolean matchesKeyword(String text, String keyword) {
        // using \b word boundary e.g "paper" != "paperback".
        // java regex treats \b as non-word chars e.g -,<,>etc. This is good as in real world
        // names of the twitter handles e.g iamSRK are matched
        Pattern patt = Pattern.compile("\\b" + keyword + "\\b", Pattern.CASE_INSENSITIVE);
        Matcher m = patt.matcher(text);
        return m.find();
    }

    /**
     * Keys stay in the map with value 0, so the next match of that keyword counts up from 0 to 1.
     */
    public void resetCounts() {
        for (Map.Entry<String, Integer> item : keywordCounts.entrySet()) {
            item.setValue(0);
        }
    }

}

package com.zenlerio.jio.jiocore.utils;

import java.text.ParseException;

/**
 * An RFC 2445 duration as the calendar provider stores it, e.g. "P3600S", "PT1H30M", "-P1D" or
 * "P2W". A leading 'T' and any 'T' between parts are accepted.
 */
public class Duration
{
    private int sign = 1;
    private long weeks;
    private long days;
    private long hours;
    private long minutes;
    private long seconds;

    /**
     * Reads the duration; parts that are missing stay 0. A string that does not start with an
     * optional sign and 'P', or that holds any other letter, throws and leaves the parts read so
     * far.
     */
    public void parse(String str) throws ParseException
    {
        sign = 1;
        weeks = 0;
        days = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;

        int index = 0;
        if (index < str.length() && (str.charAt(index) == '-' || str.charAt(index) == '+'))
        {
            sign = (str.charAt(index) == '-') ? -1 : 1;
            index++;
        }
        if (index >= str.length() || str.charAt(index) != 'P')
        {
            throw new ParseException("Duration.parse(" + str + "): expected 'P' at " + index, index);
        }
        index++;

        long number = 0;
        for (; index < str.length(); index++)
        {
            char c = str.charAt(index);
            if (c >= '0' && c <= '9')
            {
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c)
            {
                case 'W':
                    weeks = number;
                    break;
                case 'D':
                    days = number;
                    break;
                case 'H':
                    hours = number;
                    break;
                case 'M':
                    minutes = number;
                    break;
                case 'S':
                    seconds = number;
                    break;
                case 'T':
                    break;
                default:
                    throw new ParseException("Duration.parse(" + str + "): unexpected '" + c + "' at " + index, index);
            }
            number = 0;
        }
    }

    public long toMillis()
    {
        return sign * 1000L * (weeks * 7 * 24 * 3600 + days * 24 * 3600 + hours * 3600 + minutes * 60 + seconds);
    }
}

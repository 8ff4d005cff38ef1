/*
 * Formats epoch milliseconds as a minute-precision timestamp with zone offset in the JVM default
 * time zone. A new SimpleDateFormat is made on each call because instances are not thread-safe.
 */
package com.wellato.adapter.fileservice.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DateFormatUtils is a Java class which holds static methods for Date formatting.
 *
 */
public final class DateFormatUtils {
    
    private static final Logger LOGGER = LogManager.getLogger(DateFormatUtils.class);
    
    private DateFormatUtils() {
    }
    
    public static String getDateInISOFormat(long time) {
        
        LOGGER.trace("Trying to compute LastModifiedTime for one file");
        // XXX prints the offset as "+05:30", or as "Z" for zero offset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX");
        return df.format(new Date(time));
    }
}

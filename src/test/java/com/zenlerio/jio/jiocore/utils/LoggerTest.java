/*
 * Checks the file logger: its level filters which calls reach debug.log, and each new logger
 * rotates the current log to a numbered file and prunes old ones. The tests share the log folder
 * the Logger class holds in a static, so it is emptied first and the level set back to none
 * afterwards.
 */
package com.zenlerio.jio.jiocore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug log the app keeps in switchNwalk/logs: what each level writes, and rotation. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        // fixed when Logger is first loaded in this JVM, like the phone's storage
        Field field = Logger.class.getDeclaredField("logDir");
        field.setAccessible(true);
        // Read by reflection, since the folder is private and fixed for the whole JVM.
        dir = (File) field.get(null);
        dir.mkdirs();
        // Emptied so files from earlier tests don't change the counts and names checked below.
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        Logger.getInstance().setLevel(Logger.LEVEL_NONE);
    }

    @Test
    public void eachLevelWritesItsLinesOnly() throws Exception {
        Logger log = Logger.resetInstance();
        log.error("T", "silent");
        // A fresh logger starts at a level that writes nothing, so even an error creates no file.
        assertFalse(new File(dir, "debug.log").exists());

        // At INFO debug is dropped, and at ERROR info is dropped, so four of the six calls below
        // write a line.
        log.setLevel(Logger.LEVEL_INFO);
        log.debug("T", "d1");
        log.info("T", "i1");
        log.warn("T", "w1");
        log.setLevel(Logger.LEVEL_ERROR);
        log.info("T", "i2");
        log.error("T", "e2");
        log.setLevel(Logger.LEVEL_DEBUG);
        log.debug("T", "d3");

        List<String> lines = Files.readAllLines(new File(dir, "debug.log").toPath());
        assertEquals(4, lines.size());
        String[] expected = {"I T i1", "W T w1", "E T e2", "D T d3"};
        for (int i = 0; i < 4; i++) {
            // Lines are tab-separated: field 0 is the level letter, 2 the tag and 3 the message.
            String[] fields = lines.get(i).split("\t");
            assertEquals(expected[i], fields[0] + " " + fields[2] + " " + fields[3]);
        }
    }

    @Test
    public void newLoggerRotatesAndKeepsFiveRecentLogs() throws Exception {
        long now = System.currentTimeMillis();
        // Seven files, debug.log and debug.log.1 to .6, each an hour older than the one before.
        for (int i = 0; i <= 6; i++) {
            File f = new File(dir, i == 0 ? "debug.log" : "debug.log." + i);
            Files.write(f.toPath(), ("log " + i).getBytes());
            f.setLastModified(now - i * 3600_000L);
        }
        Logger.resetInstance();
        // Rotation renames the current debug.log to the number after the highest one, here 7.
        assertEquals("log 0", new String(Files.readAllBytes(new File(dir, "debug.log.7").toPath())));
        // Only the five most recent numbered logs remain, and .5 and .6, the oldest, are deleted.
        assertEquals(Arrays.asList("debug.log.1", "debug.log.2", "debug.log.3", "debug.log.4", "debug.log.7"), sorted());

        // beyond two days old
        new File(dir, "debug.log.2").setLastModified(now - 49 * 3600_000L);
        // With no current log to rotate, the age limit alone removes .2 at 49 hours.
        Logger.resetInstance();
        assertEquals(Arrays.asList("debug.log.1", "debug.log.3", "debug.log.4", "debug.log.7"), sorted());
    }

    private List<String> sorted() {
        List<String> names = Arrays.asList(dir.list());
        Collections.sort(names);
        return names;
    }
}

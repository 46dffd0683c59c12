/*
 * Checks PictureMatcher's fixed table of nine pairing pictures and PicturePair's match state. Ids
 * 1 to 9 must each give a distinct password of WPA2 length, a content description, and small and
 * full drawables that resolve. Ids outside that range, and a null id, give null.
 * pickRandomId(true) draws a new id and pickRandomId(false) returns the last one drawn, while
 * PicturePair matches only when its two indexes are equal.
 */
package com.zenlerio.jio.jiocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pictures the two phones pair with: the hotspot password each one stands for, and the match. */
@RunWith(RobolectricTestRunner.class)
public class PictureMatcherTest {

    @Test
    public void eachPictureStandsForItsOwnHotspotPassword() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Set<String> passwords = new HashSet<>();
        // Valid ids run from 1 to 9; 0 and 10 are checked below as out of range.
        for (int id = 1; id <= 9; id++) {
            String password = PictureMatcher.passwordForId(id);
            // WPA2 needs 8 to 63 characters
            assertTrue(password, password.length() >= 8 && password.length() <= 63);
            passwords.add(password);
            assertNotNull(PictureMatcher.contentDescForId(id));
            assertNotNull(res.getDrawable(PictureMatcher.smallPictureForId(id), null));
            assertNotNull(res.getDrawable(PictureMatcher.fullPictureForId(id), null));
        }
        // Nine distinct values show that no two pictures share a password.
        assertEquals(9, passwords.size());
        assertEquals("tiger", PictureMatcher.contentDescForId(1));
        assertNull(PictureMatcher.passwordForId(0));
        assertNull(PictureMatcher.passwordForId(10));
        assertNull(PictureMatcher.contentDescForId(null));
    }

    @Test
    public void randomPictureIsKeptUntilANewOneIsAsked() {
        PictureMatcher matcher = PictureMatcher.getInstance();
        Set<Integer> seen = new HashSet<>();
        // Over 200 draws, missing any one of nine ids is very unlikely, and the size check below
        // relies on that.
        for (int i = 0; i < 200; i++) {
            int id = matcher.pickRandomId(true);
            assertTrue(id >= 1 && id <= 9);
            seen.add(id);
            // false must return the id just drawn, not draw another.
            assertEquals(id, (int) matcher.pickRandomId(false));
        }
        assertEquals(9, seen.size());
        // shuffledIds must contain nine distinct ids.
        assertEquals(9, new HashSet<>(matcher.shuffledIds()).size());
    }

    @Test
    public void pairMatchesOnlyOnTheSamePicture() {
        // PicturePair is a shared instance, so reset clears any indexes left from earlier use.
        PicturePair pair = PicturePair.getInstance();
        pair.reset();
        pair.setFirstIndex(2);
        pair.setSecondIndex(1);
        assertFalse(pair.isMatched());
        pair.setSecondIndex(2);
        assertTrue(pair.isMatched());
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Picture indexes here run from 0 to 2; index 3 has no picture and yields resource 0.
        for (int i = 0; i < 3; i++) {
            assertNotNull(res.getDrawable(PicturePair.getPictureResource(i), null));
            assertNotNull(res.getDrawable(PicturePair.getBigPictureResource(i), null));
        }
        assertEquals(0, PicturePair.getPictureResource(3));
    }
}

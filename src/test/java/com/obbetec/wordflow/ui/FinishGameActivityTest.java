/*
 * Pins starRating's bounds for a par of 100000. At most 75000 earns three stars, 75001 and 90000
 * earn two, exactly par earns one, and anything over par or a par of zero earns none.
 */
package com.obbetec.wordflow.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FinishGameActivityTest {
    @Test
    public void starsComeFromTheShareOfParTime() {
        assertEquals(3, FinishGameActivity.starRating(75000, 100000));
        assertEquals(2, FinishGameActivity.starRating(75001, 100000));
        assertEquals(2, FinishGameActivity.starRating(90000, 100000));
        assertEquals(1, FinishGameActivity.starRating(100000, 100000));
        assertEquals(0, FinishGameActivity.starRating(100001, 100000));
        assertEquals(0, FinishGameActivity.starRating(1000, 0));
    }
}

/*
 * Checks that StatHelper turns its calls into analytics events, read back as strings from
 * NativeGame.drain. track parses the JSON attributes into a map, and invalid JSON gives an empty
 * map rather than a failure. setUser becomes a profile sign-in with the user id.
 */
package com.brivilio.SchoolFantasy;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.cpp.NativeGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatHelperTest {
    @Test
    public void trackSendsTheEventToUmeng() throws Exception {
        NativeGame.start();
        StatHelper.track("e", "{\"a\":\"x\"}");
        StatHelper.track("bad", "not json");
        assertEquals(Arrays.asList("onEvent e {a=x}", "onEvent bad {}"), NativeGame.drain());
    }

    @Test
    public void firstIntValueGoesAsTheEventValue() throws Exception {
        NativeGame.start();
        // The first integer field, n=5, is taken out of the map and sent as the event value. The
        // next integer, m=7, stays in the map with the string a=x.
        StatHelper.track("e", "{\"a\":\"x\",\"n\":5,\"m\":7}");
        assertEquals(Collections.singletonList("onEventValue e {a=x, m=7} 5"), NativeGame.drain());
    }

    @Test
    public void setUserSignsIn() throws Exception {
        NativeGame.start();
        StatHelper.setUser("u1", "{}");
        assertEquals(Collections.singletonList("onProfileSignIn u1"), NativeGame.drain());
    }
}

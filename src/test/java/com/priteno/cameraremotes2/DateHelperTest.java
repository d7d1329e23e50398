/*
 * DateHelperTest checks how DateHelper handles a timestamp that has no offset. With the default
 * zone set to GMT-05:00, formatting appends -05:00, and parsing gives the same instant as 08:04:05
 * UTC. tearDown puts the saved zone back so later tests are unaffected.
 */
package com.priteno.cameraremotes2;

import static org.junit.Assert.*;

import com.priteno.cameraremotes2.service.DateHelper;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class DateHelperTest {
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void dateWithoutOffsetTakesTheDefaultZoneWestOfUtc() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        assertEquals("2020-01-02T03:04:05-05:00", DateHelper.getWithIsoOffset("2020-01-02T03:04:05"));
        assertEquals(DateHelper.parse("2020-01-02T08:04:05+00:00"), DateHelper.parse("2020-01-02T03:04:05"));
    }
}

/*
 * Checks that TimeFormatter.format turns milliseconds into m:ss below an hour (3599999 ms
 * truncates to 59:59) and into h:mm:ss from an hour on.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

  @Test
  public void minutesAndSecondsThenHoursFromAnHourOn() {
    assertEquals("0:00", TimeFormatter.format(0));
    assertEquals("59:59", TimeFormatter.format(3599999));
    assertEquals("1:00:05", TimeFormatter.format(3605000));
  }
}

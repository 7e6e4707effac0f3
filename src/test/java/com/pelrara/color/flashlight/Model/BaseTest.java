/*
 * Checks that Base's toString renders a subclass's fields as JSON, by name and in declared order.
 */
package com.pelrara.color.flashlight.Model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BaseTest {

    static class Sample extends Base {
        String title = "Flash";
        int count = 3;
    }

    @Test
    public void toStringGivesTheSubclassFieldsAsJson() {
        assertEquals("{\"title\":\"Flash\",\"count\":3}", new Sample().toString());
    }
}

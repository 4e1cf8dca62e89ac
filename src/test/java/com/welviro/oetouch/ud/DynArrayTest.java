/*
 * Builds a DynArray by position at one, two and three levels, then checks its mark-delimited
 * string form and typed getters. It also checks that lower undoes raise exactly, and that the
 * record survives a Jackson round trip as an array element.
 */
package com.welviro.oetouch.ud;

import static org.junit.Assert.assertEquals;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class DynArrayTest {
    private static final char AM = DynArray.AM, VM = DynArray.VM, SVM = DynArray.SVM;

    @Test
    public void builtRecordRaisesLowersAndSurvivesJson() throws Exception {
        DynArray record = new DynArray();
        record.set(1, "ORD100");
        record.set(2, 1, "P1");
        record.set(2, 2, "P2");
        // Value 2 of field 3 is set without a value 1, so field 3 begins with an empty value; that
        // is the lone VM before 12 in the expected string.
        record.set(3, 2, 1, 12);
        record.set(3, 2, 2, 2.5);
        // The boolean is stored as 1, as the last field of the expected string shows.
        record.set(4, true);
        assertEquals("ORD100" + AM + "P1" + VM + "P2" + AM + VM + "12" + SVM + "2.5" + AM + "1", record.toString());
        assertEquals(2, record.dcount(2));
        assertEquals("P2", record.getString(2, 2));
        assertEquals(12, record.getInt(3, 2, 1));
        assertEquals(2.5, record.getDouble(3, 2, 2), 0);
        assertEquals(true, record.getBoolean(4));
        assertEquals("P2", record.get(2, 2).getString(1, 1));

        // raise regroups the four fields into three, as dcount shows, and lower must give back a
        // record equal to the original.
        DynArray raised = record.raise();
        assertEquals(3, raised.dcount());
        assertEquals("ORD100" + DynArray.FM + "P1", raised.getString(1));
        assertEquals(record, raised.lower());

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(new DynArray[]{record});
        DynArray[] back = mapper.readValue(json, DynArray[].class);
        assertEquals(record, back[0]);
        assertEquals("P1", back[0].getString(2, 1));
    }
}

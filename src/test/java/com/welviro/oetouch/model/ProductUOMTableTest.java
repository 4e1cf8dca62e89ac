/*
 * Parses a unit table with Jackson and checks its lookups: the Sales default resolves to BX, the
 * lowest unit is EA with quantity 1, and findUom matches cs to CS regardless of case. An absent
 * unit or an empty table yields null.
 */
package com.welviro.oetouch.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welviro.oetouch.model.ProductUOMTable.DefaultType;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class ProductUOMTableTest {

    @Test
    public void unitsFoundBySalesDefaultLowestQuantityAndName() throws Exception {
        ProductUOMTable table = new ObjectMapper().readValue("{\"uoms\":[{\"uom\":\"CS\",\"quantity\":12},"
                + "{\"uom\":\"EA\",\"quantity\":1},{\"uom\":\"BX\",\"quantity\":6}],\"defaultUoms\":{\"Sales\":\"BX\"}}",
                ProductUOMTable.class);

        assertEquals("BX", table.getDefaultUom(DefaultType.Sales).getUom());
        assertEquals("EA", table.getLowestUom().getUom());
        assertEquals(Integer.valueOf(12), table.findUom("cs").getQuantity());
        assertNull(table.findUom("PK"));
        assertNull(new ProductUOMTable().getDefaultUom(DefaultType.Sales));
    }
}

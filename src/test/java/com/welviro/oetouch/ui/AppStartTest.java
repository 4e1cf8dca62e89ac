package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.managers.SessionManager;

import org.junit.Test;

/** The program's start with the session an accepted login left. */
public class AppStartTest extends AppHarness {
    @Test
    public void restoredSessionOpensOnTheRootPage() throws Exception {
        startAsSalesperson();
        assertTrue(currentPage() instanceof HomePage);
        assertEquals("C1001", SessionManager.getShipToId());
        assertEquals("C1001", SessionManager.getShipTo().getCustomerId());
    }
}

package com.solmevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocalizeStringTest {
    private final LocalizeString strings = new LocalizeString(".unittest.res");

    @Test
    public void fillsVariables() {
        assertEquals("Host a.example not found", strings.getString("HostNotFound", "a.example"));
        assertEquals("Copy a to b", strings.getString("Copy", new String[] {"a", "b"}));
        assertEquals("english", strings.getActiveLanguage());
    }

    @Test
    public void missingKeyIsNull() {
        assertNull(strings.getString("NoSuchKey"));
    }
}

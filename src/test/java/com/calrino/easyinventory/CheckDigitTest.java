/*
 * Checks the static check-digit helpers directly, with no screen started: Modulus43Utils for Code
 * 39 style strings and the EAN helpers on MainActivity.
 */
package com.calrino.easyinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the check-digit rules behind the scan, on the examples their comments give. */
public class CheckDigitTest extends AppTest {
    @Test
    public void checkDigitRules() {
        // In the Code 39 set A is 10 and B is 11, which sum to 21, and character 21 is L; M would
        // be 22, so ABM fails.
        assertEquals("ABL", Modulus43Utils.addCheckDigit("AB"));
        assertThrows(IllegalArgumentException.class, () -> Modulus43Utils.addCheckDigit("ab"));
        assertTrue(Modulus43Utils.validBarcode("ABL"));
        assertFalse(Modulus43Utils.validBarcode("ABM"));

        assertEquals("4006381333931", MainActivity.generateEAN("400638133393"));
        assertEquals("12345", MainActivity.generateEAN("12345"));
        assertEquals("123458", MainActivity.checkSum("12345"));
    }
}

package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NestingTest {
    @Test
    public void typeOnePdbRoundTripsAndRefusesBrokenRecords() throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><path d=\"M0 0L1 1\"/></svg> ✂ é";
        String first = StoredPdb.encodeType1(svg), second = StoredPdb.encodeType1(svg);
        assertNotEquals(first, second);
        assertEquals(svg, StoredPdb.decode(1, first));
        assertEquals(svg, StoredPdb.decode(1, second));
        byte[] record = Base64.getDecoder().decode(first);
        // Ciphertext that is not whole AES blocks, and a record with no ciphertext at all.
        assertNull(StoredPdb.decode(1, Base64.getEncoder().encodeToString(
                java.util.Arrays.copyOf(record, record.length - 1))));
        assertNull(StoredPdb.decode(1, Base64.getEncoder().encodeToString(new byte[48])));
    }
}

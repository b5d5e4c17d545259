/*
 * Checks the version helpers in Utils on the plain JVM, with no Robolectric runner, since they
 * only parse strings.
 */
package focus.radiance.com.wbdfu.Common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The device's dot-separated firmware revision against the stored nine-digit version.
 */
public class UtilsTest {

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(Utils.compareVersionForSame("1.2.3", "001002003"));
        // The device's missing third part counts as 0, so "1.2" equals "001002000".
        assertTrue(Utils.compareVersionForSame("1.2", "001002000"));
        assertFalse(Utils.compareVersionForSame("1.2.4", "001002003"));
        assertFalse(Utils.compareVersionForSame("3.2.1", "001002003"));

        // Compared as numbers: at the second part 10 > 9, even though "10" < "9" as text.
        assertTrue(Utils.compareDeviceVersionForGreater("1.10.0", "001009009"));
        assertTrue(Utils.compareDeviceVersionForGreater("2.0.0", "001099099"));
        // The device's extra fourth part, 1, beats the stored version's implied 0.
        assertTrue(Utils.compareDeviceVersionForGreater("1.2.3.1", "001002003"));
        assertFalse(Utils.compareDeviceVersionForGreater("1.2.3", "001002003"));
        assertFalse(Utils.compareDeviceVersionForGreater("1.2.2", "001002003"));
        // The first part decides: 0 < 1, whatever follows.
        assertFalse(Utils.compareDeviceVersionForGreater("0.99.99", "001000000"));
    }

    @Test
    public void storedVersionReadsAsDottedNumbers() {
        assertEquals("1.2.3", Utils.parseUserVersionString("001002003"));
        // Leading zeros are dropped, and a three-digit part such as 255 stays whole.
        assertEquals("10.0.255", Utils.parseUserVersionString("010000255"));
    }
}

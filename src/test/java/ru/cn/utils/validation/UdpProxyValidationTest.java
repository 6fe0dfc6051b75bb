package ru.cn.utils.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The UDP proxy dialog's check: a non-blank address, then a port from 1 to 65535. */
public class UdpProxyValidationTest {

    private static CompositeValidator proxy(String address, String port) {
        return new CompositeValidator(
                new NotEmptyValidator(address, "address empty"),
                new NetworkPortValidator(port, "port incorrect"));
    }

    @Test
    public void goodAddressAndPortPass() {
        assertTrue(proxy("192.168.1.1", "4022").validate());
        assertTrue(proxy("proxy", "65535").validate());
    }

    @Test
    public void blankAddressIsReportedFirst() {
        CompositeValidator validator = proxy("  ", "70000");
        assertFalse(validator.validate());
        assertEquals("address empty", validator.getDescription());
        assertFalse(new NotEmptyValidator(null, "x").validate());
    }

    @Test
    public void portOutsideRangeOrNotANumberFails() {
        for (String port : new String[]{"70000", "65536", "0", "", "80a", null}) {
            CompositeValidator validator = proxy("proxy", port);
            assertFalse(port, validator.validate());
            assertEquals("port incorrect", validator.getDescription());
        }
    }
}

package ru.cn.utils.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The UDP proxy dialog's check refuses a port that is no number, such as one left blank (the
 * dialog test in NewActivityTest covers a blank address and a port out of range).
 */
public class UdpProxyValidationTest {

    @Test
    public void blankPortIsRefused() {
        CompositeValidator validator = new CompositeValidator(
                new NotEmptyValidator("proxy", "address empty"),
                new NetworkPortValidator("", "port incorrect"));
        assertFalse(validator.validate());
        assertEquals("port incorrect", validator.getDescription());
    }
}

/*
 * Checks that Publisher.validateCredit accepts a credit only when the signature is the hex HMAC of
 * that exact payload under the publisher's key.
 */
package com.fenrerex.mobilesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublisherTest {

    private static final String PAYLOAD = "The quick brown fox jumps over the lazy dog";
    // HMAC-SHA256 of PAYLOAD under the key "key".
    private static final String SIGNATURE = "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8";

    @Test
    public void aCreditIsValidOnlyWithTheHmacOfItsPayloadUnderTheSecretKey() {
        Publisher publisher = new Publisher("placement", "user", "key");
        assertTrue(publisher.validateCredit(PAYLOAD, SIGNATURE));
        // Hex digits match regardless of case.
        assertTrue(publisher.validateCredit(PAYLOAD, SIGNATURE.toUpperCase()));
        // Changing the signature's digits makes it fail.
        assertFalse(publisher.validateCredit(PAYLOAD, SIGNATURE.replace('f', 'e')));
        // A single extra character in the payload also makes it fail.
        assertFalse(publisher.validateCredit(PAYLOAD + ".", SIGNATURE));
        // Both a null signature and a publisher built with a null key return false rather than
        // throwing.
        assertFalse(publisher.validateCredit(PAYLOAD, null));
        assertFalse(new Publisher("placement", "user", null).validateCredit(PAYLOAD, SIGNATURE));
    }
}

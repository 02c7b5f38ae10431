/*
 * Checks IpValidator.matchIP against five comma-separated rules: an IPv4 wildcard, an IPv4
 * last-octet range, an IPv6 last-hexet range, a full IPv6 address, and a range with a non-numeric
 * bound. Each assert names one address and whether it is expected to match.
 */
package org.apache.hadoop.hbase.security.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class IpValidatorTest {
    private final IpValidator validator = new IpValidator(
        "10.*.*.*, 192.168.1.[10-100], fe80:88b:fffe:fbae:[fb63-fbff], fe80::1, 172.16.0.[x-9]",
        LoggerFactory.getLogger(IpValidatorTest.class));

    @Test
    public void matchesIpv4WildcardsAndLastOctetRanges() {
        assertTrue(validator.matchIP("10.20.30.40"));
        // The input does not have four dotted octets, so it is expected not to match the 10.*.*.*
        // wildcard.
        assertFalse(validator.matchIP("10x1"));
        assertTrue(validator.matchIP("192.168.1.10"));
        assertTrue(validator.matchIP("192.168.1.100"));
        assertFalse(validator.matchIP("192.168.1.101"));
        // The rule 172.16.0.[x-9] has a non-numeric lower bound, and an address inside it is
        // expected not to match.
        assertFalse(validator.matchIP("172.16.0.5"));
    }

    @Test
    public void matchesIpv6LastHexetRangesAsUnsignedNumbers() {
        // The bounds fb63 and fbff are compared as hexadecimal numbers, so fb70 lies inside the
        // range.
        assertTrue(validator.matchIP("fe80:88b:fffe:fbae:fb70"));
        // A zone suffix after % is expected not to stop the match.
        assertTrue(validator.matchIP("fe80:88b:fffe:fbae:fbff%eth0"));
        assertFalse(validator.matchIP("fe80:88b:fffe:fbae:fb62"));
        assertFalse(validator.matchIP("fe80:88b:fffe:fbae:fc00"));
        // The listed fe80::1 entry is expected not to match.
        assertFalse(validator.matchIP("fe80::1"));
    }
}

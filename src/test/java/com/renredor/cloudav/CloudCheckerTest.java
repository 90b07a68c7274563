/*
 * Tests CloudChecker.isSuspicious against LookupStandIn. A hash counts only when it is in flagged,
 * its marker line falls within the first 21 lines of the report page, and it is not in cleared.
 * With the report service stopped the answer is false, while with the query service stopped a
 * flagged hash still counts.
 */
package com.renredor.cloudav;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lookup.LookupStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lookup rule, against the stand-in of the two services. */
@RunWith( RobolectricTestRunner.class )
public class CloudCheckerTest {
    private static final String HASH = "0123456789abcdef0123456789abcdef";
    private LookupStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = LookupSetup.standIn();
        standIn.flagged.add( HASH );
    }

    @Test
    public void flaggedOnlyWithTheMarkerInTheFirst21LinesAndNotCleared() {
        standIn.headerLines = 20;
        assertTrue( new CloudChecker().isSuspicious( HASH ) );
        standIn.headerLines = 21;
        assertFalse( new CloudChecker().isSuspicious( HASH ) );
        standIn.headerLines = 20;
        standIn.cleared.add( HASH );
        assertFalse( new CloudChecker().isSuspicious( HASH ) );
        assertFalse( new CloudChecker().isSuspicious( "fedcba9876543210fedcba9876543210" ) );
    }

    @Test
    public void unreachableReportServiceMeansNotFlagged() {
        standIn.stopReport();
        assertFalse( new CloudChecker().isSuspicious( HASH ) );
    }

    @Test
    public void unreachableSecondServiceLeavesTheFlag() {
        standIn.stopQuery();
        assertTrue( new CloudChecker().isSuspicious( HASH ) );
    }
}

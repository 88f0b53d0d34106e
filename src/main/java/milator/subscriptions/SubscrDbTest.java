/*
 * Self-checking tests for the subscription database singleton and the SubscriptionImpl helpers,
 * which report each result as a PASSED or FAILED line through Dbg.println instead of asserting or
 * throwing. testSubscrDb is the entry point and runs grouped runners in a fixed order: parsing,
 * GPS permission, purchase button, notifications and hunting subscriptions. Most cases share the
 * single instance from SubscrDb.getInstance(), cast it to SubscrDbImpl, empty it with clearSubs
 * and add entries with addSubscriptionToDb(name, start in milliseconds, duration in seconds,
 * count). Each then checks one query's return code or output vectors against the expected case.
 * The parsing group runs first, and its repeat-add case checks growth relative to whatever the
 * database already holds.
 */
package milator.subscriptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.util.Dbg;

public class SubscrDbTest {

    /**
     * Orders names by String.compareTo so the expected name lists can be sorted before they are
     * compared element by element with the output of findExpiredNotRenewedSubscrTypes; the test
     * therefore expects that output in ascending String order. The casts throw ClassCastException
     * if anything other than a String is compared.
     */
    private static Comparator  _stringComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            String s1 = (String)o1;
            String s2 = (String)o2;
            return s1.compareTo(s2);
        }
    };

    /**
     * A valid one-year usmarine beside a marine_trial with zero duration, which ends at its own
     * start and so has already expired. The test expects 0 from allowGpsFeature: a valid marine
     * subscription outweighs an expired trial.
     */
    static void test1_subscr() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        short subscrCheckResult;
        // 86400 seconds per day times 365 gives 31,536,000 seconds, passed as the duration; start
        // stamps come from currentTimeMillis and so are in milliseconds.
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     0.0, 0);
        subscrCheckResult = subscrdb.allowGpsFeature();
        if (subscrCheckResult == 0) {
            // Passed, gps allowed
            Dbg.println("SubscrDbTest:test1_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_subscr FAILED");
        }
    }

    /**
     * Two usmarine entries with the same start, one valid for a year and one already expired. The
     * test expects 0, so an expired entry does not block GPS when another entry with the same name
     * is still valid.
     */
    static void test2_subscr() { 
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        short subscrCheckResult;
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     0.0, 0);
        subscrCheckResult = subscrdb.allowGpsFeature();
        if (subscrCheckResult == 0) {
            // Passed, gps allowed
            Dbg.println("SubscrDbTest:test2_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_subscr FAILED");
        }
    }

    /**
     * Here the expired entry has a different name, gbmarine, and the expected code becomes 1 even
     * though usmarine is valid, unlike the same-name case in test2_subscr.
     */
    static void test3_subscr() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("gbmarine", sts,
                                     0.0, 0);
        if (subscrdb.allowGpsFeature() == 1) {
            // Passed, disabled country pack exp
            Dbg.println("SubscrDbTest:test3_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_subscr FAILED");
        }
    }

    /**
     * Two valid names and one expired third name still give 1, so a single expired name without a
     * valid entry of its own decides the result, however many others are valid.
     */
    static void test4_subscr() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("gbmarine", sts,
                                     oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("bemarine", sts,
                                     0.0, 0);
        if (subscrdb.allowGpsFeature() == 1) {
            // Passed, disabled country pack exp
            Dbg.println("SubscrDbTest:test4_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_subscr FAILED");
        }
    }

    /**
     * Only an expired marine_trial and nothing else; the tests pair code 2 with this trial-only
     * case.
     */
    static void test5_subscr() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     0.0, 0);
        if (subscrdb.allowGpsFeature() == 2) {
            // Passed, disabled lite
            Dbg.println("SubscrDbTest:test5_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_subscr FAILED");
        }
    }

    /**
     * Only an expired usmarine and no trial gives 1, so code 1 comes from an expired non-trial
     * name on its own and does not need a valid subscription beside it.
     */
    static void test6_subscr() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     0.0, 0);
        if (subscrdb.allowGpsFeature() == 1) {
            // Passed, disabled country pack exp
            Dbg.println("SubscrDbTest:test6_subscr PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_subscr FAILED");
        }
    }

    /**
     * Each case begins with clearSubs, so the six run independently of each other and of their
     * order here.
     */
    static void testAllowGpsFeature() {
        test1_subscr();
        test2_subscr();
        test3_subscr();
        test4_subscr();
        test5_subscr();
        test6_subscr();
    }

    /**
     * Empty database: the static purchase-button check for the lite package name is expected to
     * return true.
     */
    static void test1_purchasebutton() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        String litepkg = AppType.getLitePackageName(); 
        if (SubscrDbImpl.
            showPurchaseButtonForThisPackage(litepkg) == true) {
            Dbg.println("SubscrDbTest:test1_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_purchasebutton FAILED");
        }
    }

    /**
     * A valid trial on its own leaves the button shown, the same as an empty database.
     */
    static void test2_purchasebutton() { 
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        String litepkg = AppType.getLitePackageName();
        long sts = System.currentTimeMillis();
        double oneYearSecs = 86400.0*365.0; 
        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     oneYearSecs, 0);
        if (SubscrDbImpl.
            showPurchaseButtonForThisPackage(litepkg) == true) {
            Dbg.println("SubscrDbTest:test2_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_purchasebutton FAILED");
        }
    }

    /**
     * A valid trial plus a valid usmarine hides the button, so the expected result flips to false.
     */
    static void test3_purchasebutton() { 
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        String litepkg = AppType.getLitePackageName();
        long sts = System.currentTimeMillis();
        double oneYearSecs = 86400.0*365.0; 
        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     oneYearSecs, 0);
        boolean retval =  SubscrDbImpl.
            showPurchaseButtonForThisPackage(litepkg);
        if (retval == false) {
            Dbg.println("SubscrDbTest:test3_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_purchasebutton FAILED");
        }
    }

    /**
     * Same as test3_purchasebutton but with the trial expired; still false, so the trial's state
     * does not matter once usmarine is valid.
     */
    static void test4_purchasebutton() { 
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        String litepkg = AppType.getLitePackageName();
        long sts = System.currentTimeMillis();
        double oneYearSecs = 86400.0*365.0; 
        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     0.0, 0);
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     oneYearSecs, 0);
        boolean retval =  SubscrDbImpl.
            showPurchaseButtonForThisPackage(litepkg);
        if (retval == false) {
            Dbg.println("SubscrDbTest:test4_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_purchasebutton FAILED");
        }
    }

    /**
     * Adding an expired gbmarine to the test4_purchasebutton setup brings the button back, so one
     * expired non-trial name is enough to return true even with usmarine valid.
     */
    static void test5_purchasebutton() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        String litepkg = AppType.getLitePackageName();
        long sts = System.currentTimeMillis();
        double oneYearSecs = 86400.0*365.0; 
        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     0.0, 0);
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("gbmarine", sts,
                                     0.0, 0);
        if (SubscrDbImpl.
            showPurchaseButtonForThisPackage(litepkg) == true) {
            Dbg.println("SubscrDbTest:test5_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_purchasebutton FAILED");
        }
    }

    /**
     * An expired gbmarine alone is expected to show the button.
     */
    static void test6_purchasebutton() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        String litepkg = AppType.getLitePackageName();
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("gbmarine", sts,
                                     0.0, 0);
        if (SubscrDbImpl.
            showPurchaseButtonForThisPackage(litepkg) == true) {
            Dbg.println("SubscrDbTest:test6_purchasebutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_purchasebutton FAILED");
        }
    }

    static void test_purchasebutton() {
        test1_purchasebutton();
        test2_purchasebutton();
        test3_purchasebutton();
        test4_purchasebutton();
        test5_purchasebutton();
        test6_purchasebutton();
    }

    /**
     * Works on an in-memory Vector, not the singleton: it builds 44 subscriptions (two names
     * expected to fail isMarineSubscription and 42 names from RestUrls), turns them into a string
     * with subscriptionArrayToString, parses that back and checks counts and the expired/valid
     * name lists.
     */
    static void testParsingFunctions() {
        Vector vec = new Vector();
        double oneYearSecs = 86400.0*365.0; 
        // Dividing by 1000.0 rather than 1000 keeps the milliseconds as a fraction of a second.
        double currentTimeInSecs = (double) (System.currentTimeMillis()/1000.0);
        double disableexpiry = oneYearSecs;
        int numUnknown = 0; 
        String name = "allresorts_southamerica";
        // Start half a duration back: with a year of 31,536,000 s the start is now minus
        // 15,768,000 s, so start plus duration lies 15,768,000 s in the future and the entry is
        // valid. The product is turned back into milliseconds and the long cast drops any
        // fraction.
        long sts = (long) ((currentTimeInSecs - disableexpiry/2.0)*1000.0); 
        SubscriptionImpl subscr = new SubscriptionImpl(name, sts, disableexpiry, 0);
        vec.addElement(subscr);
        // numUnknown counts entries the classification loop should put outside the marine branch;
        // both names added before the country loop are meant to be such entries.
        numUnknown++;

        name = "fiveresorts";
        // Start two durations back, so start plus one duration lies 31,536,000 s before now and
        // the entry counts as expired.
        sts = (long) ((currentTimeInSecs - 2.0*disableexpiry)*1000.0); 
        disableexpiry = oneYearSecs;
        SubscriptionImpl subsc1 = new SubscriptionImpl(name, sts, disableexpiry, 0);
        vec.addElement(subsc1);
        numUnknown++;

        int numValid = 0;
        int numExpired = 0;
        RestUrls rurls = RestUrls.getInstance();
        int countryCode;
        Vector validV = new Vector();
        Vector expiredV = new Vector();
        // Codes 41 down to 0 give 42 entries. i % 3 == 0 holds for 0, 3, ..., 39, so 14 are valid
        // and 28 expired; the lists are filled in descending code order, which is why they are
        // sorted before comparison.
        for (int i=41; i>=0; i--) {
            countryCode = i;
            // The check further down expects isMarineSubscription to accept every name returned
            // here, since all of them are counted into numValid or numExpired.
            name = rurls.getServerSideSubscriptionName(countryCode);
            disableexpiry = oneYearSecs;
            if ((i % 3) == 0) {
                sts = (long) ((currentTimeInSecs - disableexpiry/2.0)*1000.0); 
                numValid++;
                validV.addElement(name);
            } else {
                sts = (long) ((currentTimeInSecs - 2.0*disableexpiry)*1000.0); 
                numExpired++;
                expiredV.addElement(name);
            }
            SubscriptionImpl subscr1 = new SubscriptionImpl(name, sts, disableexpiry, 0);
            vec.addElement(subscr1);
        }
        // A round trip through the string form; any field lost or misread by the parser shows up
        // as a wrong count or a wrong expired/valid split.
        String str = SubscrDbImpl.subscriptionArrayToString(vec);
        Vector parsedSubs = SubscrDbImpl.parseSubscriptionsFromString(str);
        // If parsing yields null, neither part of this test prints anything, neither a pass nor a
        // fail line.
        if (parsedSubs != null) {
            SubscriptionImpl subscr1;
            int foundUnknown = 0;
            int foundValid = 0;
            int foundExpired = 0;
            for (int i = 0; i < parsedSubs.size(); i++) {
                subscr1 = (SubscriptionImpl)parsedSubs.elementAt(i);
                subscr1 = (SubscriptionImpl)subscr1;
                // Non-marine entries are counted as unknown without checking expiry; only marine
                // entries are split by hasExpired.
                if (subscr1.isMarineSubscription()) {
                    if (subscr1.hasExpired()) {
                        foundExpired++;
                    } else {
                        foundValid++;
                    }
                } else {
                    foundUnknown++;
                }
            }
            // Only success is printed here; a count mismatch produces no line at all for this
            // check.
            if (foundUnknown == numUnknown && foundValid == numValid &&
                foundExpired == numExpired) {
                Dbg.println("SubscrDbTest:Test Passed");
            }

            Vector expiredNotRenewedV = new Vector();
            Vector notExpiredSubscrtypesV = new Vector();
            // The expected sizes are expiredV (28) and validV (14), which leave out the two
            // non-marine entries, one valid and one expired; so the test expects
            // findExpiredNotRenewedSubscrTypes to list only the marine names, each in one of the
            // two output vectors.
            SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                                                          parsedSubs, expiredNotRenewedV,
                                                          notExpiredSubscrtypesV);
            boolean testPassed = true;
            String str1, str2;
            // Checking sizes first keeps the elementAt calls inside both vectors' bounds; a size
            // mismatch fails straight away.
            if (expiredNotRenewedV.size() == expiredV.size()) {
                // Vector implements List, so Collections.sort reorders expiredV in place into the
                // same order the output list is expected to have.
                Collections.sort(expiredV, _stringComparator);

                int sz = expiredNotRenewedV.size();
                // Stops at the first differing pair; one mismatch fails the whole check.
                for (int i=0; i<sz; i++) {
                    str1 = (String)expiredNotRenewedV.elementAt(i);
                    str2 = (String)expiredV.elementAt(i);
                    if (!str1.equals(str2)) {
                        testPassed = false;
                        break;
                    }
                }
            } else {
                testPassed = false;
            }

            // Same comparison for the valid names: 14 expected, sorted the same way before the
            // element-by-element match.
            if (notExpiredSubscrtypesV.size() == validV.size()) {
                Collections.sort(validV, _stringComparator);
                int sz = notExpiredSubscrtypesV.size();
                for (int i=0; i<sz; i++) {
                    str1 = (String)notExpiredSubscrtypesV.elementAt(i);
                    str2 = (String)validV.elementAt(i);
                    if (!str1.equals(str2)) {
                        testPassed = false;
                        break;
                    }
                }
            } else {
                testPassed = false;
            }

            if (testPassed) {
                Dbg.println("SubscrDbTest:Test passed:findExpiredNotRenewedSubscrTypes");
            } else {
                Dbg.println("SubscrDbTest:Test failed:findExpiredNotRenewedSubscrTypes");
            }
        }
    }
      
    /**
     * Five scenarios for findExpiredNotRenewedSubscrTypes reusing the same three vectors. Across
     * them the expected return is 1 when the expired-not-renewed list stays empty and 2 when it
     * holds at least one name.
     */
    private static void testFindExpiredNotRenewed() {
        Vector vec = new Vector();
        Vector expiredNotRenewedV = new Vector();
        Vector notExpiredSubscrtypesV = new Vector();
        double oneYearSecs = 86400.0*365.0; 
        double disableexpiry = oneYearSecs;
        double currentTimeInSecs = (double) (System.currentTimeMillis()/1000.0);
        // Both starts are computed once with the same arithmetic as testParsingFunctions: half a
        // year back is valid, two years back has expired a year ago.
        long stsNotExpired = (long) ((currentTimeInSecs - disableexpiry/2.0)*1000.0); 
        long stsHasExpired = (long) ((currentTimeInSecs - 2.0*disableexpiry)*1000.0); 
        int retVal;
        boolean testPassed = false;
        String str, str2;


        /*
          Test 1.
          One Subscription that has not expired.
          Should return valid: 1, expired: 0
        */
        vec.removeAllElements();
        // The output vectors are emptied before each scenario so every expected size starts from
        // zero, whatever the method does with existing contents.
        expiredNotRenewedV.removeAllElements();
        notExpiredSubscrtypesV.removeAllElements();

        vec.addElement(new SubscriptionImpl("usmarine", 
                                        stsNotExpired,
                                        disableexpiry, 0));

        // Expected: return 1, nothing expired, and exactly usmarine in the valid list.
        retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                                                               vec, expiredNotRenewedV,
                                                               notExpiredSubscrtypesV);
        testPassed = false;
        if (retVal == 1 && 
            expiredNotRenewedV.size() == 0 &&
            notExpiredSubscrtypesV.size() == 1) {
            str = (String)notExpiredSubscrtypesV.elementAt(0);
            if (str.equals("usmarine")) testPassed = true;
        }
        if (testPassed) {
            Dbg.println("SubscrDbTest:PASSED:One sub only not expired");
        } else {
            Dbg.println("SubscrDbTest:FAILED:One sub only not expired");
        }
    
        /*
          Test 2.
          One Subscription that has expired.
          Should return valid: 0, expired: 1
        */
        vec.removeAllElements();
        expiredNotRenewedV.removeAllElements();
        notExpiredSubscrtypesV.removeAllElements();

        vec.addElement(new SubscriptionImpl("usmarine", 
                                        stsHasExpired,
                                        disableexpiry, 0));

        // Expected: return 2, usmarine in the expired list and nothing valid.
        retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                                                               vec, expiredNotRenewedV,
                                                               notExpiredSubscrtypesV);
        testPassed = false;
        if (retVal == 2 && 
            expiredNotRenewedV.size() == 1 &&
            notExpiredSubscrtypesV.size() == 0) {
            str = (String)expiredNotRenewedV.elementAt(0);
            if (str.equals("usmarine")) testPassed = true;
        }
        if (testPassed) {
            Dbg.println("SubscrDbTest:PASSED:One sub only has expired");
        } else {
            Dbg.println("SubscrDbTest:FAILED:One sub only has expired");
        }

        /*
          Test 3.
          Two Subscription for same coverage, one has expired but 
          other has not.
          Should return valid: 1, expired: 0
        */
        vec.removeAllElements();
        expiredNotRenewedV.removeAllElements();
        notExpiredSubscrtypesV.removeAllElements();

        // The expired entry is added before the valid one for the same name. The test expects the
        // name once in the valid list and not in the expired list, so a valid entry counts as
        // renewing an expired one of the same name.
        vec.addElement(new SubscriptionImpl("camarine",
                                                         stsHasExpired,
                                                         disableexpiry, 0));
        vec.addElement(new SubscriptionImpl("camarine",
                                                         stsNotExpired,
                                                         disableexpiry, 0));
        retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                                                               vec, expiredNotRenewedV,
                                                               notExpiredSubscrtypesV);
        testPassed = false;
        if (retVal == 1 &&
            expiredNotRenewedV.size() == 0 &&
            notExpiredSubscrtypesV.size() == 1) {
            str = (String)notExpiredSubscrtypesV.elementAt(0);
            if (str.equals("camarine")) testPassed = true;
        }
        if (testPassed) {
            Dbg.println("SubscrDbTest:Passed:Two subs for one country expired, other not expired.");
        } else {
            Dbg.println("SubscrDbTest:FAILED:Two subs for one country expired, other not expired.");
        }

        /*
        Test 4.
        Two Subscription for separate coverages, one has expired 
        Should return valid: 1, expired: 1
        */
        vec.removeAllElements();
        expiredNotRenewedV.removeAllElements();
        notExpiredSubscrtypesV.removeAllElements();

        // Different names are judged separately: the expired camarine lands in the expired list
        // and the valid usmarine in the valid list, and the return is 2 because the expired list
        // is not empty.
        vec.addElement(new SubscriptionImpl("camarine",
                                                         stsHasExpired,
                                                         disableexpiry, 0));
        vec.addElement(new SubscriptionImpl("usmarine",
                                                         stsNotExpired,
                                                         disableexpiry, 0));
        retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                                                               vec, expiredNotRenewedV,
                                                               notExpiredSubscrtypesV);
        testPassed = false;
        if (retVal == 2 &&
            expiredNotRenewedV.size() == 1 &&
            notExpiredSubscrtypesV.size() == 1) {
            str = (String)expiredNotRenewedV.elementAt(0);
            if (str.equals("camarine")) {
                str2 = (String)notExpiredSubscrtypesV.elementAt(0);
                if (str2.equals("usmarine")) testPassed = true;
            }
        }
        if (testPassed) {
            Dbg.println("SubscrDbTest:PASSED:Two subs for separate countries. One country has expired.");
        } else {
            Dbg.println("SubscrDbTest:FAILED:Two subs for separate countries. One country has expired.");
        }

        /*
        Test 5.
        An expired marinelite sub and one valid camarine sub.
        Should return valid: 1, expired: 1
        */
        vec.removeAllElements();
        expiredNotRenewedV.removeAllElements();
        notExpiredSubscrtypesV.removeAllElements();

        // A valid camarine does not renew an expired marinelite; the test expects marinelite in
        // the expired list and camarine in the valid one, return 2.
        vec.addElement(new SubscriptionImpl("marinelite",
                                                         stsHasExpired,
                                                         disableexpiry, 0));
        vec.addElement(new SubscriptionImpl("camarine",
                                                         stsNotExpired,
                                                         disableexpiry, 0));
        retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                                                               vec, expiredNotRenewedV,
                                                               notExpiredSubscrtypesV);
        testPassed = false;
        if (retVal == 2 &&
            expiredNotRenewedV.size() == 1 &&
            notExpiredSubscrtypesV.size() == 1) {
            str = (String)expiredNotRenewedV.elementAt(0);
            if (str.equals("marinelite")) {
                str2 = (String)notExpiredSubscrtypesV.elementAt(0);
                if (str2.equals("camarine")) testPassed = true;
            }
        }
        if (testPassed) {
            Dbg.println("SubscrDbTest:PASSED:One valid and one expired marinelite..");
        } else {
            Dbg.println("SubscrDbTest:FAILED:One valid and one expired marinelite..");
        }
    }

    /**
     * Runs without clearSubs, so it works on whatever the singleton holds when called; it logs the
     * current contents first. Four adds with two distinct (name, start, duration, count) tuples
     * are expected to grow the list by exactly two, meaning an exact repeat is not stored twice.
     */
    static void testRepeatAdds() {
        SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
        // The size is saved in alreadyPresent before the adds and the vector is fetched again
        // afterwards, so the check holds whether getSubscriptionsV hands back the stored vector or
        // a copy.
        Vector array = subscrdb.getSubscriptionsV();
        String str = SubscrDbImpl.subscriptionArrayToString(array);
        Dbg.println(str);

        int alreadyPresent = array.size();

        double oneYearSecs = 86400.0*365.0;
        // All four adds use the same start stamp; with different stamps the repeats would no
        // longer be exact copies.
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("usmarine", sts, oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("usmarine", sts, oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("camarine", sts, oneYearSecs, 0);
        subscrdb.addSubscriptionToDb("camarine", sts, oneYearSecs, 0);

        array = subscrdb.getSubscriptionsV();
        if (array.size() == (alreadyPresent+2)) {
            // Passed
            Dbg.println("SubscrDbTest:SubscrDb Test passed");
            str = SubscrDbImpl.subscriptionArrayToString(array);
            Dbg.println(str);
        } else {
            Dbg.println("SubscrDbTest:SubscrDb Test failed");
        }
    }

    static void testParsing() {
        testParsingFunctions();
        testFindExpiredNotRenewed();
        testRepeatAdds();
    }


    /****************************************************
     * Tests for notifications
     ****************************************************/

    static void test1_sort() {
        // Two marine_trial entries with the same start, lasting two days (172,800 s) and one day
        // (86,400 s). The test expects return 1, matching sizes between each name list and its
        // Subscription list, exactly one valid type, and that type represented by the two-day
        // entry, the longer of the two, which here is also the one added first.
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        long sts = System.currentTimeMillis();
        double expiryValid1 = 86400.0;
        double expiryValid2 = 2*86400.0;

        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     expiryValid2, 0); 
        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     expiryValid1, 0); 

        Vector expiredNotRenewedV = new Vector();
        Vector notExpiredSubscrtypesV = new Vector();
        Vector subscrsExpiredNotRenewedV = new Vector();
        Vector subscrsNotExpiredSubscrtypesV = new Vector();

        expiredNotRenewedV.removeAllElements();
        notExpiredSubscrtypesV.removeAllElements();
        subscrsExpiredNotRenewedV.removeAllElements();
        subscrsNotExpiredSubscrtypesV.removeAllElements();
        // The first two vectors receive names and the last two the matching Subscription objects,
        // so the size checks pair each name list with its object list.
        int retval = subscrdb.getExpiredAndValidSubscrTypes(
                                                expiredNotRenewedV, 
                                                notExpiredSubscrtypesV,
                                                subscrsExpiredNotRenewedV,
                                                subscrsNotExpiredSubscrtypesV);

        boolean passed = false;
        if (retval == 1) {
            int sz1 = notExpiredSubscrtypesV.size();
            int sz2 = subscrsNotExpiredSubscrtypesV.size();
            int sz3 = expiredNotRenewedV.size();
            int sz4 = subscrsExpiredNotRenewedV.size();
            if (sz1 == sz2 && sz3 == sz4 && sz1 == 1) {
                Subscription subscr = (Subscription)subscrsNotExpiredSubscrtypesV.elementAt(0);
                // Exact double comparison works here only if the stored duration is the same
                // double that was passed in; 2 × 86400.0 is an exact value.
                if (subscr.getDisableExpirySecs() == expiryValid2) {
                    passed = true;
                }
            }
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test1_sort PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_sort FAILED");
        }
    }

    /**
     * Empty database. Across the notification tests, notificationTypeRequired is expected to
     * return 0 for nothing to report, 1 for a trial about to expire, 2 for a trial that has
     * expired, 3 for another subscription about to expire and 4 for another that has expired.
     */
    static void test2_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        Vector subscrsAboutToExpireV = new Vector(); 
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 0) {
            // No subscriptions expired and no subscriptions about to 
            // expire.
            passed = true;
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test2_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_notif FAILED");
        }
    }


    static void test3_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        // Marine lite not expired and seven hours left
        long sts = System.currentTimeMillis();
        // 7 × 3600 = 25,200 s, seven hours; the test expects no warning at this distance.
        double liteNotExpired = 7.0*3600.0;

        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     liteNotExpired, 0); 

        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 0) {
            // No subscriptions expired and no subscriptions about to 
            // expire.
            // 7 hrs of lite still left...
            passed = true;
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test3_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_notif FAILED");
        }
    }

    static void test4_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        // Marine lite about to expire yes 5 hours left
        long sts = System.currentTimeMillis();
        // 6000 × 3.0 = 18,000 s, five hours. With 0 expected at seven hours in test3_notif and 1
        // here, the trial warning threshold lies somewhere between five and seven hours.
        double liteAboutToExpire = 6000*3.0;

        subscrdb.addSubscriptionToDb("marine_trial", sts,
                                     liteAboutToExpire, 0); 

        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 1) {
            // Subscriptions about to expire but no subscription has expired yet
            int sz = subscrsAboutToExpireV.size();
            if (sz == 1) {
                Subscription subscr = (Subscription)subscrsAboutToExpireV.elementAt(0);
                if (subscr.getDisableExpirySecs() == liteAboutToExpire) {
                    passed = true;
                }
            }
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test4_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_notif FAILED");
        }
    }

    /**
     * A zero duration makes the trial end at its own start, so it has expired at once; the test
     * expects code 2 with that one entry in the expired vector.
     */
    static void test5_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        long sts = System.currentTimeMillis();
        double expired = 0.0;

        subscrdb.addSubscriptionToDb("marine_trial", sts, expired, 0);

        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 2) {
            // Subscription have expired
            if (subscrsThatHaveExpiredV.size() == 1) {
                Subscription subscr = (Subscription)subscrsThatHaveExpiredV.elementAt(0);
                if (subscr.getDisableExpirySecs() == expired) {
                    passed = true;
                }
            }
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test5_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_notif FAILED");
        }
    }


    /**
     * A trial about to expire beside a valid one-year usmarine is expected to give 0: a valid
     * non-trial subscription suppresses warnings about the trial.
     */
    static void test6_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        long sts = System.currentTimeMillis();
        double liteAboutToExpire = 6000*3.0;
        double expiryValid = 86400.0*365.0;

        subscrdb.addSubscriptionToDb("marine_trial", sts, 
                                     liteAboutToExpire, 0);
        subscrdb.addSubscriptionToDb("usmarine", sts, 
                                     expiryValid, 0);

        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 0) {
            // One is about to expire but other is still valid. So 
            // we do not have to notify the user about marine_lite
            // expiring.
            passed = true;
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test6_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_notif FAILED");
        }
    }

    
    /**
     * Same as test6_notif but with the trial already expired; still 0 for the same reason.
     */
    static void test7_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        long sts = System.currentTimeMillis();
        double expired = 0.0;
        double expiryValid = 86400.0*365.0;

        subscrdb.addSubscriptionToDb("marine_trial", sts, expired, 0);
        subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid, 0);

        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 0) {
            // Now one is expired but other is still valid. So
            // we do not have to notify the user about marine_lite
            // expiring.
            passed = true;
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test7_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test7_notif FAILED");
        }
    }


    static void test8_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        long sts = System.currentTimeMillis();
        // 359 × 3600 = 1,292,400 s, just under 360 hours (15 days). test10_notif uses 361 hours
        // (1,299,600 s) and expects 0, so the warning window for usmarine lies between 359 and 361
        // hours.
        double premiumAboutToExpire = 3600.0*359.0;
    
        // The expired trial is present too, yet the test expects code 3 about usmarine rather than
        // code 2 about the trial, so the non-trial warning takes precedence.
        subscrdb.addSubscriptionToDb("marine_trial", sts, 0.0, 0); 
        subscrdb.addSubscriptionToDb("usmarine", sts, 
                                     premiumAboutToExpire, 0);

        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 3 && subscrsAboutToExpireV.size() == 1) {
            // One is about to expire so notify user
            Subscription subscr = (Subscription)subscrsAboutToExpireV.elementAt(0);
            if (subscr.getDisableExpirySecs() == premiumAboutToExpire) {
                passed = true;
            }
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test8_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test8_notif FAILED");
        }
    }


    /**
     * Both entries have expired; the test expects code 4 with only usmarine in the expired vector,
     * so the expired trial is not reported alongside it.
     */
    static void test9_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        long sts = System.currentTimeMillis();
        double premiumExpired = 0.0;

        subscrdb.addSubscriptionToDb("marine_trial", sts, 0.0, 0); 
        subscrdb.addSubscriptionToDb("usmarine", sts, premiumExpired, 0); 
        
        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 4 && subscrsThatHaveExpiredV.size() == 1) {
            // The premium subscription has expired
            Subscription subscr = (Subscription)subscrsThatHaveExpiredV.elementAt(0);
            if (subscr.getDisableExpirySecs() == premiumExpired) {
                passed = true;
            }
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test9_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test9_notif FAILED");
        }
    }


    /**
     * 361 hours is just outside the window bracketed with test8_notif and test11_notif, so nothing
     * is expected to be reported.
     */
    static void test10_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        long sts = System.currentTimeMillis();
        double premiumNotExpired = 3600.0*361.0;

        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     premiumNotExpired, 0); 

        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 0) {
            // No subscriptions expired and no subscriptions about to 
            // expire.
            passed = true;
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test10_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test10_notif FAILED");
        }
    }


    /**
     * test8_notif without the trial; the same code 3 is expected, so that result does not depend
     * on the trial being present.
     */
    static void test11_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double premiumAboutToExpire = 3600.0*359.0;

        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("usmarine", sts,
                                     premiumAboutToExpire, 0); 

        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 3 && subscrsAboutToExpireV.size() == 1) {
            // One is about to expire so notify user
            Subscription subscr = (Subscription)subscrsAboutToExpireV.elementAt(0);
            if (subscr.getDisableExpirySecs() == premiumAboutToExpire) {
                passed = true;
            }
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test11_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test11_notif FAILED");
        }
    }


    /**
     * A lone non-trial entry that has expired gives 4, where a lone expired trial gives 2 in
     * test5_notif.
     */
    static void test12_notif() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double premiumExpired = 0.0;

        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb("usmarine", sts, premiumExpired, 0); 
        
        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector(); 
        subscrsAboutToExpireV.removeAllElements();
        subscrsThatHaveExpiredV.removeAllElements();
        int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, 
                                                       subscrsThatHaveExpiredV);
        boolean passed = false;
        if (retval == 4 && subscrsThatHaveExpiredV.size() == 1) {
            // The only subscription has expired
            Subscription subscr = (Subscription)subscrsThatHaveExpiredV.elementAt(0);
            if (subscr.getDisableExpirySecs() == premiumExpired) {
                passed = true;
            }
        }
        if (passed) {
            Dbg.println("SubscrDbTest:test12_notif PASSED");
        } else {
            Dbg.println("SubscrDbTest:test12_notif FAILED");
        }
    }

    /**
     * Each case clears the database first, so the order here does not change any expected result.
     */
    private static void testNotificationApis() {
        test1_sort();
        test2_notif();
        test3_notif();
        test4_notif();
        test5_notif();
        test6_notif();
        test7_notif();
        test8_notif();
        test9_notif();
        test10_notif();
        test11_notif();
        test12_notif();

    }


    /**
     * testParsing runs first because testRepeatAdds works on the database as found; once a later
     * group calls clearSubs that starting state is gone.
     */
    public static void testSubscrDb() {
        testParsing();
        testAllowGpsFeature();
        test_purchasebutton();
        testNotificationApis();
        test_hunting_subscr();

        // Restore state so things are okay...
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
    }


    /**
     * Two identical adds of HUNTING_FIVE after clearSubs are expected to leave exactly one stored
     * entry.
     */
    static void test1_hunting() {

        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        // Add hunting five
        double oneYearSecs = 86400.0*365.0;
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb(HUNTING_FIVE, sts, oneYearSecs, 0);

        // Then re-add again
        subscrdb.addSubscriptionToDb(HUNTING_FIVE, sts, oneYearSecs, 0);
        if (1 == subscrdb.getSubscriptionsV().size()) {
            Dbg.println("SubscrDbTest:test1_hunting PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_hunting FAILED\n");
        }
    }

    // Add hunting five twice with different start times
    static void test2_hunting() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb(HUNTING_FIVE, sts, oneYearSecs, 0);
        // The second add starts 10,000 ms (10 s) later; a different start alone is expected to
        // keep both entries.
        subscrdb.addSubscriptionToDb(HUNTING_FIVE, sts+10000, oneYearSecs, 0);
        if (2 == subscrdb.getSubscriptionsV().size()) {
            Dbg.println("SubscrDbTest:test2_hunting PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_hunting FAILED");
        }
    }

    /**
     * Different names with the same start and duration are expected to be stored as two entries.
     */
    static void test3_hunting() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb(HUNTING_ONE, sts, oneYearSecs, 0);
        subscrdb.addSubscriptionToDb(HUNTING_FIVE, sts, oneYearSecs, 0);
        if (2 == subscrdb.getSubscriptionsV().size()) {
            Dbg.println("SubscrDbTest:test3_hunting PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_hunting FAILED");
        }
    }


    // Tests for getNumberOfAllowedStates

    static void test1_numallowed() {
        // Tests for getNumberOfAllowedStates, whose fourth add argument is the per-subscription
        // count. Here a valid HUNTING_LITE with count 0 is expected to give 0 and not infinite.
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();

        // No states
        subscrdb.addSubscriptionToDb(HUNTING_LITE, sts, oneYearSecs, 0);
        SubscrDb.NumStatesAllowedResult result = subscrdb.getNumberOfAllowedStates(null);
        if (result.numStatesAllowed == 0 && result.infiniteAllowed == false) {
            Dbg.println("SubscrDbTest:test1_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_numallowed FAILED");
        }
    }

    /**
     * Valid entries with counts 1 and 5 are expected to sum to 6.
     */
    static void test2_numallowed() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();

        subscrdb.addSubscriptionToDb(HUNTING_ONE, sts, oneYearSecs, 1);
        subscrdb.addSubscriptionToDb(HUNTING_FIVE, sts, oneYearSecs, 5);
        SubscrDb.NumStatesAllowedResult result = subscrdb.getNumberOfAllowedStates(null);
        if (result.numStatesAllowed == 6 && result.infiniteAllowed == false) {
            Dbg.println("SubscrDbTest:test2_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_numallowed FAILED");
        }
    }


    /**
     * A valid HUNTING_ALL with count -1 is expected to make the result infinite with
     * numStatesAllowed -1, overriding the count 1 from HUNTING_ONE.
     */
    static void test3_numallowed() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();

        subscrdb.addSubscriptionToDb(HUNTING_ONE, sts, oneYearSecs, 1);
        subscrdb.addSubscriptionToDb(HUNTING_ALL, sts, oneYearSecs, -1);
        SubscrDb.NumStatesAllowedResult result = subscrdb.getNumberOfAllowedStates(null);
        if (result.numStatesAllowed == -1 && result.infiniteAllowed == true) {
            Dbg.println("SubscrDbTest:test3_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_numallowed FAILED");
        }
    }


    /**
     * HUNTING_ALL has zero duration and so has expired; its -1 is expected to be ignored, leaving
     * only the 5 from the valid HUNTING_FIVE.
     */
    static void test4_numallowed() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();

        subscrdb.addSubscriptionToDb(HUNTING_ALL, sts, 0.0, -1);
        subscrdb.addSubscriptionToDb(HUNTING_FIVE, sts, oneYearSecs, 5);
        SubscrDb.NumStatesAllowedResult result = subscrdb.getNumberOfAllowedStates(null);
        if (result.numStatesAllowed == 5 && result.infiniteAllowed == false) {
            Dbg.println("SubscrDbTest:test4_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_numallowed FAILED");
        }
    }


    /**
     * An expired HUNTING_ALL on its own is expected to give 0 and not infinite.
     */
    static void test5_numallowed() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        long sts = System.currentTimeMillis();
        subscrdb.addSubscriptionToDb(HUNTING_ALL, sts, 0.0, -1);
        SubscrDb.NumStatesAllowedResult result = subscrdb.getNumberOfAllowedStates(null);
        if (result.numStatesAllowed == 0 && result.infiniteAllowed == false) {
            Dbg.println("SubscrDbTest:test5_numallowed PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_numallowed FAILED");
        }
    }


    // Tests for getAllowNetworkMap
    static void test1_networkallow() {
        // Empty database: the network map is expected to be allowed with disableReason -1, GPS
        // code 0, and both the purchase and permanent button checks true.
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        SubscrDb.AllowNetworkMapResult result = subscrdb.getAllowNetworkMap(null);

        if (result.allowed == true && result.disableReason == -1) {
            Dbg.println("SubscrDbTest:test1_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_networkallow FAILED");
        }

        short subscrCheckResult = subscrdb.allowGpsFeatureHunt();
        if (subscrCheckResult == 0) {
            Dbg.println("SubscrDbTest:test1_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_gps FAILED");
        }

        // The hunting checks use getLitePackageNameForTesting, while the marine purchase tests use
        // getLitePackageName.
        String litepkg = AppType.getLitePackageNameForTesting(); 
        boolean retval = subscrdb.showPurchaseButtonForThisPackageHunt(litepkg);
        if (retval == true) {
            Dbg.println("SubscrDbTest:test1_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_purchbutton FAILED");
        }

        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(litepkg) == true) {
            Dbg.println("SubscrDbTest:test1_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test1_showperm FAILED");
        }
    }

    /**
     * A valid HUNTING_LITE alone is expected to behave like the empty database on all four checks.
     */
    static void test2_networkallow() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();

        subscrdb.addSubscriptionToDb(HUNTING_LITE, sts, oneYearSecs, 0);
        SubscrDb.AllowNetworkMapResult result = subscrdb.getAllowNetworkMap(null);
        if (result.allowed == true && result.disableReason == -1) {
            Dbg.println("SubscrDbTest:test2_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_networkallow FAILED");
        }

        short subscrCheckResult = subscrdb.allowGpsFeatureHunt();
        if (subscrCheckResult == 0) {
            Dbg.println("SubscrDbTest:test2_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_gps FAILED");
        }

        String litepkg = AppType.getLitePackageNameForTesting(); 
        boolean retval = subscrdb.showPurchaseButtonForThisPackageHunt(litepkg);
        if (retval == true) {
            Dbg.println("SubscrDbTest:test2_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_purchbutton FAILED");
        }

        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(litepkg) == true) {
            Dbg.println("SubscrDbTest:test2_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test2_showperm FAILED");
        }
    }


    /**
     * An expired HUNTING_LITE alone is expected to disable the map with reason 0 and give GPS code
     * 2, while both buttons stay shown.
     */
    static void test3_networkallow() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();

        long sts = System.currentTimeMillis();
        double expired = 0.0;

        subscrdb.addSubscriptionToDb(HUNTING_LITE, sts, expired, 0);
        SubscrDb.AllowNetworkMapResult result = subscrdb.getAllowNetworkMap(null);
        if (result.allowed == false && result.disableReason == 0) {
            Dbg.println("SubscrDbTest:test3_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_networkallow FAILED");
        }

        if (subscrdb.allowGpsFeatureHunt() == 2) {
            Dbg.println("SubscrDbTest:test3_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_gps FAILED");
        }

        String litepkg = AppType.getLitePackageNameForTesting(); 
        boolean retval = subscrdb.showPurchaseButtonForThisPackageHunt(litepkg);
        if (retval == true) {
            Dbg.println("SubscrDbTest:test3_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_purchbutton FAILED");
        }

        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(litepkg) == true) {
            Dbg.println("SubscrDbTest:test3_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test3_showperm FAILED");
        }
    }


    /**
     * The expired trial plus a valid HUNTING_ONE is expected to re-enable the map and GPS and to
     * hide both buttons.
     */
    static void test4_networkallow() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();
        double expired = 0.0;

        subscrdb.addSubscriptionToDb(HUNTING_LITE, sts, expired, 0);
        subscrdb.addSubscriptionToDb(HUNTING_ONE, sts, oneYearSecs, 1);
        SubscrDb.AllowNetworkMapResult result = subscrdb.getAllowNetworkMap(null);
        if (result.allowed == true && result.disableReason == -1) {
            Dbg.println("SubscrDbTest:test4_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_networkallow FAILED");
        }

        short subscrCheckResult = subscrdb.allowGpsFeatureHunt();
        if (subscrCheckResult == 0) {
            Dbg.println("SubscrDbTest:test4_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_gps FAILED");
        }

        String litepkg = AppType.getLitePackageNameForTesting(); 
        boolean retval = subscrdb.showPurchaseButtonForThisPackageHunt(litepkg);
        if (retval == false) {
            Dbg.println("SubscrDbTest:test4_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_purchbutton FAILED");
        }
        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(litepkg) == false) {
            Dbg.println("SubscrDbTest:test4_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test4_showperm FAILED");
        }
    }


    /**
     * Two expired entries and one valid HUNTING_FIVE: the single valid entry is expected to be
     * enough for the same results as test4_networkallow.
     */
    static void test5_networkallow() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double oneYearSecs = 86400.0*365.0; 
        long sts = System.currentTimeMillis();
        double expired = 0.0;

        subscrdb.addSubscriptionToDb(HUNTING_LITE, sts, expired, 0);
        subscrdb.addSubscriptionToDb(HUNTING_ONE, sts, expired, 1);
        subscrdb.addSubscriptionToDb(HUNTING_FIVE, sts, oneYearSecs, 5);

        SubscrDb.AllowNetworkMapResult result = subscrdb.getAllowNetworkMap(null);
        if (result.allowed == true && result.disableReason == -1) {
            Dbg.println("SubscrDbTest:test5_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_networkallow FAILED");
        }

        short subscrCheckResult = subscrdb.allowGpsFeatureHunt();
        if (subscrCheckResult == 0) {
            Dbg.println("SubscrDbTest:test5_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_gps FAILED");
        }

        String litepkg = AppType.getLitePackageNameForTesting(); 
        boolean retval = subscrdb.showPurchaseButtonForThisPackageHunt(litepkg);
        if (retval == false) {
            Dbg.println("SubscrDbTest:test5_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_purchbutton FAILED");
        }
        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(litepkg) == false) {
            Dbg.println("SubscrDbTest:test5_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test5_showperm FAILED");
        }
    }


    /**
     * An expired trial plus an expired HUNTING_ALL is expected to give reason 1 and GPS code 1
     * instead of the 0 and 2 seen with the trial alone, while both buttons stay shown.
     */
    static void test6_networkallow() {
        SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrdb.clearSubs();
        double expired = 0.0;
        long sts = System.currentTimeMillis();

        subscrdb.addSubscriptionToDb(HUNTING_LITE, sts, expired, 0);
        subscrdb.addSubscriptionToDb(HUNTING_ALL, sts, 0.0, -1);
        SubscrDb.AllowNetworkMapResult result = subscrdb.getAllowNetworkMap(null);
        if (result.allowed == false && result.disableReason == 1) {
            Dbg.println("SubscrDbTest:test6_networkallow PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_networkallow FAILED");
        }

        short subscrCheckResult = subscrdb.allowGpsFeatureHunt();
        if (subscrCheckResult == 1) {
            Dbg.println("SubscrDbTest:test6_gps PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_gps FAILED");
        }

        String litepkg = AppType.getLitePackageNameForTesting(); 
        boolean retval = subscrdb.showPurchaseButtonForThisPackageHunt(litepkg);
        if (retval == true) {
            Dbg.println("SubscrDbTest:test6_purchbutton PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_purchbutton FAILED");
        }
        if (SubscrDbImpl.showPermanentReviewButtonForThisPackageHunt(litepkg) == true) {
            Dbg.println("SubscrDbTest:test6_showperm PASSED");
        } else {
            Dbg.println("SubscrDbTest:test6_showperm FAILED");
        }
    }


    /**
     * Duplicate-add tests, state-count tests and network-map tests in turn; each starts with
     * clearSubs.
     */
    static void test_hunting_subscr() {
        test1_hunting();
        test2_hunting();
        test3_hunting();

        test1_numallowed();
        test2_numallowed();
        test3_numallowed();
        test4_numallowed();
        test5_numallowed();

        test1_networkallow();
        test2_networkallow();
        test3_networkallow();
        test4_networkallow();
        test5_networkallow();
        test6_networkallow();
    }

    /**
     * Hunting subscription names shared by the tests above. They are declared after their uses,
     * but static initialisers run when the class is initialised, before any of its static methods
     * can execute.
     */
    static String HUNTING_LITE = "hunting_trial";
    static String HUNTING_FIVE = "fiveushunting";
    static String HUNTING_ONE  = "singleushunting";
    static String HUNTING_ALL  = "ushunting";
}

package milator.subscriptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.w3c.dom.Element;

import milator.storage.RestUrls;

class SubscriptionImpl implements Subscription
{
    private static Comparator _subscriptionComparator;
    
    String _subscrType;
    private long _startTime;
    private double _disableExpiryInSecs;
    private int _numStatesAllowed;
    

    public SubscriptionImpl(String subscrType, long startTimeMillis, double disableExpiryInSecs,
            int numStatesAllowed)
    {
        _subscrType = subscrType;
        _startTime = startTimeMillis;
        _disableExpiryInSecs = disableExpiryInSecs;
        _numStatesAllowed = numStatesAllowed;
    }
    
    
    static boolean isMarineSubscription(String subscrType)
    {
        // Case-sensitive substring match, so "marine" anywhere in the name counts. A null type
        // throws NullPointerException.
        return (subscrType.indexOf("hunting") != -1) ||
                (subscrType.indexOf("marine") != -1);
    }
    
    
    /**
     * 
     * @return True if this subscription is a marine/hunting subscription
     */
    public boolean isMarineSubscription()
    {
        return isMarineSubscription(_subscrType);
    }
    
    
    /**
     * @return the subscrtype name of this subscription
     */
    public String getSubscrType()
    {
        return _subscrType;
    }
    
    
    /**
     * @return the numStatesAllowed from this subscription
     */
    public int getNumStatesAllowed()
    {
        return _numStatesAllowed;
    }
            
    /**
     * @return The country code
     */
    public int getCountryCode()
    {
        RestUrls rurls = RestUrls.getInstance();
        // Derived from the type name on every call; nothing is cached here.
        int countryCode = rurls.getCountryCodeFromServerSideSubscriptionName(_subscrType);
        return countryCode;
    }

    /**
     * 
     * @return the expiry duration in this subscription, in seconds
     */
    public double getDisableExpirySecs()
    {
        return _disableExpiryInSecs;
    }

    /**
     * 
     * @param timeInSecs the disable expiry duration to set for this subscription,
     * in seconds
     */
    public void setDisableExpirySecs(double timeInSecs)
    {
        _disableExpiryInSecs = timeInSecs;
    }
    
    
    /**
     * 
     * @return the subscription start time in milliseconds
     */
    public long getStartTimeMillis()
    {
        return _startTime;
    }
    
    /**
     * 
     * @return the subscription end time in seconds
     */
    public double getEndTimeSecs()
    {
        // Example: a start of 1,500,000 ms is 1500.0 s, and adding 86400 gives an end of 87900.0
        // s.
        double subscrTimeSecs = (_startTime/1000.0);
        double endTimeSecs = subscrTimeSecs + _disableExpiryInSecs;
        return endTimeSecs;
    }
    
    /**
     * 
     * @param startTimeAsMillis the new start time in milliseconds to set for this
     * subscription.
     */
    public void setStartTimeMillis(long startTimeAsMillis)
    {
        _startTime = startTimeAsMillis;
    }
    
    /**
     * 
     * @return String reperesentation of subscription
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("<subscr ");
        buf.append(" name=\""+_subscrType+"\" ");
        // Written in whole seconds, so a start of 1,500,999 ms is written as sts="1500", and
        // reading it back gives 1,500,000. The type is written as "name", which
        // subscriptionFromXmlElement accepts when "subscrtype" is empty.
        buf.append(" disableexpiry=\""+(long)_disableExpiryInSecs+"\" ");
        double subscrTimeSecs = (_startTime/1000.0);
        buf.append(" sts=\""+(long)subscrTimeSecs+"\" ");
        buf.append(" numsta=\"" + _numStatesAllowed + "\" ");
        buf.append(" />");
        String retVal = buf.toString();
        return retVal;
    }
    
    /**
     * 
     * @param subscr the dom element from which to construct the subscription
     * @return subscription object
     */
    public static Subscription subscriptionFromXmlElement(Element subscr)
    {
        SubscriptionImpl impl = null;
        try
        {
            String name = subscr.getAttribute("subscrtype");
            if ((name == null) || (name.equals("")))
            {
                name = subscr.getAttribute("name");
            }
            String disableexpiry = subscr.getAttribute("disableexpiry");
            String sts = subscr.getAttribute("sts");
            // Parsed as float, so large durations lose precision; for example, 16777217 becomes
            // 16777216.
            double disableExpiryInSecs = Float.parseFloat(disableexpiry);
            double subscriptionStartTimeInSecs = Double.parseDouble(sts);
            // Seconds become milliseconds by truncation: "1500.25" gives 1500250.
            long subscriptionStartTimeInMillis = (long)(subscriptionStartTimeInSecs * 1000.0);
            
            // If this attribute is absent, assume number of states allowed
            // is zero
            int numStatesAllowed = 0;
            String numsta = subscr.getAttribute("numsta");
            if ((numsta != null) && (!numsta.equals("")))
            {
                numStatesAllowed = Integer.parseInt(numsta);
            }
            
            impl = new SubscriptionImpl(name, subscriptionStartTimeInMillis, disableExpiryInSecs, numStatesAllowed);
        } catch (Exception e)
        {
        }
        // Null on any parse failure, including a missing disableexpiry or sts attribute, since DOM
        // returns "" for absent attributes and "" does not parse.
        return impl;
    }

    
    /**
     * 
     * @return True if this subscription has expired
     */
    public boolean hasExpired()
    {
        long currTimeMillis = System.currentTimeMillis();
        long startTimeMillis = getStartTimeMillis();
        double timeSinceStartInSecs = ((currTimeMillis - startTimeMillis) / 1000.0);
        double disableDeltaSecs = getDisableExpirySecs();
        // Math.abs also counts a start time in the future as expired once it is far enough away. A
        // duration of 0 always expires. Example: start 1,000,000 ms and now 4,600,000 ms give 3600
        // s, which expires with a duration of 3600.
        return (Math.abs(timeSinceStartInSecs) >= disableDeltaSecs);
    }

    /**
     * 
     * @return the comparator to use to sort the subscriptions
     */
    static Comparator getSubscriptionComparator()

    {
        return _subscriptionComparator;
    }

    /**
     * A comparator to sort the subscriptons in ascending order of expiry time
     * for subscriptions of the same type.
     */
    static
    {
        _subscriptionComparator = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                // Only SubscriptionImpl may be compared. Any other Subscription in the vector
                // throws ClassCastException during sort.
                SubscriptionImpl p1 = (SubscriptionImpl) o1;
                SubscriptionImpl p2 = (SubscriptionImpl) o2;
                String s1 = p1.getSubscrType();
                String s2 = p2.getSubscrType();
                // Orders first by type name, then by ascending end time. Equal end times compare
                // as 0.
                int retval = s1.compareTo(s2);
                if (retval == 0)
                {
                    double e1 = p1.getEndTimeSecs();
                    double e2 = p2.getEndTimeSecs();
                    if (e1 < e2)
                    {
                        retval = -1;
                    } else if (e1 > e2)
                    {
                        retval = 1;
                    } else
                    {
                        retval = 0;
                    }
                }
                return retval;
            }
        };
    }

    /**
     * 
     * @param vec A vector of Subscription objects
     * @param name the subscrtype to search for in the vector
     * @param subscriptionStartTimeInMillis the starttime in mills to search for
     * @param expiryTimeInSecs the disable expiry time in seconds to search for
     * @param numStatesAllowed the numstatesallowed to search for
     * @return true if an element with the given name, start time and expiry
     * time exists in the vector.
     */
    static boolean hasSubscription(Vector vec, String name, long subscriptionStartTimeInMillis, 
            double expiryTimeInSecs, int numStatesAllowed)
    {
        for (int i = 0; i < vec.size(); i++)
        {
            Subscription subscr = (Subscription) vec.elementAt(i);
            long startTime = subscr.getStartTimeMillis();
            // All four fields must match exactly, including exact double equality, for an entry to
            // count as a duplicate.
            if (startTime == subscriptionStartTimeInMillis)
            {
                double expTime = subscr.getDisableExpirySecs();
                if (expTime == expiryTimeInSecs) 
                {
                    int numStates = subscr.getNumStatesAllowed();
                    if (numStates == numStatesAllowed)
                    {
                        String subscrType = subscr.getSubscrType();
                        if (subscrType.equals(name))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 
     * @param subscrType the subscription type
     * @param startTimeMillis the subscription start time in milliseconds.
     * @param disableExpiryInSecs the subscription disable expiry duration in seconds
     * @return the subscription object.
     */
    public static Subscription SubscriptionObject(String subscrType, 
            long startTimeMillis, double disableExpiryInSecs, int numStatesAllowed)
    {
        SubscriptionImpl subscr = new SubscriptionImpl(subscrType, startTimeMillis, 
                disableExpiryInSecs, numStatesAllowed);
        return subscr;
    }
    
    /**
     * 
     * @param vec A vector of Subscription objects
     * @param name the name of the subscription to search for in vector
     * @param subscriptionStartTimeInMillis The subscription startTime in millis of the subscription to search for
     * @param expiryTimeInSecs The disable expiry time in secs of the subscription to search for
     * @param numStatesAllowed the numstatesallowed to search for
     * @return true if the vector was updated by adding this new subscription 
     * information 
     */
    static boolean addToSubscriptionArrayIfNecessary(Vector vec, String name, 
            long subscriptionStartTimeInMillis, double expiryTimeInSecs, 
            int numStatesAllowed)
    {
        boolean alreadyExists = hasSubscription(vec, name, 
                subscriptionStartTimeInMillis, expiryTimeInSecs, numStatesAllowed);
        boolean added;
        if (alreadyExists)
        {
            added = false;
            // Don't do anything      
        } else
        {

            Subscription subscr = SubscriptionObject(name, subscriptionStartTimeInMillis,
                    expiryTimeInSecs, numStatesAllowed);
            vec.addElement(subscr);
            // Re-sorting after every insert keeps the vector in the order
            // findExpiredNotRenewedSubscrTypes depends on.
            Collections.sort(vec, getSubscriptionComparator());
            added = true;
        }
        return added;
    }
    
    /**
     * Expects subsV sorted by type and then end time, as addToSubscriptionArrayIfNecessary keeps
     * it, so that entries of one type sit next to each other. Each run of one type is reduced to a
     * single status: VALID if any entry in the run has not expired, otherwise EXPIRED. Only marine
     * types are reported. The result is 0 if none were seen, 2 if at least one is expired with no
     * unexpired entry, and 1 otherwise. The two type vectors must be non-null whenever a marine
     * type is present; the two object vectors may be null.
     */
    static int findExpiredNotRenewedSubscrTypes(Vector subsV, Vector expiredNotRenewedV, Vector notExpiredSubscrtypesV,
            Vector subscrsExpiredNotRenewedV, Vector subscrsNotExpiredSubscrtypesV)
    {
        int result;
        
        if ((subsV == null) || (subsV.size() == 0))
        {
            result = 0;
        }
        else
        {
            final int UNKNOWN = -1;
            final int EXPIRED = 0;
            final int VALID = 1;
            int numValidMarineSubscrTypes = 0;
            int statusLastSubscr = UNKNOWN;
            String lastSubscr = null;
            SubscriptionImpl lastSubscrObject = null;
            
            for (int i = 0; i < subsV.size(); i++)
            {
                SubscriptionImpl subscr = (SubscriptionImpl)subsV.elementAt(i);
                String thisSubscr = subscr.getSubscrType();
                // A run is reported only when the type changes, so each type is flushed once,
                // using the status gathered over its whole run.
                if ((lastSubscr != null) && (!lastSubscr.equals(thisSubscr)))
                {
                    if (isMarineSubscription(lastSubscr))
                    {
                        numValidMarineSubscrTypes++;
                        
                        if (statusLastSubscr == EXPIRED)
                        {
                            expiredNotRenewedV.addElement(lastSubscr);
                            if (subscrsExpiredNotRenewedV != null)
                            {
                                subscrsExpiredNotRenewedV.addElement(lastSubscrObject);
                            }
                        }
                        else
                        {
                            notExpiredSubscrtypesV.addElement(lastSubscr);
                            if (subscrsNotExpiredSubscrtypesV != null)
                            {
                                subscrsNotExpiredSubscrtypesV.addElement(lastSubscrObject);
                            }
                         }
                    }
                    // Now switch subscrtype.
                    statusLastSubscr = UNKNOWN;
                    if (statusLastSubscr != VALID)
                    {
                        // The first entry of the new type sets its starting status.
                        if (subscr.hasExpired())
                        {
                            statusLastSubscr = EXPIRED;
                        }
                        else
                        {
                            statusLastSubscr = VALID;
                        }
                    }
                }
                else
                {
                    // Either this subscr type == old subscr type
                    // or the value of the last subscr was not set
                    if (statusLastSubscr != VALID)
                    {
                        if (subscr.hasExpired())
                        {
                            statusLastSubscr = EXPIRED;
                        }
                        else
                        {
                            statusLastSubscr = VALID;
                        }
                    }
                }
                // this last statement is quite crucial.
                lastSubscr = subscr.getSubscrType();
                // The object kept is the last entry of the run, which under the sort order is the
                // one with the latest end time.
                lastSubscrObject = subscr;
            }
            // last subscription
            if (isMarineSubscription(lastSubscr))
            {
                // The loop never flushes the final run. lastSubscr is non-null here because the
                // vector is non-empty.
                numValidMarineSubscrTypes++;
                if (statusLastSubscr == EXPIRED)
                {
                    expiredNotRenewedV.addElement(lastSubscr);
                    if (subscrsExpiredNotRenewedV != null)
                    {
                        subscrsExpiredNotRenewedV.addElement(lastSubscrObject);
                    }
                }
                else
                {
                    notExpiredSubscrtypesV.addElement(lastSubscr);
                    if (subscrsNotExpiredSubscrtypesV != null)
                    {
                        subscrsNotExpiredSubscrtypesV.addElement(lastSubscrObject);
                    }
                 }
            }
            if (numValidMarineSubscrTypes > 0)
            {
                if (expiredNotRenewedV.size() > 0)
                {
                    result = 2;
                }
                else
                {
                    result = 1;
                }
            }
            else
            {
                result = 0;
            }
        }
        return result;
    }
    
    static int findExpiredNotRenewedSubscrTypes(Vector subsV, Vector expiredNotRenewedV, Vector notExpiredSubscrtypesV)
    {
        return findExpiredNotRenewedSubscrTypes(subsV, expiredNotRenewedV, notExpiredSubscrtypesV, null, null);
    }
}

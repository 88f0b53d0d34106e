/*
 * Defines the subscription store as an abstract class. getInstance creates its single shared
 * instance lazily as a SubscrDbImpl and reuses it on every later call. The concrete methods hand
 * their work to static methods of SubscrDbImpl, and the abstract ones leave storing, refreshing
 * and policy answers to the subclass. Callers of getAllowNetworkMap and getNumberOfAllowedStates
 * pass in a result holder for the subclass to fill and return.
 */
package milator.subscriptions;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

abstract public class SubscrDb
{
	static final int NO_SUBSCRIPTIONS_FOUND = 0;

    static final int ALL_SUBSCRIPTIONS_VALID = 1;

    static final int SOME_SUBSCRIPTIONS_EXPIRED = 2;
    
    static final int INFINITE_STATES_ALLOWED = -1;
    
    /**
     * Set only by getInstance, so within this class it holds either null or a SubscrDbImpl.
     */
    private static SubscrDb _singleton = null;
    
    // Type of subscription (special types)
    static final String MARINELITE_SUBSCRTYPE = "marine_trial";
    static final String HUNTING_LITE_SUBSCR_NAME = "hunting_trial";
        
    
    public final static int NO_NOTIFICATION_REQUIRED = 0;
    public final static int LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE = 1;
    public final static int LITE_SUBSCRIPTION_HAS_EXPIRED = 2;
    public final static int PREMIUM_SUBSCRIPTION_ABOUT_TO_EXPIRE = 3;
    public final static int PREMIUM_SUBSCRIPTION_HAS_EXPIRED = 4;
    
    public static class AllowNetworkMapResult 
    {
    	public static final int DisableLiteVersionExpired = 0;
    	public static final int DisablePaidSubscriptionExpired = 1;
    	public static final int DisableAccessReasonNone = -1;

    	public boolean allowed;
    	public int disableReason;
    	
    	/**
    	 * Defaults to access denied with no reason set, so an unfilled holder reads as a plain
    	 * denial.
    	 */
    	public AllowNetworkMapResult()
    	{
    		allowed = false;
    		disableReason = DisableAccessReasonNone;
    	}
    };
    
    public static class NumStatesAllowedResult
    {
    	public int numStatesAllowed;
    	public boolean infiniteAllowed;
    	
    	/**
    	 * Package-private, so only code in this package can create the holder; it starts at zero
    	 * states with no infinite allowance.
    	 */
    	NumStatesAllowedResult()
    	{
    		numStatesAllowed = 0;
    		infiniteAllowed = false;
    	}
    };
    
    public static SubscrDb getInstance()
    {
        if(_singleton == null)
        {
            _singleton = new SubscrDbImpl();
        }
        return _singleton;
    }
    
    public static void refreshAvailableSubsIfMissing(Context ctx)
    {
    	SubscrDb subDb = getInstance();
    	// The cast holds because getInstance only ever stores a SubscrDbImpl.
    	SubscrDbImpl subImpl = (SubscrDbImpl)subDb;
    	Vector availV = subImpl.getSubscriptionsV();
    	// A null vector and an empty one both count as missing and trigger a refresh; any
    	// non-empty vector skips it.
    	boolean doRefresh = (availV == null || availV.size() == 0);
    	
    	if(doRefresh)
    	{
    		Log.d("mbgl", "Refreshing subs because none found\n");
    		
    		subImpl.refreshSubs(ctx);
    	}
    	
    }
    
    public short allowGpsFeature()
    {
    	// Delegates to a static method, so the answer does not depend on the instance it is called
    	// on.
    	short allowGpsFeature = SubscrDbImpl.allowGpsFeatureImpl();
    	
    	return allowGpsFeature;
    }
    
    public short allowGpsFeatureHunt()
    {
    	short allowGpsFeature = SubscrDbImpl.allowGpsFeatureImplHunt();
    	
    	return allowGpsFeature;
    }

    
    /**
     * Both vectors are passed unchanged to the static implementation in SubscrDbImpl.
     */
    public int notificationTypeRequired(Vector subscrsAboutToExpireV, Vector subscrsThatHaveExpiredV)
    {
    	return SubscrDbImpl.notificationTypeRequiredImpl(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
    }
    
    
    abstract public String toString();
    abstract public void clearSubs();
    
    abstract public void refreshSubs(Context ctx);
    
    abstract public boolean addSubscriptionToDb(String name, long expDate, double activeStatus, int type);
    
    abstract public boolean saveSubscribedStates(Vector subscriptionStatesV);
    
    abstract public Vector getSubscribedStatesV();
    
    public static final int AllowGpsAccess = 0;
    public static final int AllowGpsAfterPromptToUpgrade = 1;
    public static final int DisallowGpsAccess = 2;
   
    abstract public boolean showPermanentRatingButton();
    
    abstract public boolean showPurchaseButton();
    
    abstract public AllowNetworkMapResult getAllowNetworkMap(AllowNetworkMapResult res);
      
    abstract public NumStatesAllowedResult getNumberOfAllowedStates(NumStatesAllowedResult res);
 

}

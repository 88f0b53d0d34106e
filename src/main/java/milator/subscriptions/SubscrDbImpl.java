/*
 * Keeps a list of subscriptions in memory and in a file under the preferences base directory, and
 * answers entitlement questions from that list. The list is loaded when the object is built,
 * replaced only when new XML text parses, and written back after each change. The GPS,
 * notification, purchase-button and review-button checks ask SubscriptionImpl to split the list
 * into expired-not-renewed and still-valid types, then walk fixed decision trees in which the two
 * trial names count as lite and every other name as premium. A second file holds a key list of
 * selected states, which is cached on first read.
 */
package milator.subscriptions;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import milator.rnccatalog.KeyValueFileParser;
import milator.storage.AppType;
import milator.storage.TrackStorePreferences;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.Pair;

class SubscrDbImpl extends SubscrDb { 
	/**
	 * Both constant groups rank their results the same way: premium (2) wins over lite (1), and
	 * lite wins over none (0). The ABOUT_TO_EXPIRE values come from processValidSubscriptions, and
	 * the HAS_EXPIRED values are compared against the counts from SubscriptionImpl and
	 * processExpiredSubscriptions.
	 */
	private static final int ABOUT_TO_EXPIRE_FOUND_LITE = 1;
	private static final int ABOUT_TO_EXPIRE_FOUND_NONE = 0;
	private static final int ABOUT_TO_EXPIRE_FOUND_PREMIUM = 2;
	private static final int HAS_EXPIRED_FOUND_LITE = 1;
	private static final int HAS_EXPIRED_FOUND_NONE = 0;
	private static final int HAS_EXPIRED_FOUND_PREMIUM = 2;

	/**
	 * Shared live list that every query reads. It is replaced only by a parsed non-null vector,
	 * and clearSubs empties this same object in place.
	 */
	private Vector          _subscriptions = null;
	private String SUBSCRIPTION_FILE_NAME = "rcsbus.db";
	/**
	 * Holds the most recent background refresh, so that a new refreshSubs call can cancel the
	 * previous one.
	 */
	PopulateSubscrDbOverNetwork _refreshSubs = null;
	String SELECTED_SUBSCR_STATES = "rcsbussta.db";

	/**
	 * Cache for getSubscribedStatesV. It stays null until a save succeeds or a load finds usable
	 * keys, so each read reloads the file until then.
	 */
	private Vector _subscribedStatesV = null;

	SubscrDbImpl() { 
		_subscriptions = new Vector();
		// If the file is missing or unreadable, the empty vector created above is kept, so the
		// list is never left null.
		loadDbFromFile();
	}

	/**
	 * Returns null on any failure, such as null or empty text, malformed XML, or a subscr element
	 * that throws. Callers treat null as "keep the current list". A document with no subscr
	 * elements gives an empty vector, and a subscr element that can't be read is skipped.
	 */
	static Vector parseSubscriptionsFromString(String text) { 
		Vector v = null;

		try { 
			v = new Vector();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities; ignore parsers that lack these features.
			try {
				// These two features stop the parser from fetching external entities. Parsers that
				// don't support them throw, and the empty catch lets parsing go on without them.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(text.getBytes("UTF-8"));

			Document doc = db.parse(is);

			Element rootElem = doc.getDocumentElement();
			// Merges adjacent text nodes before the subscr elements are read.
			rootElem.normalize(); 

			// Matches subscr elements at any depth under the root, and the root's own name is not
			// checked.
			NodeList list = rootElem.getElementsByTagName("subscr");

			int num = list.getLength();

			for (int i=0; i<num; i++) { 
				Element e = (Element)list.item(i);
				Subscription subscr = SubscriptionImpl.subscriptionFromXmlElement(e);
				if (subscr != null)
					v.addElement(subscr);
			}

			Comparator cmp = SubscriptionImpl.getSubscriptionComparator();
			// The list is kept in SubscriptionImpl's comparator order, so callers get the same
			// ordering whether the data came from the network or from the file.
			Collections.sort(v, cmp);
		}
		catch (Exception e) { 
			v = null;
		}

		return v;
	}

	/**
	 * Serializes the list as one subscription per line between subscriptions tags, and that text
	 * is what saveSubscrDb writes and the parser later reads back. A null vector gives just the
	 * empty pair of tags.
	 */
	static String subscriptionArrayToString(Vector vec) { 
		StringBuffer buf = new StringBuffer();
		buf.append("<subscriptions>");
		if (vec != null) {
			for (int i=0; i<vec.size(); i++) { 
				Subscription subscr = (Subscription)(vec.elementAt(i));
				buf.append(subscr.toString());
				buf.append("\n");
			}
		}
		buf.append("</subscriptions>");
		return buf.toString();
	}

	public String getSubscriptionDbFileUrl() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String topdir = prefs.getBaseDirUrl();
		// Adds a separator only when one is missing. For example, a base of "/a/b" gives
		// "/a/b/rcsbus.db", and "/a/b/" gives the same result.
		if (!topdir.endsWith("/")) {
			topdir += "/";
		}
		String retval = topdir + SUBSCRIPTION_FILE_NAME;
		return retval;
	}

	public boolean saveToSubscrDb(String text) { 
		boolean saved = false;
		try {
			// The text is validated by parsing it before anything is written, so malformed input
			// never reaches the file.
			Vector parsedSubs = parseSubscriptionsFromString(text);
			if (parsedSubs != null) {
				String fileUrl = getSubscriptionDbFileUrl();
				// The raw text is stored rather than a re-serialized list. Because the write comes
				// before the swap, a write that throws leaves the in-memory list unchanged and
				// returns false.
				FileUtil.writeStringToFile(fileUrl, text);		
				_subscriptions = parsedSubs;
			}
			saved = (parsedSubs != null);
		}
		catch (Exception e) {
		}
		return saved;
	}

	/**
	 * Unlike saveToSubscrDb, this writes the current list even when rawtext fails to parse. A true
	 * result therefore means only that the file write succeeded.
	 */
	boolean overwriteSubscriptionDb(String rawtext) { 
		boolean saved = false;
		try {
			Vector parsedSubs = parseSubscriptionsFromString(rawtext);
			if (parsedSubs != null) {
				_subscriptions = parsedSubs;
			}
			saved = saveSubscrDb();
		}
		catch (Exception e) {
		}
		return saved;
	}

	private void loadDbFromFile() { 
		try { 
			String fileUrl = getSubscriptionDbFileUrl();

			if (FileUtil.exists(fileUrl)) {
				String text = FileUtil.readStringFromFile(fileUrl);
				if (text != null) {
					Vector parsedSubs = parseSubscriptionsFromString(text);
					if (parsedSubs != null) {
						_subscriptions = parsedSubs;
					}
				}
			}
		}
		catch (Exception ex) {
			// Logs both the exception and its full stack trace, and leaves the list as it was.
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			String stackTrace = writer.toString();
			Dbg.println("mbgl:loadDbFromFile:exc:" + ex.toString());
			Dbg.println("mbgl:loadDbFromFile:stack:" + stackTrace);
		}
	}

	/**
	 * Returns the live vector itself, so any change a caller makes to it alters this database's
	 * state.
	 */
	Vector  getSubscriptionsV() { 
		return _subscriptions;
	}

	int  getExpiredAndValidSubscrTypes(Vector expiredNotRenewedV, Vector notExpiredSubscrtypesV) { 
		Vector subsV = getSubscriptionsV();
		return SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subsV,expiredNotRenewedV, notExpiredSubscrtypesV);
	}

	int getExpiredAndValidSubscrTypes(Vector expiredNotRenewedV, Vector notExpiredSubscrtypesV,
																		Vector subscrsExpiredNotRenewedV, Vector subscrsNotExpiredSubscrtypesV) {
		Vector subsV = getSubscriptionsV();
		return SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subsV,expiredNotRenewedV, notExpiredSubscrtypesV,
																														 subscrsExpiredNotRenewedV, subscrsNotExpiredSubscrtypesV);
	}

	@Override
	public boolean  addSubscriptionToDb(String name, 
																			long subscriptionStartTimeInMillis, 
																			double expiryTimeInSecs,
																			int    numStatesAllowed) { 
		boolean added = false;

		if (_subscriptions == null) { 
			_subscriptions = new Vector();
		}

		// The file is rewritten only when the helper reports a real insertion. The save result is
		// not checked, so true means the entry was added in memory.
		boolean actuallyAdded = SubscriptionImpl.addToSubscriptionArrayIfNecessary(_subscriptions, name, subscriptionStartTimeInMillis, 
																																							 expiryTimeInSecs, numStatesAllowed);
		if (actuallyAdded) {
			saveSubscrDb();
			added = true;
		} else { 
			Dbg.println("mbgl:Adding subscription that already exists.");
		}

		return added;
	}

	private boolean saveSubscrDb() { 
		boolean saved = false;
		try { 
			String text = subscriptionArrayToString(_subscriptions);
			String fileUrl = getSubscriptionDbFileUrl();
			FileUtil.writeStringToFile(fileUrl, text);		
			saved = true;
		}
		catch (Exception e) {
		}
		return saved;
	}

	@Override
	public void clearSubs() {
		_subscriptions.removeAllElements();
		saveSubscrDb();
	}

	private static boolean isSubscrNameLite(String subscrName) { 
		return (subscrName.equals("marine_trial") ||
						subscrName.equals("hunting_trial"));
	}

	/**
	 * Returns true only for a non-empty vector whose every name is lite. An empty vector gives
	 * false, and a null name throws.
	 */
	static boolean onlyMarineliteInThisArray(Vector array) { 
		int num = array.size();
		if (num > 0) { 
			for (int i=0; i<num; i++) { 
				String subscrName = (String)(array.elementAt(i));
				if (!isSubscrNameLite(subscrName)) { 
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Applies the same rule to Subscription objects by checking their type names.
	 */
	static boolean onlyMarineliteInThisSubscrArray(Vector array) { 
		int num = array.size();
		if (num > 0) { 
			for (int i=0; i<num; i++) { 
				Subscription subscr = (Subscription)(array.elementAt(i));
				String subscrName = subscr.getSubscrType();
				if (!isSubscrNameLite(subscrName)) { 
					return false;
				}
			}
			return true;
		}
		return false;
	}

	//Returns 0 when GPS features are allowed, otherwise the kind of message to show (1 or 2).
	public static short allowGpsFeatureImplBody(boolean hunt) { 
		// Assumes the singleton is this class, since the cast throws for any other subclass.
		SubscrDbImpl subscrdb = (SubscrDbImpl)(SubscrDb.getInstance());

		short result = 1;

		Vector expiredNotRenewedV = new Vector();
		Vector notExpiredSubscrtypesV = new Vector();

		int retval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV);
		// An expired lite subscription alone never blocks GPS features.
		if (retval == HAS_EXPIRED_FOUND_NONE || retval == HAS_EXPIRED_FOUND_LITE) {
			result = 0;
		} 
		else if (retval == HAS_EXPIRED_FOUND_PREMIUM) {
			boolean issomethingValid = notExpiredSubscrtypesV.size() > 0 ? true : false;
			// Returns false when the list is empty, so an empty expired list leads to result 1
			// below, not 0.
			boolean onlyMarineLiteExpired = onlyMarineliteInThisArray(expiredNotRenewedV);
			if (issomethingValid) {
				if (onlyMarineLiteExpired || hunt) {
					result = 0;
				} else {
					//You have a premium subscription that has now expired
					result = 1;
				}
			} else {
				if (onlyMarineLiteExpired) {
					result = 2;
				} else {
					//You have a premium subscription that has now expired
					result = 1;
				}
			}
		} 
		else {
			result = 2;
		}

		return result;
	}

	public static short allowGpsFeatureImpl() {
		return allowGpsFeatureImplBody(false);
	}

	public static short allowGpsFeatureImplHunt() {
		return allowGpsFeatureImplBody(true);
	}

	@Override
	public AllowNetworkMapResult
		getAllowNetworkMap(AllowNetworkMapResult result) { 
		AllowNetworkMapResult retval;
		// Reuses the caller's object when one is given, and resets both fields so that no old
		// values leak through.
		if (result != null) {
			retval = result;
		} else {
			retval = new AllowNetworkMapResult();
		}
		retval.allowed = false;
		retval.disableReason = -1;

		// Maps the check result as follows: 0 allows the map; 2 gives reason 0; 1 gives reason 1;
		// any other value leaves the map disallowed with reason -1.
		short subscrCheckResult = allowGpsFeatureHunt();
		if (subscrCheckResult == 0) {
			retval.allowed = true;
		} else {
			if (subscrCheckResult == 2) { 
				retval.disableReason = 0;
			} 
			else if (subscrCheckResult == 1) {
				retval.disableReason = 1;
			}
		}

		return retval;
	}

	@Override
	public NumStatesAllowedResult
	getNumberOfAllowedStates(NumStatesAllowedResult result) {
		NumStatesAllowedResult retval;
		if (result != null) {
			retval = result;
		} else {
			retval = new NumStatesAllowedResult();
		}
		// Expired subscriptions are skipped. For example, valid subscriptions allowing 2 and 3
		// states give 5, and an empty list gives 0.
		retval.numStatesAllowed = 0;
		retval.infiniteAllowed = false;

		Vector subsV = getSubscriptionsV();
		int cnt = subsV.size();
		int numAllowed = 0;

		for (int i=0; i<cnt; i++) {
			Subscription sub = (Subscription)(subsV.elementAt(i));
			boolean expired = sub.hasExpired();

			if (!expired) {
				int numAllowedByThisSub = sub.getNumStatesAllowed();
				// -1 means an unlimited number of states
				if (numAllowedByThisSub == -1) {
					// The first unlimited subscription ends the scan at once, so the partial sum
					// is thrown away.
					retval.numStatesAllowed = -1;
					retval.infiniteAllowed = true;
					return retval;
				}
				numAllowed += numAllowedByThisSub;
			}
		}

		retval.numStatesAllowed = numAllowed;
		return retval;
	}

	/**
	 * The premium window is 15 days, which is 1,296,000 seconds. The lite window is 6 hours, which
	 * is 21,600 seconds.
	 */
	public static final double THRESHOLD_SECS_PREMIUM_ABOUT_TO_EXPIRE = 15*24*60*60.0;
	public static final double THRESHOLD_SECS_LITE_ABOUT_TO_EXPIRE =    6*60*60.0;

	private static int processValidSubscriptions(Vector validV, Vector subscrsAboutToExpireV, boolean skiplite) {
		double currTimeSecs = ((double)System.currentTimeMillis()) / 1000.0;

		int sz = validV.size();

		boolean foundlite = false;
		boolean foundpremium = false;

		for (int i=0; i<sz; i++) {
			Subscription subscr = (Subscription)(validV.elementAt(i));
			String subscrName = subscr.getSubscrType();
			boolean islite = isSubscrNameLite(subscrName);

			if (skiplite && islite) continue;

			double endTimeSecs = subscr.getEndTimeSecs();

			// Remaining time is compared against the window for the subscription's kind, and an
			// end time already in the past gives a negative value that also counts. For example, a
			// premium ending in 10 days (864,000 s) is flagged, while a lite ending in 7 hours
			// (25,200 s) is not.
			if (endTimeSecs-(currTimeSecs) <= (islite ? THRESHOLD_SECS_LITE_ABOUT_TO_EXPIRE :
				THRESHOLD_SECS_PREMIUM_ABOUT_TO_EXPIRE))
				{
					// Appends to the caller's vector, so matches from earlier calls on the same
					// vector stay in it.
					subscrsAboutToExpireV.addElement(subscr);
					if (!foundpremium && !islite) {
						foundpremium = true;
					}
					if (!foundlite && islite) {
						foundlite = true;
					}
				}
		}

		return foundpremium ? ABOUT_TO_EXPIRE_FOUND_PREMIUM :
			(foundlite ? ABOUT_TO_EXPIRE_FOUND_LITE : ABOUT_TO_EXPIRE_FOUND_NONE);
	}

	private static int processExpiredSubscriptions(Vector invalidV, Vector subscrsThatHaveExpiredV, boolean skiplite) {
		double currTimeSecs = ((double)System.currentTimeMillis()) / 1000.0;

		int sz = invalidV.size();

		boolean foundlite = false;
		boolean foundpremium = false;

		for (int i=0; i<sz; i++) {
			Subscription subscr = (Subscription)(invalidV.elementAt(i));
			String subscrName = subscr.getSubscrType();
			boolean islite = isSubscrNameLite(subscrName);

			if (skiplite && islite) continue;
			// Every entry that is not skipped counts as expired, with no time check, because the
			// input list is already made of expired subscriptions.
			subscrsThatHaveExpiredV.addElement(subscr);
			if (!foundpremium && !islite) {
				foundpremium = true;
			}
			if (!foundlite && islite) {
				foundlite = true;
			}
		}

		return foundpremium ? HAS_EXPIRED_FOUND_PREMIUM :
			(foundlite ? HAS_EXPIRED_FOUND_LITE : HAS_EXPIRED_FOUND_NONE);
	}

	//Returns 0 for no notification, 1 lite expires soon, 2 lite expired,
	//3 premium expires soon, 4 premium expired.
	public static int notificationTypeRequiredImpl(Vector subscrsAboutToExpireV, Vector subscrsThatHaveExpiredV) {
		SubscrDbImpl subscrdb = (SubscrDbImpl)(SubscrDb.getInstance());

		Vector expiredNotRenewedV = new Vector();
		Vector notExpiredSubscrtypesV = new Vector();
		Vector subscrsExpiredNotRenewedV = new Vector();
		Vector subscrsNotExpiredSubscrtypesV = new Vector();

		int retval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV, 
																												subscrsExpiredNotRenewedV, subscrsNotExpiredSubscrtypesV);

		int result;

		if (retval == HAS_EXPIRED_FOUND_NONE)
			{
				result = 0;
			}
		else
			if (retval == HAS_EXPIRED_FOUND_LITE) { 
				boolean onlyMarineLiteValid = onlyMarineliteInThisSubscrArray(subscrsNotExpiredSubscrtypesV);
				// Lite warnings are considered only when the valid list is made up entirely of
				// lite entries. Otherwise lite entries are skipped, so only premium ones can
				// produce result 3.
				boolean skiplite = !onlyMarineLiteValid;
				int aboutToExpire = processValidSubscriptions(subscrsNotExpiredSubscrtypesV, subscrsAboutToExpireV, skiplite);
				result = (aboutToExpire == ABOUT_TO_EXPIRE_FOUND_PREMIUM ? 3 :
									(aboutToExpire == ABOUT_TO_EXPIRE_FOUND_LITE ? 1 :
									 0));
			}
			else
				if (retval == HAS_EXPIRED_FOUND_PREMIUM) { 
					boolean issomethingValid = subscrsNotExpiredSubscrtypesV.size() > 0 ? true : false;

					if (issomethingValid) { 
						boolean onlyMarineLiteExpired = onlyMarineliteInThisSubscrArray(subscrsExpiredNotRenewedV);
						if (onlyMarineLiteExpired) { 
							// When the only expired entries are lite, no expiry notice is given
							// and only an upcoming premium expiry is reported. Because lite
							// entries are skipped, the lite branch of this mapping is never
							// reached here.
							int aboutToExpire = processValidSubscriptions(subscrsNotExpiredSubscrtypesV, subscrsAboutToExpireV, true);
							return aboutToExpire == ABOUT_TO_EXPIRE_FOUND_PREMIUM ? 3 :
								(aboutToExpire == ABOUT_TO_EXPIRE_FOUND_LITE ? 1 :
								 0);
						}
						else { 
							// A premium expiry (result 4) takes precedence over any upcoming
							// expiry. If there is none, the check falls back to premium entries
							// that are about to expire.
							int hasExpired = processExpiredSubscriptions(subscrsExpiredNotRenewedV, subscrsThatHaveExpiredV, true);
							if (hasExpired == HAS_EXPIRED_FOUND_PREMIUM) { 
								return 4;
							} else {
								int aboutToExpire = processValidSubscriptions(subscrsNotExpiredSubscrtypesV, subscrsAboutToExpireV, true);
								return aboutToExpire == ABOUT_TO_EXPIRE_FOUND_PREMIUM ? 3 :
								(aboutToExpire == ABOUT_TO_EXPIRE_FOUND_LITE ? 1 :
								 0);
							}
						}
					} else { 
						boolean onlyMarineLiteExpired = onlyMarineliteInThisSubscrArray(subscrsExpiredNotRenewedV);
						// With nothing valid, lite expiries are reported only when every expired
						// entry is lite.
						boolean skiplite = !onlyMarineLiteExpired;

						int hasExpired = processExpiredSubscriptions(subscrsExpiredNotRenewedV, subscrsThatHaveExpiredV, skiplite);

						if (hasExpired == HAS_EXPIRED_FOUND_PREMIUM) { 
							return 4;
						}
						else { 
							if (hasExpired == HAS_EXPIRED_FOUND_LITE) { 
								return 2;
							} //there was nothing.
						}
					}

					// Reached only when nothing valid remains and no expired entry was counted, so
					// no notice is needed.
					result = 0;
				} else {
					result = 0;
				}

		return result;
	}

	static boolean showPurchaseButtonForThisPackageBody(final String packageName, boolean hunt) {
		boolean islitePackage = AppType.isPackageLite(packageName);

		// Premium packages never show the purchase button, whatever the subscription state.
		if (!islitePackage) return false; //this is a premium package.

		SubscrDbImpl subscrdb = (SubscrDbImpl)(SubscrDb.getInstance());

		Vector expiredNotRenewedV = new Vector();
		Vector notExpiredSubscrtypesV = new Vector();

		int retval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV);

		if (retval == HAS_EXPIRED_FOUND_NONE) { 
			Dbg.println("mbgl:Show Purchase: NO Subscriptions found\n");
			return true;
		}
		else
			if (retval == HAS_EXPIRED_FOUND_LITE) { 
				boolean onlyMarineLiteValid = onlyMarineliteInThisArray(notExpiredSubscrtypesV);
				if (onlyMarineLiteValid) { 
					Dbg.println("mbgl:Show Purchase: Only Marinelite subscription is valid\n");
					return true;
				}
				else { 
					Dbg.println("mbgl:Do Not Show Purchase: You have valid subscriptions.\n");
					return false;
				}
			}
			else
				if (retval == HAS_EXPIRED_FOUND_PREMIUM) { 
					boolean issomethingValid = notExpiredSubscrtypesV.size() > 0 ? true : false;
					// When something is still valid but only lite entries expired, the button
					// stays hidden. Other expired types show it only when hunt is false.
					if (issomethingValid) { 
						boolean onlyMarineLiteExpired = onlyMarineliteInThisArray(expiredNotRenewedV);
						if (onlyMarineLiteExpired) { 
							Dbg.println("mbgl:Do Not Show Purchase: You have valid and invalid subscrs. But only marineline has expired.\n");
							return false;
						}
						else { 
							Dbg.println("mbgl:Show Purchase: You have some non lite expired subscrs.\n");
							//Only shown for the main gps premium, not for hunt.
							return !hunt;
						}
					}
					else { 
						Dbg.println("mbgl:Show Purchase: All subscriptions are invalid.\n");
						return true;
					}
				}
		// Reached only for a count outside 0–2.
		return false;
	}

	static boolean showPurchaseButtonForThisPackage(final String packageName) {
		return showPurchaseButtonForThisPackageBody(packageName, false);
	}

	static boolean showPurchaseButtonImpl() {
		String packageName = AppType.getPackageName();
		return showPurchaseButtonForThisPackage(packageName);
	}

	boolean showPurchaseButtonForThisPackageHunt(final String packageName) {
		return showPurchaseButtonForThisPackageBody(packageName, true);
	}

	/**
	 * The overriding method uses the hunt variant, while showPurchaseButtonImpl uses the non-hunt
	 * one. The two differ only when a non-lite type has expired and something is still valid.
	 */
	@Override
	public boolean showPurchaseButton() { 
		String packageName = AppType.getPackageName();
		return showPurchaseButtonForThisPackageHunt(packageName);
	}

	/**
	 * Follows the same decision tree as showPurchaseButtonForThisPackageBody and gives the same
	 * answer for the same package, hunt flag and subscription state.
	 */
	static boolean showPermanentReviewButtonForThisPackageBody(final String packageName, boolean hunt) {
		boolean retval = false;	
		boolean islitePackage = AppType.isPackageLite(packageName);

		if (!islitePackage) return retval; //this is a premium package.

		SubscrDbImpl subscrdb = (SubscrDbImpl)(SubscrDb.getInstance());

		Vector expiredNotRenewedV = new Vector();
		Vector notExpiredSubscrtypesV = new Vector();

		int tmpretval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV);
		if (tmpretval == HAS_EXPIRED_FOUND_NONE) { 
			Dbg.println("mbgl:Show Permanent Review: NO Subscriptions found");
			retval = true;
		}
		else
			if (tmpretval == HAS_EXPIRED_FOUND_LITE) { 
				boolean onlyMarineLiteValid = onlyMarineliteInThisArray(notExpiredSubscrtypesV);
				if (onlyMarineLiteValid) { 
					Dbg.println("mbgl:Show Permanent Review: Only Marinelite subscription is valid");
					retval = true;
				}
				else { 
					Dbg.println("mbgl:Do Not Show Permanent Review: You have valid subscriptions.");
					retval = false;
				}
			}
			else { 
				if (tmpretval == HAS_EXPIRED_FOUND_PREMIUM) { 
					boolean issomethingValid = notExpiredSubscrtypesV.size() > 0 ? true : false;
					if (issomethingValid) { 
						boolean onlyMarineLiteExpired = onlyMarineliteInThisArray(expiredNotRenewedV);
						if (onlyMarineLiteExpired) { 
							Dbg.println("mbgl:Do Not Show Permanent Review: You have valid and invalid subscrs. But only marineline has expired.");
							retval = false;
						}
						else { 
							Dbg.println("mbgl:Show Permanent Review: You have some non lite expired subscrs.");
							retval = !hunt;
						}
					}
					else { 
						Dbg.println("mbgl:Show Permanent Review: All subscriptions are invalid.");
						retval = true;
					}
				}
			}
		return retval;
	}

	static boolean showPermanentReviewButtonForThisPackage(final String packageName) {
		return showPermanentReviewButtonForThisPackageBody(packageName, false);
	}

	static boolean showPermanentRatingButtonImpl() {
		String packageName = AppType.getPackageName();
		return showPermanentReviewButtonForThisPackage(packageName);
	}

	static boolean showPermanentReviewButtonForThisPackageHunt(final String packageName) {
		return showPermanentReviewButtonForThisPackageBody(packageName, true);
	}

	/**
	 * Like showPurchaseButton, this override takes the hunt path.
	 */
	@Override
	public boolean showPermanentRatingButton() {
		String packageName = AppType.getPackageName();
		return showPermanentReviewButtonForThisPackageHunt(packageName);
	}

	@Override
	public String toString() { 
		String text = SubscrDbImpl.subscriptionArrayToString(_subscriptions);
		return text;
	}

	@Override
	public void refreshSubs(Context context) {
		// Cancels the previous runner before replacing it, so at most one tracked refresh is
		// active. Each call still starts a new thread.
		if (_refreshSubs != null) {
			_refreshSubs.cancel();
			_refreshSubs = null;
		}
		_refreshSubs = new PopulateSubscrDbOverNetwork(context, null);
		Thread thr =
			new Thread(_refreshSubs);

		thr.start();
	}

	String  getSubscribedStatesFileUrl() { 
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String topdir = prefs.getBaseDirUrl();
		if (!topdir.endsWith("/")) {
			topdir += "/";
		}
		String fullPath = topdir + SELECTED_SUBSCR_STATES;
		return fullPath;
	}

	@Override
	public boolean saveSubscribedStates(Vector  subscribedStatesKeyV) { 
		boolean saved = false;

		try { 
			String fileUrl = getSubscribedStatesFileUrl();
			KeyValueFileParser.writeKeysToFile(fileUrl, subscribedStatesKeyV);
			// The cache is updated only after the write succeeds. It keeps the caller's own
			// vector, so later changes the caller makes are visible here.
			_subscribedStatesV = subscribedStatesKeyV;
			saved = true;
		}
		catch (Exception e) {
		}

		return saved;
	}

	@Override
	public Vector          getSubscribedStatesV() {
		// Can return null when the file is missing or its keys could not be parsed.
		if (_subscribedStatesV != null) { 
			return _subscribedStatesV;
		}

		loadSubscribedStatesFromFile();
		return _subscribedStatesV;
	}

	void loadSubscribedStatesFromFile() { 
		try { 
			String fileUrl = getSubscribedStatesFileUrl();
			if (FileUtil.exists(fileUrl)) {
				Pair pair = KeyValueFileParser.parseKeysFromFile(fileUrl);
				// A null first element is treated as success, and only then is the second element
				// kept as the key vector.
				if (pair.first == null) {
					_subscribedStatesV = (Vector)(pair.second);
				}
			}
		}
		catch (Exception ex) {
		}
	}
}

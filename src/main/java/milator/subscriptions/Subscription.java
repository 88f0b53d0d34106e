package milator.subscriptions;

/** One subscription: its type name, start, duration and how many states it allows (-1: any). */
public interface Subscription {
	int getNumStatesAllowed();
	boolean hasExpired();
	double getDisableExpirySecs();
	double getEndTimeSecs();
	long getStartTimeMillis();
	String getSubscrType();
}

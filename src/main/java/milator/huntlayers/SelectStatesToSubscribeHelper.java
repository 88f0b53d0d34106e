/*
 * Decides whether the user still has to pick subscription states and, if so, opens the state
 * selection screen in subscription mode with itself as listener. The screen's outcome is passed on
 * to this helper's own listener as completed or cancelled; when no selection is needed, completion
 * is reported at once. The allowance and current subscriptions both come from the SubscrDb
 * instance.
 */
package milator.huntlayers;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.subscriptions.SubscrDb;

public class SelectStatesToSubscribeHelper implements SelectStatesFromListBuilder.ItemsSelectedFromListListener {

    SelectStatesToSubscribeHelperListener _listener;
    TrackListScreenNavigator _trackNavigator;

    public SelectStatesToSubscribeHelper(SelectStatesToSubscribeHelperListener listener,
                                         TrackListScreenNavigator navigator)
    {
        _listener = listener;
        _trackNavigator = navigator;
    }

    /**
     * Both callbacks do nothing while no listener is set.
     */
    void issueCompletedCallback() {
        if (_listener != null)
            _listener.selectStateActionCompletedByUser();
    }

    void issueCancelledCallback() {
        if (_listener != null)
            _listener.selectStateActionCancelledByUser();
    }

    public interface SelectStatesToSubscribeHelperListener {
        void selectStateActionCompletedByUser();
        void selectStateActionCancelledByUser();
    }

    /**
     * When a selection is needed, the prompt includes the allowed count; for 2 it reads "Select 2
     * states for which you wish to get access to hunt layers."
     */
    public void execute()
    {
        boolean needToSelectStates = getPushScreenToSelectStatesToSubscribe();

        if (!needToSelectStates) {
            issueCompletedCallback();
        } else {
            SubscrDb.NumStatesAllowedResult result = SubscrDb.getInstance().getNumberOfAllowedStates(null);
            int numStatesAllowed = result.numStatesAllowed;
            boolean infiniteAllowed = result.infiniteAllowed;

            String message = String.format("Select %d states for which you wish to get access to hunt layers.", numStatesAllowed);
            _trackNavigator.tappedOnSelectStatesAction(SelectStatesFromListBuilder.SelectStatesForSubscription,
                    this, message);
        }
    }

    /**
     * The selected items are ignored; the selection screen has already passed them to its
     * operation 5 save before calling here.
     */
    public void listOfSelectedItems(Vector itemsVector, boolean restartMapForLayer)
    {
        issueCompletedCallback();
    }

    public void selectStateActionCancelled()
    {
        issueCancelledCallback();
    }

    /**
     * Returns true only for a finite, non-zero allowance that differs from the number of
     * subscribed states. For example, 2 allowed with 1 subscribed gives true; an infinite
     * allowance or an allowance of 0 gives false; a null subscribed list counts as 0.
     */
    private static boolean getPushScreenToSelectStatesToSubscribe()
    {
        boolean needToSelectStates = false;
        SubscrDb subscrdb = SubscrDb.getInstance();
        SubscrDb.NumStatesAllowedResult result = subscrdb.getNumberOfAllowedStates(null);
        int numStatesAllowed = result.numStatesAllowed;
        boolean infiniteAllowed = result.infiniteAllowed;

        if (!infiniteAllowed && numStatesAllowed != 0) {
            // see if the user already subscribed to these many states
            int subscrvCount = 0;

            Vector subscrStates = subscrdb.getSubscribedStatesV();

            if (subscrStates != null)
                subscrvCount = subscrStates.size();

            if (numStatesAllowed != subscrvCount) {
                needToSelectStates = true;
            } else {
                needToSelectStates = false;
            }
        }

        return needToSelectStates;
    }

}

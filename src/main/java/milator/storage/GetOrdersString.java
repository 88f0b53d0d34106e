package milator.storage;

import android.content.Context;

import milator.subscriptions.SubscrDb;

/**
 * The orders the user holds, sent with each search so that the server answers for them: the
 * subscriptions kept in SubscrDb, in the text form SubscrDb stores them in.
 */
public class GetOrdersString {
    private String _ordersString = "";

    public void execute(Context context) {
        SubscrDb subscrDb = SubscrDb.getInstance();
        _ordersString = subscrDb.toString();
    }

    public String getOrdersString() {
        return _ordersString;
    }
}

package milator.tracker;

/** The user interface that shows a route while route assistance runs. */
public interface RouteAssistUIListener {
}

package milator.storage;

/** A stored track entry or one of its files could not be read or written. */
public class TrackStoreException extends Exception {
	public TrackStoreException(String message) {
		super(message);
	}
}

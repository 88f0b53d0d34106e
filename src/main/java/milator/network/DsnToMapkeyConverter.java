/*
 * run joins the DSNs into one POST parameter and drives an AsynchronousHttpUrlGetter
 * synchronously, so the getter's callbacks into this object finish before run reads their outcome.
 * setUrlText parses the XML answer into _resultsV or records a failure in _err and _errMsg, and
 * unforeSeenException records failures too. After execute returns, run reports once from those
 * fields. cancel may come from another thread; it stops the getter and suppresses the report.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.Pair;

/**
 * Asks the server which maps cover the given grid cells (DSNs). The answer lists keydsn elements
 * (key and dsn attributes, read with CancellableSearcher.parseDownloadedDSNsElement) or an error
 * element; the listener gets a Vector of Pairs (map key, DSN). Runs on the caller's thread; once
 * cancelled, the listener is not told.
 */
public class DsnToMapkeyConverter implements Runnable, Cancellable, HttpUrlTextReceiver {

    public interface DsnToMapkeyListener {
        void dsnToMapkeyConverted(boolean err, String errMsg, Vector resultsV);
    }

    private DsnToMapkeyListener _listener;
    private Vector _dsnArray;
    private AsynchronousHttpUrlGetter _ahug;
    private volatile boolean _cancelled = false;
    private boolean _err = false;
    private String _errMsg = "";
    private Vector _resultsV = null;

    public DsnToMapkeyConverter(DsnToMapkeyListener listener, Vector dsnArray, Context context) {
        _listener = listener;
        _dsnArray = dsnArray;
        _ahug = new AsynchronousHttpUrlGetter(this);
    }

    public void run() {
        try {
            StringBuilder dsns = new StringBuilder();
            // For example, ["A1", "B2"] becomes "A1,B2"; an empty vector sends an empty value.
            for (int i = 0; i < _dsnArray.size(); i++) {
                if (i > 0) {
                    dsns.append(',');
                }
                dsns.append((String) _dsnArray.elementAt(i));
            }
            Vector postParams = new Vector();
            postParams.addElement(new Pair("dsns", dsns.toString()));
            _ahug.addPostUrl(null, RestUrls.getInstance().getDsnToMapkeyUrl(), postParams);
            _ahug.setUsePost(true);
            // A cancel that came before this point skips the request entirely.
            if (!_cancelled) {
                _ahug.execute();
            }
        } catch (Exception ex) {
            _err = true;
            _errMsg = ex.toString();
        }
        if (!_cancelled) {
            if (_err) {
                _listener.dsnToMapkeyConverted(true, _errMsg, null);
            } else {
                _listener.dsnToMapkeyConverted(false, "", _resultsV);
            }
        }
    }

    public void cancel() {
        _cancelled = true;
        _ahug.cancel();
    }

    public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {
        // A failed request leaves _resultsV null, and the error is reported instead.
        if (errFlag) {
            _err = true;
            _errMsg = errMsg;
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // No DOCTYPE, so the answer cannot pull in external entities (where supported).
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ign) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element root = builder.parse(new ByteArrayInputStream(text.getBytes("UTF-8")))
                    .getDocumentElement();
            // The server reports failures as a root element named error, whose text is the
            // message.
            if (root.getTagName().equals("error")) {
                _err = true;
                _errMsg = root.getTextContent();
                return;
            }
            _resultsV = CancellableSearcher.parseDownloadedDSNsElement(root);
            // A null result from the parser means no map covers the requested cells.
            if (_resultsV == null) {
                _err = true;
                _errMsg = "No map is available for the selected area.";
            }
        } catch (Exception ex) {
            _err = true;
            _errMsg = ex.toString();
        }
    }

    /**
     * Nothing to do here: run reports after execute returns.
     */
    public void allUrlsFetched() {
    }

    /**
     * Recorded so that run reports it as an error, since execute swallows it.
     */
    public void unforeSeenException(String err) {
        _err = true;
        _errMsg = err;
    }
}

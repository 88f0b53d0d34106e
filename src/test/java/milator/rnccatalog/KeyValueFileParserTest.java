/*
 * Checks that KeyValueFileParser round-trips its data: key/value pairs and bare keys are written
 * to files in the app's files directory and parsed back. Pairs are read both directly and by the
 * parser run as a Runnable that reports to a listener. Parse results come as a Pair whose first
 * element is the error, null on success, and whose second element is a Vector. The tests also
 * cover malformed text, missing files and assets, and a cancelled run.
 */
package milator.rnccatalog;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.util.FileUtil;
import milator.util.Pair;

@RunWith(RobolectricTestRunner.class)
public class KeyValueFileParserTest {

    /**
     * Resolves a name against the application's files directory. A name may include a subfolder,
     * as kv/states.txt does.
     */
    private static String file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
    }

    /**
     * Keeps the arguments of the last callback so the test can inspect them once the parser has
     * finished. The fields stay null or false if the callback never ran.
     */
    static class Result implements KeyValueFileParserListener {
        Vector results;
        boolean err;
        String errMsg;

        public void keyValueFileParsed(Vector resultsV, boolean err, String errMsg) {
            results = resultsV;
            this.err = err;
            this.errMsg = errMsg;
        }
    }

    /**
     * Flattens a Vector of Pair into "first=second;" text, so order and content are compared in
     * one assert. Two pairs give "MT=Montana;WY=Wyoming;".
     */
    private static String pairs(Vector v) {
        StringBuilder sb = new StringBuilder();
        for (Object o : v)
            sb.append(((Pair) o).first).append('=').append(((Pair) o).second).append(';');
        return sb.toString();
    }

    @Test
    public void keyValuesWrittenAreReadBackOnAThread() throws Exception {
        Vector v = new Vector();
        v.addElement(new Pair("MT", "Montana"));
        v.addElement(new Pair("WY", "Wyoming"));
        String url = file("kv/states.txt");
        KeyValueFileParser.writeKeyValuesToFile(url, v);

        Result result = new Result();
        // Runs on its own thread, and join waits up to five seconds for the listener callback
        // before the results are read.
        Thread t = new Thread(new KeyValueFileParser(url, result));
        t.start();
        t.join(5000);
        assertFalse(result.err);
        assertEquals("MT=Montana;WY=Wyoming;", pairs(result.results));
        // The same file parsed synchronously must give the same pairs, in the same order.
        assertEquals("MT=Montana;WY=Wyoming;", pairs((Vector) KeyValueFileParser.parseKeyValueFile(url).second));
    }

    @Test
    public void keysWrittenAreReadBack() throws Exception {
        Vector v = new Vector();
        v.addElement("a");
        v.addElement("b");
        String url = file("keys.txt");
        KeyValueFileParser.writeKeysToFile(url, v);
        Pair p = KeyValueFileParser.parseKeysFromFile(url);
        // A null first element means no error.
        assertNull(p.first);
        assertEquals(v, p.second);
    }

    @Test
    public void extraFieldsAreSkippedAndCutRecordDropped() {
        // The header line "key,value,extra" makes each record three lines long, so x1 is skipped
        // after k1 and v1. The trailing k2 and v2 lack a third line, and that cut record is
        // dropped, leaving only k1=v1.
        Pair p = KeyValueFileParser.parseKeyValueString("key,value,extra\nk1\nv1\nx1\nk2\nv2\n");
        assertNull(p.first);
        assertEquals("k1=v1;", pairs((Vector) p.second));
    }

    @Test
    public void missingFilesAndAssetsAreErrors() {
        // A missing file gives a non-null error with an empty Vector, not a null one.
        Pair p = KeyValueFileParser.parseKeyValueFile(file("none.txt"));
        assertNotNull(p.first);
        assertEquals(0, ((Vector) p.second).size());
        assertNotNull(KeyValueFileParser.parseKeysFromFile(file("none.txt")).first);

        Result result = new Result();
        // With true as the third argument, "none.txt" is looked up among the given context's
        // assets. The result is asserted right after execute returns.
        new KeyValueFileParser("none.txt", result, true, RuntimeEnvironment.getApplication()).execute();
        assertTrue(result.err);
        assertEquals(0, result.results.size());

        KeyValueFileParser cancelled = new KeyValueFileParser(file("none.txt"), result = new Result());
        // The parser is cancelled before run. errMsg staying null shows that no error was reported
        // to the listener.
        cancelled.cancel();
        cancelled.run();
        assertNull(result.errMsg);
    }
}

/*
 * Checks that parseSentence splits a checksummed NMEA sentence into its fields, keeping empty
 * ones. It must reject a changed body, a missing checksum and a missing leading $.
 */
package milator.aissupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NmeaInstrumentsServiceTest {

    @Test
    public void sentencesNeedTheirChecksum() {
        assertArrayEquals(new String[] {"WIMWD", "270.0", "T", "", "M", "12.0", "N", "6.2", "M"},
                NmeaInstrumentsService.parseSentence("$WIMWD,270.0,T,,M,12.0,N,6.2,M*46"));
        // One digit changed while keeping the old checksum: the mismatch must give null.
        assertNull(NmeaInstrumentsService.parseSentence("$WIMWD,271.0,T,,M,12.0,N,6.2,M*46"));
        assertNull(NmeaInstrumentsService.parseSentence("$WIMWD,270.0,T,,M,12.0,N,6.2,M"));
        assertNull(NmeaInstrumentsService.parseSentence("WIMWD,270.0,T,,M,12.0,N,6.2,M*46"));
    }
}

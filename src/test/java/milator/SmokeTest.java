package milator;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resourcesLoad() {
        assertNotNull(android.view.LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(milator.view.R.layout.select_layers_screen, null));
    }
}

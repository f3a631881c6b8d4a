package smoke;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.assertEquals;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void res() { assertEquals("OK", RuntimeEnvironment.getApplication().getString(com.quanenor.tma.lomzampt.R.string.OK)); }
}

/*
 * Checks the app's data-binding mapper under Robolectric: BR id 0 reads "_all", a null tag and the
 * connect-screen layout tag both give layout id 0, and collectDependencies yields exactly one
 * mapper, the base-adapters library's.
 */
package mobi.brivazo.dnschanger.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.databinding.DataBinderMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {
    private final DataBinderMapperImpl mapper = new DataBinderMapperImpl();

    @Test
    public void lookups() {
        assertEquals("_all", mapper.convertBrIdToString(0));
        // A null tag is accepted and maps to 0 rather than throwing.
        assertEquals(0, mapper.getLayoutId(null));
        assertEquals(0, mapper.getLayoutId("layout/activity_dns_connect_0"));
        List<DataBinderMapper> dependencies = mapper.collectDependencies();
        assertEquals(1, dependencies.size());
        assertTrue(dependencies.get(0) instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
    }
}

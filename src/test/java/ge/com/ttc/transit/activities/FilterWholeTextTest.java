/*
 * Checks the matching rules of FilterWholeText on three MyData items: text typed in the wrong
 * case, Latin text that matches only after conversion, text that matches nothing, and empty text
 * restoring the full list.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.TestSupport;
import ge.com.ttc.transit.models.MyData;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterWholeTextTest {

    /**
     * The second item has only Georgian text, so Latin input can match it only through the
     * conversion.
     */
    private final FilterWholeText<MyData> adapter = new FilterWholeText<MyData>(TestSupport.context(),
            R.layout.routes_list_view, new MyData[] {
                new MyData("Freedom Square - Pushkin St", "4", "1004"),
                new MyData("თავისუფლების მოედანი - პუშკინის ქ.", "13", "9005"),
                new MyData("Vake Park - Chavchavadze Ave", "1", "1001")});

    /**
     * Filtering finishes asynchronously, so the listener sets a flag and waitFor holds until it is
     * set before the count is read.
     */
    private int filter(String typed) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter(typed, count -> done.set(true));
        TestSupport.waitFor(done::get);
        return adapter.getCount();
    }

    @Test
    public void keepsItemsContainingTheTextAnywhereOrTransliterated() throws Exception {
        assertEquals(1, filter("PUSHKIN"));
        assertEquals("Freedom Square - Pushkin St", adapter.getItem(0).toString());

        // "Tavisuf" appears in no item as typed, so this single match must come through
        // UnicodeConvertorUtil.enToGeo.
        assertEquals(1, filter("Tavisuf"));
        assertEquals("თავისუფლების მოედანი - პუშკინის ქ.", adapter.getItem(0).toString());

        assertEquals(0, filter("Tbilisi"));
        // After a filter that kept nothing, empty input must bring back all three items from the
        // unchanged original list.
        assertEquals(3, filter(""));
    }
}

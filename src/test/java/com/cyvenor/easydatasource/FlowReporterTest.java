/*
 * Exercises FlowReporter once its library is loaded: init and version, URL packing with layer and
 * report-mode parameters, segment tagging, and a report session whose JSON reaches a registered
 * callback. The callback is static state shared across tests, so the session test clears it before
 * finishing.
 */
package com.cyvenor.easydatasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowReporterTest {
    @Test
    public void initLoadsTheLibrary() {
        assertTrue(FlowReporter.init());
        assertEquals("0.1.0-stub", FlowReporter.getVersion());
    }

    @Test
    public void packsUrlsAndTagsSegments() {
        FlowReporter.init();
        // Batch packing appends layer=2 and rm=1; the next case shows an existing query is
        // extended with '&' rather than a new '?'.
        assertEquals("http://h/a.m3u8?layer=2&rm=1",
                FlowReporter.packSecondLayerUrl("http://h/a.m3u8", FlowReporter.kReportModeBatch));
        assertEquals("http://h/s1.ts?a=1&layer=3&rm=2",
                FlowReporter.packThirdLayerUrl("http://h/s1.ts?a=1", FlowReporter.kReportModeSingle));
        // Expected tag is a digit, an underscore and the segment file name with its query
        // stripped.
        assertEquals("2_s1.ts",
                FlowReporter.getTsFlowTagWithUrl("http://h/s1.ts?layer=3&rm=2", FlowReporter.kReportModeSingle));
    }

    @Test
    public void sessionReportsReachTheCallback() {
        List<String> reports = new ArrayList<>();
        FlowReporter.setReportCallBack(reports::add);
        FlowReporter.setGlobalConfig("{\"app\":\"demo\"}");
        FlowReporter.enableHttpsReport(true);
        FlowReporter reporter = new FlowReporter("v1", FlowReporter.kVideoDefHD, "u1");
        reporter.setVideoMetadata(1920, 1080, "h264");
        reporter.start("http://h/a.m3u8");
        reporter.pushFlowInfo("{\"bytes\":10}", FlowReporter.kInfoFromPlayer, FlowReporter.kProviderCDN);
        reporter.forceTrigger();
        reporter.stop();
        // forceTrigger yields one report carrying the pushed flow, and stop yields a second with
        // an empty flows array, so both are joined by a newline; single quotes become double
        // quotes only at the assertion.
        String session = "{'def':2,'width':1920,'height':1080,'vid':'v1','suuid':'u1','url':'http://h/a.m3u8',"
                + "'encode':'h264','https':true,'config':{'app':'demo'},'flows':[";
        String flows = "{'from':1,'provider':1,'info':{'bytes':10}}";
        assertEquals((session + flows + "]}\n" + session + "]}").replace('\'', '"'), String.join("\n", reports));
        FlowReporter.setReportCallBack(null);
        // Once the callback is cleared, another trigger must leave the two collected reports
        // unchanged.
        reporter.forceTrigger();
        assertEquals(2, reports.size());
    }
}

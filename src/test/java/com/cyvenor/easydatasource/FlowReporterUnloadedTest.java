/*
 * Checks FlowReporter's fallback answers in a JVM where init is never called: a placeholder
 * version, URLs packed with crt and cpid parameters instead of layer and rm, and a fixed segment
 * tag.
 */
package com.cyvenor.easydatasource;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The library is never loaded in this JVM (surefire reuseForks false).
@RunWith(RobolectricTestRunner.class)
public class FlowReporterUnloadedTest {
    @Test
    public void unloadedAnswers() {
        assertEquals("0.0.-404", FlowReporter.getVersion());
        // Both report modes append the same crt and cpid pair, after '?' or '&' as the URL
        // requires.
        assertEquals("http://h/live.m3u8?crt=999&cpid=org_robolectric_default",
                FlowReporter.packSecondLayerUrl("http://h/live.m3u8", FlowReporter.kReportModeBatch));
        assertEquals("http://h/s1.ts?a=1&crt=999&cpid=org_robolectric_default",
                FlowReporter.packThirdLayerUrl("http://h/s1.ts?a=1", FlowReporter.kReportModeSingle));
        assertEquals("unloaded_androidO9",
                FlowReporter.getTsFlowTagWithUrl("http://h/s1.ts", FlowReporter.kReportModeSingle));
    }
}

/*
 * Saves an iBeacon UUID as a user preference, flushes it, then expects the SmartAPI set-iBeacon
 * response fetched through QbicSmilUtils, with DeviceRestService started on port 8080, to contain
 * that UUID.
 */
package com.sollario.common;

import static org.junit.Assert.assertTrue;

import com.sollario.device.DeviceRestService;
import com.sollario.nativeutils.QbicSmilUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings of a task schedule's updateSettings reach the device service through UserPrefUtils (J36). */
@RunWith(RobolectricTestRunner.class)
public class CommonUserPrefTest {

    @Test
    public void beaconIsSentWhenDeviceReportsNoBeacon() throws Exception {
        DeviceRestService.start(8080);
        String uuid = "11111111-2222-3333-4444-555555555555";
        UserPrefUtils.PropUtils.setProp(new UserPrefUtils.PropUnit(UserPrefUtils.STR_PROP_BEACON_IBEACON_UUID), uuid);
        UserPrefUtils.PropUtils.setPropFlush();
        String sent = QbicSmilUtils.getRestfulApiResponseStr(QbicSmilUtils.SMARTAPI_COMMAND.SMARTAPI_CMD_SET_IBEACON.mPath);
        // The response is the assertion message, so a failure shows what came back.
        assertTrue(sent, sent != null && sent.contains(uuid));
    }
}

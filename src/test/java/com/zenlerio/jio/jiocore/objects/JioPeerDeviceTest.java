/*
 * Checks that a peer record keeps its fields when it is rebuilt from its own JSON, as discovery
 * passes it on, and when it travels inside a Bundle through a Parcel, as screens hand it over in
 * an Intent.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The peer's record as discovery hears and passes it on, and as the pairing screens hand it over. */
@RunWith(RobolectricTestRunner.class)
public class JioPeerDeviceTest {
    static final String RECORD = "{\"ipAddress\":\"10.0.0.7\",\"port\":64242,\"manufacture\":\"Acme\",\"model\":\"X1\","
            + "\"deviceID\":\"imei1\",\"uuid\":\"abc\",\"os\":\"Android\",\"os.version\":\"14\",\"publicKey\":\"AQID\","
            + "\"AllJoynSupported\":false,\"transportType\":\"jiodiscovery\",\"transportVersion\":1}";

    private static String describe(JioPeerDevice d) {
        return d.getIpAddress() + " " + d.getPort() + " " + d.getDisplayName() + " " + d.getUuid() + " " + d.getOs() + " "
                + d.getTransportType() + " " + d.getPeerId();
    }

    @Test
    public void discoveryRecordSurvivesBeingPassedOn() throws Exception {
        JioPeerDevice heard = new JioPeerDevice(new JSONObject(RECORD));
        JioPeerDevice again = new JioPeerDevice(new JSONObject(heard.toJsonString()));
        // The display name joins the upper-cased manufacturer and the model, and the peer id is
        // null since the record holds none.
        assertEquals("10.0.0.7 64242 ACME - X1 abc Android jiodiscovery null", describe(again));
        assertEquals("AQID", again.getPublicKeyString().trim());
        // Rebuilding must be stable: the second JSON equals the first.
        assertEquals(heard.toJsonString(), again.toJsonString());
    }

    @Test
    public void pairedDeviceSurvivesTheIntentToTheNextScreen() throws Exception {
        JioPeerDevice paired = new JioPeerDevice(new JSONObject(RECORD));
        // Set so the parcel round trip is checked for the peer id too.
        paired.setPeerId("peer-1");
        Bundle extras = new Bundle();
        extras.putParcelable("com.zenlerio.jio.jioswitch.target_device", paired);
        Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        // Rewind before reading, or the read starts past the written data.
        parcel.setDataPosition(0);
        // The class loader lets the Bundle recreate the app's own Parcelable.
        Bundle read = parcel.readBundle(JioPeerDevice.class.getClassLoader());
        JioPeerDevice got = read.getParcelable("com.zenlerio.jio.jioswitch.target_device");
        assertEquals(describe(paired), describe(got));
        assertEquals(paired, got);
    }
}

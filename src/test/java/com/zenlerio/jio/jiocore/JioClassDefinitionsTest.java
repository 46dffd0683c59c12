package com.zenlerio.jio.jiocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zenlerio.jio.jiocore.objects.JioClassDefinitionObject;
import com.zenlerio.jio.switchapp.model.DataClassInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data classes each phone offers and what it learns of its peer's (exchangeClassDefinitions). */
@RunWith(RobolectricTestRunner.class)
public class JioClassDefinitionsTest {

    @Test
    public void localListsNameEachClassWithItsPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        JioClassDefinitions light = JioClassDefinitions.newInstance(true);
        assertEquals("3 6 9 8 5", types(light));
        assertTrue(light.getLocalDefinition(0).isPermitted());
        assertFalse(light.getLocalDefinition(1).isPermitted());
        assertFalse(light.getLocalDefinition(4).isSupported());
        JSONObject sent = light.supportedLocalDefinitionsToJSONObject();
        assertEquals(5, sent.getJSONArray("class.definition.key.local.light").length());
        assertEquals("Android", sent.getJSONObject("class.definition.key.device.information").getString("os"));

        JioClassDefinitions heavy = JioClassDefinitions.newInstance(false);
        assertEquals("13 12 14 11 7", types(heavy));
        assertTrue(heavy.supportedLocalDefinitionsToJSONObject().has("class.definition.key.local.heavy"));
    }

    @Test
    public void peerDefinitionsAnswerWhatThePeerSupportsAndPermits() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        JSONObject peer = JioClassDefinitions.newInstance(true).supportedLocalDefinitionsToJSONObject();

        JioClassDefinitions defs = JioClassDefinitions.newInstance(true);
        assertTrue(defs.loadRemoteDefinitions(peer));
        assertTrue(defs.isPeerAndroid());
        assertTrue(defs.isSupportedRemotely(info(3)));
        assertTrue(defs.isPermittedRemotely(info(3)));
        assertTrue(defs.isSupportedRemotely(info(6)));
        assertFalse(defs.isPermittedRemotely(info(6)));
        assertFalse(defs.isSupportedRemotely(info(5)));
        assertFalse(defs.isSupportedRemotely(info(13)));
        assertFalse(defs.isPermittedRemotely(info(13)));
    }

    @Test
    public void definitionsOfTheOtherModeAreNotLoaded() throws Exception {
        JSONObject lightPeer = JioClassDefinitions.newInstance(true).supportedLocalDefinitionsToJSONObject();
        JioClassDefinitions heavy = JioClassDefinitions.newInstance(false);
        assertFalse(heavy.loadRemoteDefinitions(lightPeer));
        assertFalse(heavy.loadRemoteDefinitions(null));
        assertTrue(heavy.loadRemoteDefinitions(JioClassDefinitions.newInstance(false).supportedLocalDefinitionsToJSONObject()));
        assertTrue(heavy.isSupportedRemotely(info(13)));
    }

    private static String types(JioClassDefinitions defs) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < defs.getLocalDefinitionCount(); i++) {
            JioClassDefinitionObject def = defs.getLocalDefinition(i);
            out.append(out.length() == 0 ? "" : " ").append(def.getDataType());
        }
        return out.toString();
    }

    private static DataClassInfo info(int type) {
        return new DataClassInfo("x", type, true, true, true, true);
    }
}

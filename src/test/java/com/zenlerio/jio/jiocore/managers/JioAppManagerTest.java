package com.zenlerio.jio.jiocore.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Partner apps and offers from the in-store box and the server. */
@RunWith(RobolectricTestRunner.class)
public class JioAppManagerTest {
    private StandInServer server;
    private StandInServer box;
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
    /**
     * Records the first result, or "none" when the manager answers with an empty array. The queue
     * holds four results, so a fifth unread answer would make add throw.
     */
    private final ResultCallback callback = r -> results.add(r.length == 0 ? "none" : r[0]);

    @Before
    public void setUp() throws Exception {
        File data = StandInServer.copyOf(StandInServer.dataDir("server"));
        // the server refuses the offer code: this consumer's offer is used up
        Files.write(new File(data, "snw/mob/offers/getoffercode.json").toPath(),
                "{\"errorCode\":\"E0038.ConsumerOffer\",\"errorMessage\":\"offer already used\"}".getBytes());
        // The headers file gives the reply its 400 status, alongside the error body written above.
        Files.write(new File(data, "snw/mob/offers/getoffercode.json.headers").toPath(), "Status: 400\n".getBytes());
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), data);
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box"));
    }

    @After
    public void tearDown() {
        server.stop();
        box.stop();
    }

    private Object awaitResult() throws InterruptedException {
        // Waits up to ten seconds; a null result means the manager never called back, and the test
        // fails.
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("manager answered", result);
        return result;
    }

    private static JioAppObject app(JioAppManager manager, String packageName) {
        for (JioAppObject app : manager.getPartnerAppList(true)) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    @Test
    public void boxListGivesStoreIdAndOffersAndARefusedOfferCodeDropsTheOffer() throws Exception {
        JioAppManager manager = new JioAppManager();
        manager.refreshAppsFromBox(new HashMap<String, String>(), callback);
        assertEquals(Boolean.TRUE, awaitResult());
        StandInServer.Request list = box.await("GET", "/snw/users/1/apps", 100);
        assertTrue(list.query, list.query.contains("lvl=full"));
        assertNotNull(list.header("X-SNW-DEVICE"));
        // The store id from the box list, 1001, is saved as a preference and is later sent as the
        // X-STOREID header.
        assertEquals("1001", JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", null));
        assertEquals(2, manager.getFilteredPartnerApps(true).size());
        StandInServer.Request offers = box.await("GET", "/snw/stores/1/offers", 100);
        // Offers are requested in one query, covering only the listed apps' ids 101 and 102.
        assertEquals("ids=101,102", offers.query);
        assertEquals(501, app(manager, "com.example.notes").getOffer().getOfferId());
        assertFalse(app(manager, "com.example.weather").hasOffer());

        manager.requestOfferCode(501, 101, callback);
        // The 400 reply makes the callback answer FALSE and removes offer 501 from the notes app,
        // as the last assertion checks.
        assertEquals("refused offer is dropped", Boolean.FALSE, awaitResult());
        StandInServer.Request ask = server.await("POST", "/snw/mob/offers/getoffercode", 100);
        assertEquals("1001", ask.header("X-STOREID"));
        assertFalse(app(manager, "com.example.notes").hasOffer());
    }
}

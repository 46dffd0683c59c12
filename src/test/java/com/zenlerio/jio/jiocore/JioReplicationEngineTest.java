package com.zenlerio.jio.jiocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlerio.jio.jiocore.discovery.NIOChannelController;
import com.zenlerio.jio.jiocore.discovery.PeerConnectionListener;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JioReplicationEngineTest {

    /**
     * Two phones on one Wi-Fi: each runs the app's engine in its own JVM inside its own network
     * namespace (both need UDP 2048 and TCP 64242), joined by a veth pair on 192.168.242.0/24.
     * They find each other by broadcast, shake hands, pair by picture and move definitions, a
     * transfer manifest, an object and a file (see TransportPeer).
     */
    @Test
    public void twoPhonesFindEachOtherPairAndTransfer() throws Exception {
        twoPhones("sender");
    }

    /**
     * Find 18: the old phone first picks a phone advertised at the new phone's address on a port
     * nobody listens on. The refused connect ends only its own channel, so the old phone's engine
     * still pairs with the new phone and transfers as above.
     */
    @Test
    public void aRefusedPeerLeavesPairingAndTransferWorking() throws Exception {
        twoPhones("senderPastRefusedPeer");
    }

    /**
     * Find 11, on the controller alone since the app always starts it secure: a plain connect still
     * pending after connect() is reported at once, and what is sent meanwhile reaches the peer.
     */
    @Test
    public void aPendingPlainConnectIsReportedAndFlushed() throws Exception {
        List<SocketChannel> connected = new ArrayList<>();
        NIOChannelController controller = new NIOChannelController(null, false);
        controller.setPeerConnectionListener(new PeerConnectionListener() {
            @Override public void onPeerConnected(JioPeerDevice peer, SocketChannel channel) { connected.add(channel); }
            @Override public void onPeerDisconnected(JioPeerDevice peer, SocketChannel channel) { }
        });
        try (ServerSocket peerSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            controller.start(0);
            JioPeerDevice peer = new JioPeerDevice("Acme", "X1", "abc");
            peer.setIpAddress("127.0.0.1");
            peer.setPort(peerSocket.getLocalPort());
            controller.connectToDevice("a11ce", peer);
            assertEquals(1, connected.size());
            controller.send(connected.get(0), ByteBuffer.wrap("hi".getBytes(StandardCharsets.UTF_8)));
            Socket accepted = peerSocket.accept();
            accepted.setSoTimeout(10_000);
            assertEquals("hi", new String(accepted.getInputStream().readNBytes(2), StandardCharsets.UTF_8));
            accepted.close();
        } finally {
            controller.stop();
        }
    }

    private static void twoPhones(String senderRole) throws Exception {
        String id = Long.toString(ProcessHandle.current().pid() % 100000);
        String[] ns = {"tcRx" + id, "tcTx" + id};
        File dir = Files.createTempDirectory("transport").toFile();
        List<Process> peers = new ArrayList<>();
        try {
            for (int i = 0; i < 2; i++) {
                new ProcessBuilder("ip", "netns", "del", ns[i]).start().waitFor();   // left by a killed run
                run("ip", "netns", "add", ns[i]);
            }
            run("ip", "link", "add", "veRx" + id, "netns", ns[0], "type", "veth", "peer", "name", "veTx" + id, "netns", ns[1]);
            for (int i = 0; i < 2; i++) {
                String dev = (i == 0 ? "veRx" : "veTx") + id;
                run("ip", "-n", ns[i], "addr", "add", "192.168.242." + (i + 1) + "/24", "brd", "+", "dev", dev);
                run("ip", "-n", ns[i], "link", "set", dev, "up");
                run("ip", "-n", ns[i], "link", "set", "lo", "up");
            }
            String[] roles = {"receiver", senderRole};
            for (int i = 0; i < 2; i++) {
                peers.add(new ProcessBuilder("ip", "netns", "exec", ns[i],
                        System.getProperty("java.home") + "/bin/java", "-Drobolectric.usePreinstrumentedJars=false", "-XX:TieredStopAtLevel=1",
                        "-cp", System.getProperty("java.class.path"), TransportPeer.class.getName(), roles[i])
                        .redirectErrorStream(true).redirectOutput(new File(dir, roles[i])).start());
            }
            for (int i = 0; i < 2; i++) {
                boolean ended = peers.get(i).waitFor(180, TimeUnit.SECONDS);
                assertTrue(roles[i] + " still running\n" + tail(dir, roles[i]), ended);
                assertEquals(roles[i] + " failed\n" + tail(dir, roles[i]), 0, peers.get(i).exitValue());
            }
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        } finally {
            for (Process p : peers) {
                p.destroyForcibly();
            }
            for (String n : ns) {
                new ProcessBuilder("ip", "netns", "del", n).start().waitFor();
            }
        }
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(Arrays.toString(command) + ": " + out, 0, p.waitFor());
    }

    private static String tail(File dir, String role) throws Exception {
        List<String> lines = Files.readAllLines(new File(dir, role).toPath());
        StringBuilder out = new StringBuilder();
        for (String line : lines.subList(Math.max(0, lines.size() - 60), lines.size())) {
            out.append(line).append('\n');
        }
        return out.toString();
    }
}

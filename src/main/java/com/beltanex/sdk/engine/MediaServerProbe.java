/*
 * Picks the fastest-answering media server among candidate IPs by sending a small UDP probe to
 * each and taking the first reply. probe builds the candidate list and opens a socket on a random
 * local port. startProbing then starts one receiver thread, arms a main-looper timeout and fans
 * the sends out through TaskRunner. The first reply, the timeout or a setup failure calls
 * finishProbe, which runs once, closes the socket and reports a comma list with the best IP first.
 * With zero or one candidate it finishes at once without network traffic.
 */
package com.beltanex.sdk.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.sdk.Logger;
import com.beltanex.sdk.task.TaskRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

class MediaServerProbe {

    interface ProbeCallback {
        void onProbeResult(List<String> list, String data, String bestIp);
    }

    private static final int PROBE_HANDLE = 102;

    /**
     * The first four bytes of every probe packet; the destination IP's four octets follow them in
     * bytes 4 to 7.
     */
    private final byte[] probeHeader = new byte[]{-127, 0, 0, 1};

    private DatagramSocket probeSocket;

    private ProbeCallback callback;
    private Handler timeoutHandler;

    private long startTime;
    private ArrayList<String> candidateIps;
    private int probePort;
    /**
     * The receiver reads this once before it blocks, and the timeout clears it.
     */
    private volatile boolean running = true;
    private String bestIp;
    /**
     * Makes finishProbe fire the result callback at most once, even when a reply and the timeout
     * race.
     */
    private boolean finished;

    MediaServerProbe(ProbeCallback c) {
        this.callback = c;
        this.timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PROBE_HANDLE) {
                    onTimeout();
                }
            }
        };

        // The probe port is the text after the first colon of the current SIP address, so that
        // address must be in host:port form; for example, "host:5060" gives 5060.
        this.probePort = Integer.parseInt(SdkConfig.getSipAddress().split(":")[1]);
        Logger.reportInfo("MSProbe, Get MediaServer probe port=" + this.probePort);
    }

    private void startProbing() {
        // The receiver takes a single datagram, so the first reply decides the result.
        new ProbeReceiver().start();

        startTime = System.currentTimeMillis();
        // If no reply arrives within probeTimeoutMs, onTimeout finishes with bestIp unset and the
        // list is reported in its original order.
        timeoutHandler.sendEmptyMessageDelayed(PROBE_HANDLE, SdkConfig.probeTimeoutMs);
        // 发送探测包
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final String ip : candidateIps) {
                    TaskRunner.execute(new Runnable() {
                        @Override
                        public void run() {
                            sendProbe(ip);
                        }
                    });
                }
            }
        }).start();
    }

    private void onTimeout() {
        Logger.reportError("MSProbe, Probe media server timeout");
        running = false;
        finishProbe();
    }

    /**
     * synchronized plus the finished flag make this run only once across the receiver thread and
     * the main-thread timeout.
     */
    private synchronized void finishProbe() {
        if (finished) {
            return;
        }
        finished = true;
        cancelTimeout();
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        Logger.logInfo("Probe end, duration=" + duration);

        // Closing the socket also makes a receive that is still blocked throw, which ends the
        // receiver thread through its catch.
        if (probeSocket != null) {
            if (!probeSocket.isClosed()) {
                probeSocket.close();
            }
            probeSocket = null;
        }

        Logger.reportInfo("MSProbe, Get best media server ip=" + bestIp);
        StringBuilder sb = new StringBuilder();
        sb.append("ip=");
        // Example: candidates [A, B, C] with a reply from B give "ip=B,A,C", and candidateIps
        // becomes [A, C] for the callback. With no best IP the result is "ip=A,B,C". A single
        // candidate A gives "ip=A" and an empty list.
        if (!TextUtils.isEmpty(bestIp)) {
            sb.append(bestIp);
            if (candidateIps.size() > 1) {
                sb.append(",");
            }
            if (candidateIps.contains(bestIp)) {
                candidateIps.remove(bestIp);
            }
        }
        Iterator<String> iter = candidateIps.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(",");
            }
        }

        callback.onProbeResult(candidateIps, sb.toString(), bestIp);
    }

    private class ProbeReceiver extends Thread {
        private ProbeReceiver() {
        }

        @Override
        public void run() {
            // The 16-byte buffer matches the probe size. Bytes 4 to 7 of the reply are read as an
            // IPv4 address, and & 255 turns each signed byte into 0 to 255.
            byte[] ipDatas = new byte[16];
            try {
                if (running) {
                    DatagramPacket dp = new DatagramPacket(ipDatas, ipDatas.length);
                    probeSocket.receive(dp);
                    ByteBuffer wrapped = ByteBuffer.wrap(ipDatas);
                    String m1 = String.valueOf(wrapped.get(4) & 255);
                    String m2 = String.valueOf(wrapped.get(5) & 255);
                    String m3 = String.valueOf(wrapped.get(6) & 255);
                    String m4 = String.valueOf(wrapped.get(7) & 255);
                    bestIp = m1 + "." + m2 + "." + m3 + "." + m4;
                    Logger.logDebug("ProbeDatagramReceiver, receive:" + bestIp);
                    // Reached only after a successful receive; if receive throws, the catch only
                    // logs and this thread ends.
                    finishProbe();
                }
            } catch (Throwable t) {
                Logger.reportError("MSProbe, Probe recv udp error:" + t.getMessage());
            }
        }
    }

    void probe(String[] ips) {
        if (ips == null || ips.length == 0) {
            this.candidateIps = new ArrayList<>();
            finishProbe();
            return;
        }
        this.candidateIps = new ArrayList<>();
        Collections.addAll(this.candidateIps, ips);

        // A single candidate is taken as the best IP without probing.
        if (this.candidateIps.size() == 1) {
            this.bestIp = this.candidateIps.get(0);
            Logger.logDebug("msIpList.size=1, set bestIp=" + bestIp);
            finishProbe();
            return;
        }

        try {
            Random r = new Random();
            int localPort;
            int count = 1;
            do {
                // The local port is random in 5000 to 8999. Failures at count 1 to 3 retry, and a
                // fourth failure gives up, so there are at most four attempts. Giving up calls
                // finishProbe without a best IP.
                localPort = r.nextInt(4000) + 5000;
                try {
                    probeSocket = new DatagramSocket(localPort);
                    Logger.logDebug("Get probe socket random local port=" + localPort);
                } catch (Exception sn) {
                    if (count <= 3) {
                        Logger.logDebugWithThrowable("Get probe socket random port count:" + count, sn);
                        count++;
                        continue;
                    }
                    Logger.reportError("MSProbe, Probe socket init error:" + sn.getMessage());
                    finishProbe();
                    return;
                }
                startProbing();
                return;
            } while (true);

        } catch (Exception e) {
            Logger.reportErrorWithThrowable("MSProbe, startProbe error", e);
            finishProbe();
        }
    }

    private void sendProbe(String destAddr) {
        try {
            // 创建 probe packet
            ByteBuffer probePacket = ByteBuffer.allocate(16);
            probePacket.put(probeHeader);
            // destination ip octets
            String[] ipOctets = destAddr.split("\\.");
            for (int i = 0; i < ipOctets.length; i++) {
                String oc = ipOctets[i];
                if (oc != null && oc.length() > 0) {
                    probePacket.put((byte) Integer.parseInt(oc));
                }
            }
            // bytes 8 ~ 15: zero padding
            for (int i = 8; i < 16; i++) {
                probePacket.put((byte) 0);
            }

            DatagramPacket dp = new DatagramPacket(probePacket.array(), 16, InetAddress.getByName(destAddr), probePort);
            probeSocket.send(dp);
        } catch (Exception e) {
            Logger.reportError("MSProbe, Probe udp send error:" + e.getMessage());
        }
    }

    /**
     * Nulling the handler means the timeout is cancelled only once and cannot fire after the probe
     * finishes.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null) {
            if (timeoutHandler.hasMessages(PROBE_HANDLE)) {
                timeoutHandler.removeMessages(PROBE_HANDLE);
            }
            timeoutHandler = null;
        }
    }
}

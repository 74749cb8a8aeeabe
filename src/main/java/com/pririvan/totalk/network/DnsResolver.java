/*
 * OkHttp Dns that returns the system resolver's answer and, when that lookup throws, logs the
 * error and returns the addresses of one fixed IP literal instead.
 */
package com.pririvan.totalk.network;

import com.pririvan.totalk.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class DnsResolver implements Dns {
    /*
     * 默认网络解析
     */
    private static final Dns systemDns = Dns.SYSTEM;

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> inetAddresses;
        try {
            inetAddresses = systemDns.lookup(hostname);
            Logger.info("inetAddresses:" + inetAddresses);
        } catch (Exception e) {
            Logger.error("inetAddresses:" + e);
            // getAllByName on an IP literal parses it without a network lookup.
            inetAddresses = Arrays.asList(InetAddress.getAllByName("203.0.113.10"));
        }
        return inetAddresses;
    }
}

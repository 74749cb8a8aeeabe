/*
 * OkHttp Dns that returns the system lookup result. When that lookup throws, it logs the error and
 * resolves one fixed IP literal instead, so any hostname then maps to that address.
 */
package com.pririvan.totalk.http;

import com.pririvan.totalk.util.AppLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class FallbackDns implements Dns {
    private static final Dns SYSTEM_DNS = Dns.SYSTEM;

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        try {
            List<InetAddress> inetAddresses = SYSTEM_DNS.lookup(hostname);
            AppLogger.info("inetAddresses:" + inetAddresses);
            return inetAddresses;
        } catch (Exception e) {
            AppLogger.error("inetAddresses:" + e);
            String ip = "203.0.113.10";
            return Arrays.asList(InetAddress.getAllByName(ip));
        }
    }
}

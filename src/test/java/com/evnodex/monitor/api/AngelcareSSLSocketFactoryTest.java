/*
 * Checks AngelcareSSLSocketFactory's certificate pinning against the stub cloud server's real TLS
 * certificate. Each request is sent through an Apache HttpClient whose https scheme uses a factory
 * built from the given pin. A matching hash in any letter case succeeds, "*" accepts any
 * certificate, and a hash that differs in one character fails the TLS handshake.
 */
package com.evnodex.monitor.api;

import static org.junit.Assert.assertEquals;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.net.ssl.SSLHandshakeException;

import stubs.cloud.CloudServer;

/** The pin against the cloud API replacement's certificate, over the same scheme registration as Api. */
public class AngelcareSSLSocketFactoryTest {

    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.start(0, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A fresh client per call means no connection made under one pin can be reused for another.
     * The factory is registered for https on the stub server's port.
     */
    private static String ping(String pin) throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new AngelcareSSLSocketFactory(pin), server.port()));
        return EntityUtils.toString(client.execute(new HttpGet("https://localhost:" + server.port() + "/ping.html")).getEntity());
    }

    @Test
    public void acceptsThePinnedCertificateInAnyCaseAndAnyCertificateForStar() throws Exception {
        // Upper-casing the server's hash checks that the comparison ignores letter case.
        assertEquals("pong", ping(server.certHash().toUpperCase()));
        assertEquals("pong", ping("*"));
    }

    @Test(expected = SSLHandshakeException.class)
    public void refusesACertificateWithAnotherHash() throws Exception {
        String hash = server.certHash();
        // Changes only the first character, to '1' if it was '0' and otherwise to '0', so the pin
        // is sure to differ from the real hash by exactly one character.
        ping((hash.charAt(0) == '0' ? "1" : "0") + hash.substring(1));
    }
}

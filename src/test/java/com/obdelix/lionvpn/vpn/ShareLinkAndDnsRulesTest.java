/*
 * Exercises V2RayConfigParser.parseShareLink on one link for each scheme and on two malformed
 * links. It also checks how DnsResolution.pickDnsServers ranks country resolvers, filter switches,
 * a locked server-pushed list and a custom entry. Successful parses are cast straight to
 * ServerConfig, while failures come back as a Kotlin Result.Failure whose exception message gives
 * the reason. The Config annotation runs a plain Application, so the app's own Application class
 * is not started for these parsing checks.
 */
package com.obdelix.lionvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.obdelix.lionvpn.data.ServerConfig;
import com.obdelix.lionvpn.data.StreamSecurity;
import com.obdelix.lionvpn.data.TransportNetwork;
import com.obdelix.lionvpn.data.VpnProtocol;
import com.obdelix.lionvpn.data.preferences.DnsResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import kotlin.Result;

/** Share-link parsing (vmess/vless/trojan/ss) and the tunnel DNS choice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareLinkAndDnsRulesTest {
    /**
     * Seen from Java, the call returns the raw value of a Kotlin Result, which on success is the
     * ServerConfig itself; a failed parse would make this cast throw ClassCastException.
     */
    private static ServerConfig parse(String link) {
        return (ServerConfig) V2RayConfigParser.INSTANCE.parseShareLink(link);
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoded text on one line, because a line break would otherwise become
        // part of the link.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void parsesEachScheme() {
        ServerConfig vmess = parse("vmess://" + b64("{\"ps\":\"Tokyo\",\"add\":\"10.0.0.2\",\"port\":8443,\"id\":\"u-1\",\"net\":\"ws\",\"tls\":\"tls\",\"host\":\"cdn.test\",\"path\":\"/w\"}"));
        assertEquals(VpnProtocol.VMESS, vmess.getProtocol());
        assertEquals(8443, vmess.getPort());
        assertEquals(TransportNetwork.WS, vmess.getNetwork());
        assertEquals(StreamSecurity.TLS, vmess.getStreamSecurity());
        // The JSON has a host but no sni field, so the SNI is taken from host.
        assertEquals("cdn.test", vmess.getSni());
        // The JSON gives no security field, so "auto" is the value the parser fills in for vmess.
        assertEquals("auto", vmess.getSecurity());

        ServerConfig vless = parse("vless://u-2@10.0.0.3:443?security=reality&pbk=KEY&sid=ab&spx=%2Fx&type=grpc&serviceName=svc#My%20Node");
        assertEquals("My Node", vless.getRemarks());
        assertEquals(StreamSecurity.REALITY, vless.getStreamSecurity());
        assertEquals("KEY", vless.getPublicKey());
        // spx arrives URL-encoded as %2Fx and comes back decoded as /x, just as the #My%20Node
        // fragment decodes to the remarks.
        assertEquals("/x", vless.getSpiderX());
        assertEquals("svc", vless.getServiceName());

        ServerConfig trojan = parse("trojan://secret@t.example:9443#T");
        assertEquals("secret", trojan.getPassword());
        // The trojan link carries no sni or security parameter, so its host becomes the SNI and
        // TLS is applied.
        assertEquals("t.example", trojan.getSni());
        assertEquals(StreamSecurity.TLS, trojan.getStreamSecurity());

        ServerConfig ss = parse("ss://" + b64("aes-256-gcm:pw") + "@10.0.0.4:8388#S");
        assertEquals("aes-256-gcm", ss.getMethod());
        assertEquals("pw", ss.getPassword());
        assertEquals(8388, ss.getPort());
        // Here the whole method:password@host:port is Base64-encoded, and the password p:w shows
        // that only the first colon separates method from password.
        ServerConfig ssWhole = parse("ss://" + b64("chacha20-ietf-poly1305:p:w@10.0.0.5:8389"));
        assertEquals("p:w", ssWhole.getPassword());
        assertEquals("10.0.0.5", ssWhole.getAddress());
        // the scheme in capitals, the userinfo in URL-safe Base64 ("aes-256-gcm:pw~")
        assertEquals("pw~", parse("SS://YWVzLTI1Ni1nY206cHd-@10.0.0.6:8388").getPassword());
    }

    @Test
    public void malformedLinksFailWithTheirReason() {
        // The port part is not a number, so the parser returns a failure instead of a
        // ServerConfig.
        Object ss = V2RayConfigParser.INSTANCE.parseShareLink("ss://" + b64("aes-256-gcm:pw") + "@10.0.0.4:port");
        assertEquals("Invalid SS port", ((Result.Failure) ss).exception.getMessage());
        Object http = V2RayConfigParser.INSTANCE.parseShareLink("http://10.0.0.1");
        assertEquals("Unsupported protocol scheme", ((Result.Failure) http).exception.getMessage());
    }

    @Test
    public void dnsChoice() {
        DnsResolution d = DnsResolution.INSTANCE;
        // AUTO: a listed country's resolvers win over the filter switches
        assertEquals(Arrays.asList("178.22.122.100", "185.51.200.2"), d.pickDnsServers(DnsResolver.AUTO, "", "", true, false, false, "IR", null, false));
        // filters, by what each resolver blocks: adult (family) / malware / ads
        assertEquals(Arrays.asList("1.1.1.3", "1.0.0.3"), d.pickDnsServers(DnsResolver.AUTO, "", "", true, false, false, "zz", null, false));
        assertEquals(Arrays.asList("1.1.1.2", "1.0.0.2"), d.pickDnsServers(DnsResolver.AUTO, "", "", false, true, false, null, null, false));
        assertEquals(Arrays.asList("94.140.14.14", "94.140.15.15"), d.pickDnsServers(DnsResolver.AUTO, "", "", false, false, true, null, null, false));
        // a locked server-pushed DNS replaces AUTO but not a filled CUSTOM entry
        assertEquals(Collections.singletonList("10.9.9.9"), d.pickDnsServers(DnsResolver.AUTO, "", "", true, false, false, "ir", d.parseServerPushedDns("[10.9.9.9]"), true));
        // The custom entry is trimmed of its spaces, and the locked pushed list is ignored because
        // CUSTOM is filled.
        assertEquals(Collections.singletonList("9.9.9.9"), d.pickDnsServers(DnsResolver.CUSTOM, " 9.9.9.9 ", "", false, false, false, null, Collections.singletonList("10.9.9.9"), true));
        // With no filter, no country and nothing pushed, AUTO falls back to a list that includes
        // 1.1.1.1.
        assertTrue(d.pickDnsServers(DnsResolver.AUTO, "", "", false, false, false, null, null, false).contains("1.1.1.1"));
    }
}

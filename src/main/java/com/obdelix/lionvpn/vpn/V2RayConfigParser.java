/*
 * Turns one proxy share link into a ServerConfig. parseShareLink trims the text, chooses a parser
 * by a case-insensitive prefix test and converts anything thrown into a failure value, so the
 * private parsers reject a link simply by throwing. vmess carries Base64 JSON, vless and trojan
 * are read as URIs through android.net.Uri, and ss is split by hand around '#', '@' and ':' in
 * either of two layouts. base64Flags chooses the Base64 alphabet for both vmess and ss. No state
 * is kept between calls.
 */
package com.obdelix.lionvpn.vpn;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.obdelix.lionvpn.data.ServerConfig;
import com.obdelix.lionvpn.data.StreamSecurity;
import com.obdelix.lionvpn.data.TransportNetwork;
import com.obdelix.lionvpn.data.VpnProtocol;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Parses vmess, vless, trojan and ss share links into ServerConfig. Only parseShareLink is
 * public, and it returns every outcome as a boxed kotlin.Result instead of throwing.
 */
public final class V2RayConfigParser {
    public static final V2RayConfigParser INSTANCE = new V2RayConfigParser();
    /**
     * Used only by the Shadowsocks debug log line.
     */
    private static final String TAG = "V2RayConfigParser";

    private V2RayConfigParser() {
    }

    /**
     * NO_WRAP, or NO_WRAP | URL_SAFE when '-' or '_' shows the URL-safe alphabet: Android's
     * standard decoder skips those characters without throwing, so it would decode the rest wrongly.
     */
    private static int base64Flags(String text) {
        // Example: for "ab-c", indexOf('-') is 2, so URL_SAFE is added; for "abc" both searches
        // return -1 and only NO_WRAP is used.
        return text.indexOf('-') >= 0 || text.indexOf('_') >= 0 ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP;
    }

    private final ServerConfig parseVmess(String link) throws JSONException {
        // Every whitespace run after the prefix is removed, so a Base64 body wrapped over several
        // lines decodes as one string.
        String encoded = new Regex("\\s+").replace(link.substring("vmess://".length()), "");
        String decoded;
        try {
            // If this decode throws, the URL-safe alphabet is tried. A failure there reaches the
            // catch in parseShareLink.
            byte[] bytes = Base64.decode(encoded, base64Flags(encoded));
            decoded = new String(bytes, Charsets.UTF_8);
        } catch (Exception e) {
            // Fall back to URL-safe Base64
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP | Base64.URL_SAFE);
            decoded = new String(bytes, Charsets.UTF_8);
        }
        // Text that is not a JSON object throws JSONException here, and parseShareLink returns it
        // as a failure.
        JSONObject json = new JSONObject(decoded);
        String network = json.optString("net", "tcp");
        String tls = json.optString("tls", "");
        String remarks = json.optString("ps", "");
        VpnProtocol vpnProtocol = VpnProtocol.VMESS;
        String address = json.optString("add", "");
        // optString also turns a numeric JSON value into its text, so the port may be given as 443
        // or as "443".
        String portValue = json.optString("port", "443");
        // A port string that is not an integer becomes 443, the same as a missing key.
        Integer parsedPort = StringsKt.toIntOrNull(portValue);
        int numericPort = parsedPort != null ? parsedPort.intValue() : 443;
        String uuid = json.optString("id", "");
        String alterId = json.optString("aid", "0");
        // As with the port, an aid that is not an integer becomes 0.
        Integer parsedAid = StringsKt.toIntOrNull(alterId);
        int numericAid = parsedAid != null ? parsedAid.intValue() : 0;
        String cipher = json.optString("scy", "auto");
        // A blank scy value is replaced by auto, the same as a missing key.
        String security = StringsKt.isBlank(cipher) ? "auto" : cipher;
        TransportNetwork transport = TransportNetwork.Companion.fromValue(network);
        // A blank tls value, or equal to "none", gives StreamSecurity.NONE without
        // consulting fromValue.
        StreamSecurity streamSecurity = (!StringsKt.isBlank(tls) && !Intrinsics.areEqual(tls, "none")) ? StreamSecurity.Companion.fromValue(tls) : StreamSecurity.NONE;
        // SNI uses sni when present, otherwise host, otherwise ""; host is also stored on its own
        // as the HTTP host.
        String sni = json.optString("sni", json.optString("host", ""));
        String headerType = json.optString("type", "none");
        String httpHost = json.optString("host", "");
        String path = json.optString("path", "");
        String fingerprint = json.optString("fp", "chrome");
        // The vmess type value goes in the same argument slot that vless and trojan fill from
        // headerType; the flow, pbk/sid/spx, gRPC, password and method slots stay null.
        return new ServerConfig(remarks, vpnProtocol, address, numericPort, uuid, numericAid, security, null,
                transport, streamSecurity, sni, fingerprint, null, null, null, httpHost, path, null,
                null, headerType, null, null);
    }

    /**
     * The userinfo is the UUID, host and port come from the authority, and everything else comes
     * from query parameters. With no userinfo or no host, IllegalArgumentException is thrown.
     */
    private final ServerConfig parseVless(String link) {
        // Uri.parse does not validate the text; missing parts show up below as null from
        // getUserInfo or getHost and as -1 from getPort.
        Uri uri = Uri.parse(link);
        // The whole userinfo before '@' is used as the UUID.
        String uuid = uri.getUserInfo();
        if (uuid != null) {
            Set keys = uri.getQueryParameterNames();
            Map query = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(keys, 10)), 16));
            // Each query name is copied once; for a repeated name getQueryParameter gives the
            // first value.
            for (Object name : keys) {
                String value = uri.getQueryParameter((String) name);
                query.put(name, value == null ? "" : value);
            }
            String security = (String) query.get("security");
            // A missing security value means none for vless, while trojan defaults to tls.
            if (security == null) {
                security = "none";
            }
            String type = (String) query.get("type");
            if (type == null) {
                type = "tcp";
            }
            String fragment = uri.getFragment();
            if (fragment == null) {
                fragment = "";
            }
            // getFragment has already decoded the fragment once, so this second decode also
            // resolves text that was encoded twice, e.g. %2520 becomes a space.
            String remarks = Uri.decode(fragment);
            VpnProtocol vpnProtocol = VpnProtocol.VLESS;
            String address = uri.getHost();
            if (address != null) {
                int rawPort = uri.getPort();
                // getPort gives -1 when the authority has no port, and both that and an explicit 0
                // become 443.
                int numericPort = rawPort > 0 ? rawPort : 443;
                String encryption = (String) query.get("encryption");
                if (encryption == null) {
                    encryption = "none";
                }
                String flow = (String) query.get("flow");
                if (flow == null) {
                    flow = "";
                }
                TransportNetwork network = TransportNetwork.Companion.fromValue(type);
                StreamSecurity streamSecurity = StreamSecurity.Companion.fromValue(security);
                String sni = (String) query.get("sni");
                if (sni == null) {
                    sni = "";
                }
                String fingerprint = (String) query.get("fp");
                if (fingerprint == null) {
                    fingerprint = "chrome";
                }
                String realityPublicKey = (String) query.get("pbk");
                if (realityPublicKey == null) {
                    realityPublicKey = "";
                }
                String shortId = (String) query.get("sid");
                if (shortId == null) {
                    shortId = "";
                }
                String spiderXParam = (String) query.get("spx");
                String spiderX;
                // spx and path are decoded again in the same way as the fragment.
                if (spiderXParam == null || (spiderX = Uri.decode(spiderXParam)) == null) {
                    spiderX = "";
                }
                String httpHost = (String) query.get("host");
                if (httpHost == null) {
                    httpHost = "";
                }
                String pathParam = (String) query.get("path");
                String httpPath;
                if (pathParam == null || (httpPath = Uri.decode(pathParam)) == null) {
                    httpPath = "";
                }
                String grpcServiceName = (String) query.get("serviceName");
                if (grpcServiceName == null) {
                    grpcServiceName = "";
                }
                // gRPC mode defaults to gun and headerType to none when absent.
                String grpcMode = (String) query.get("mode");
                if (grpcMode == null) {
                    grpcMode = "gun";
                }
                String quicHeaderType = (String) query.get("headerType");
                if (quicHeaderType == null) {
                    quicHeaderType = "none";
                }
                // aid is fixed at 0, and the two last slots, which trojan and ss fill with
                // password and method, stay null.
                return new ServerConfig(remarks, vpnProtocol, address, numericPort, uuid, 0, encryption, flow,
                        network, streamSecurity, sni, fingerprint, realityPublicKey, shortId,
                        spiderX, httpHost, httpPath, grpcServiceName, grpcMode, quicHeaderType, null,
                        null);
            }
            // Reached when the link has userinfo but Uri finds no host.
            throw new IllegalArgumentException("Missing host");
        } else {
            throw new IllegalArgumentException("Missing UUID in VLESS link");
        }
    }


    private final ServerConfig parseTrojan(String link) {
        Uri uri = Uri.parse(link);
        // For trojan the userinfo is the password rather than a UUID.
        String password = uri.getUserInfo();
        if (password != null) {
            Set keys = uri.getQueryParameterNames();
            Map query = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(keys, 10)), 16));
            for (Object name : keys) {
                String value = uri.getQueryParameter((String) name);
                query.put(name, value == null ? "" : value);
            }
            // Unlike vless, a missing security value defaults to tls.
            String security = (String) query.get("security");
            if (security == null) {
                security = "tls";
            }
            String type = (String) query.get("type");
            if (type == null) {
                type = "tcp";
            }
            String fragment = uri.getFragment();
            if (fragment == null) {
                fragment = "";
            }
            String remarks = Uri.decode(fragment);
            VpnProtocol vpnProtocol = VpnProtocol.TROJAN;
            String address = uri.getHost();
            if (address != null) {
                int rawPort = uri.getPort();
                int numericPort = rawPort > 0 ? rawPort : 443;
                TransportNetwork network = TransportNetwork.Companion.fromValue(type);
                StreamSecurity streamSecurity = StreamSecurity.Companion.fromValue(security);
                String sni = (String) query.get("sni");
                // With no sni parameter the SNI falls back to the link's own host.
                if (sni == null) {
                    String uriHost = uri.getHost();
                    sni = uriHost == null ? "" : uriHost;
                }
                String fingerprint = (String) query.get("fp");
                if (fingerprint == null) {
                    fingerprint = "chrome";
                }
                String httpHost = (String) query.get("host");
                if (httpHost == null) {
                    httpHost = "";
                }
                String pathParam = (String) query.get("path");
                String httpPath;
                if (pathParam == null || (httpPath = Uri.decode(pathParam)) == null) {
                    httpPath = "";
                }
                String grpcServiceName = (String) query.get("serviceName");
                if (grpcServiceName == null) {
                    grpcServiceName = "";
                }
                String grpcMode = (String) query.get("mode");
                if (grpcMode == null) {
                    grpcMode = "gun";
                }
                String quicHeaderType = (String) query.get("headerType");
                if (quicHeaderType == null) {
                    quicHeaderType = "none";
                }
                // The uuid, encryption, flow and REALITY slots stay null, and the password takes
                // the slot before the last.
                return new ServerConfig(
                        remarks, vpnProtocol, address, numericPort, null, 0, null, null,
                        network, streamSecurity, sni, fingerprint, null, null,
                        null, httpHost, httpPath, grpcServiceName, grpcMode, quicHeaderType, password,
                        null);
            }
            throw new IllegalArgumentException("Missing host");
        } else {
            throw new IllegalArgumentException("Missing password in Trojan link");
        }
    }


    private final ServerConfig parseShadowsocks(String link) {
        String remarks;
        // The five-character prefix is cut off first, then surrounding whitespace is trimmed.
        String body = StringsKt.trim(link.substring("ss://".length())).toString();
        int hashIdx = body.indexOf('#');
        if (hashIdx >= 0) {
            // Text after the first '#' is the display name, percent-decoded; with no '#' the name
            // is "".
            remarks = Uri.decode(body.substring(hashIdx + 1));
        } else {
            remarks = "";
        }
        String mainPart = hashIdx >= 0 ? body.substring(0, hashIdx) : body;
        // The last '@' separates userinfo from the server, so an '@' inside the userinfo stays
        // there.
        int atIdx = mainPart.lastIndexOf('@');
        String method, pwd, host;
        int port;
        if (atIdx >= 0) {
            String userInfo = mainPart.substring(0, atIdx);
            String userInfoDecoded;
            try {
                // Base64 userinfo is tried first, with the alphabet chosen by base64Flags.
                byte[] bytes = Base64.decode(userInfo, base64Flags(userInfo));
                userInfoDecoded = new String(bytes, Charsets.UTF_8);
            } catch (Exception e) {
                // userinfo may also be given as plain "method:password"
                userInfoDecoded = userInfo;
            }
            // The split is at the first ':', so the password may contain ':'; e.g. aes-256-gcm:p:q
            // gives method aes-256-gcm and password p:q.
            int colonIdx = userInfoDecoded.indexOf(':');
            if (colonIdx >= 0) {
                method = userInfoDecoded.substring(0, colonIdx);
                pwd = userInfoDecoded.substring(colonIdx + 1);
                String serverPart = mainPart.substring(atIdx + 1);
                // The last ':' divides host from port, so any earlier colons, brackets included,
                // remain part of the host.
                int serverIdx = serverPart.lastIndexOf(':');
                if (serverIdx >= 0) {
                    host = serverPart.substring(0, serverIdx);
                    String portStr = serverPart.substring(serverIdx + 1);
                    // A port that is not an integer rejects the link. Unlike the other schemes,
                    // there is no 443 default here.
                    Integer parsedPort = StringsKt.toIntOrNull(portStr);
                    if (parsedPort != null) {
                        port = parsedPort.intValue();
                    } else {
                        throw new IllegalArgumentException("Invalid SS port");
                    }
                } else {
                    throw new IllegalArgumentException("Invalid SS server format");
                }
            } else {
                throw new IllegalArgumentException("Invalid SS userinfo format");
            }
        } else {
            // Second layout: the whole part before '#' is Base64 of method:password@host:port.
            String encoded = mainPart;
            String decoded;
            try {
                byte[] bytes = Base64.decode(encoded, base64Flags(encoded));
                decoded = new String(bytes, Charsets.UTF_8);
            } catch (Exception e) {
                // Fall back to URL-safe Base64
                byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP | Base64.URL_SAFE);
                decoded = new String(bytes, Charsets.UTF_8);
            }
            int colonIdx = decoded.indexOf(':');
            // The password runs from the first ':' to the last '@'; e.g. aes-128-gcm:pw@h:8388
            // gives method aes-128-gcm, password pw, host h and port 8388.
            int serverIdx = decoded.lastIndexOf('@');
            if (!(colonIdx >= 0) || !(serverIdx >= 0)) {
                throw new IllegalArgumentException("Invalid SS format");
            }
            method = decoded.substring(0, colonIdx);
            // If the first ':' comes after the last '@', this substring throws, and parseShareLink
            // returns that as a failure.
            pwd = decoded.substring(colonIdx + 1, serverIdx);
            String serverPart = decoded.substring(serverIdx + 1);
            int portIdx = serverPart.lastIndexOf(':');
            // With no ':' after the '@', portIdx is -1 and substring throws
            // StringIndexOutOfBoundsException, which also becomes a failure.
            host = serverPart.substring(0, portIdx);
            String portStr = serverPart.substring(portIdx + 1);
            Integer parsedPort = StringsKt.toIntOrNull(portStr);
            if (parsedPort != null) {
                port = parsedPort.intValue();
            } else {
                throw new IllegalArgumentException("Invalid SS port");
            }
        }

        // The password is not included in the log line.
        Log.d(TAG, "Parsed SS: method=" + method + ", host=" + host + ", port=" + port);
        // For ss only remarks, protocol, host, port, password and method are set; transport,
        // stream security and all TLS fields are null.
        return new ServerConfig(Objects.requireNonNull(remarks), VpnProtocol.SHADOWSOCKS, host, port, null, 0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, pwd, method);
    }

    /**
     * Each parser receives the same text the scheme test saw. Any Throwable, including the
     * unsupported-scheme IllegalArgumentException, is caught and returned as a kotlin.Result
     * failure (ResultKt.createFailure). A parser's value is returned as it is, the boxed form of a Result success.
     */
    public final Object parseShareLink(String link) {
        Object result;

        try {
            // Leading and trailing whitespace is removed before the scheme test, and each parser
            // receives this trimmed text.
            String trimmed = StringsKt.trim(link).toString();
            Object parsed;
            if (StringsKt.startsWith(trimmed, "vmess://", true)) {
                parsed = parseVmess(trimmed);
            } else if (StringsKt.startsWith(trimmed, "vless://", true)) {
                parsed = parseVless(trimmed);
            } else if (StringsKt.startsWith(trimmed, "trojan://", true)) {
                parsed = parseTrojan(trimmed);
            } else {
                if (StringsKt.startsWith(trimmed, "ss://", true)) {
                    parsed = parseShadowsocks(trimmed);
                } else {
                    throw new IllegalArgumentException("Unsupported protocol scheme");
                }
            }
            // On success the ServerConfig itself is returned, so callers tell success from a
            // Result.Failure by its type.
            result = parsed;
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        return result;
    }

}

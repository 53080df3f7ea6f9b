package com.obdelix.lionvpn.vpn;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.obdelix.lionvpn.data.ServerConfig;
import com.obdelix.lionvpn.data.StreamSecurity;
import com.obdelix.lionvpn.data.TransportNetwork;
import com.obdelix.lionvpn.data.VpnProtocol;

import java.nio.charset.Charset;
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
 * Parses vmess, vless, trojan and ss share links into ServerConfig. Only parseShareLink_IoAF18A is
 * public, and it returns every outcome as a boxed kotlin.Result instead of throwing.
 */
public final class V2RayConfigParser {
    public static final V2RayConfigParser INSTANCE = new V2RayConfigParser();
    private static final String TAG = "V2RayConfigParser";
    public static final int $stable;

    private V2RayConfigParser() {
    }

    static {
        $stable = 0;
    }

    /**
     * 2 (NO_WRAP), or 10 (NO_WRAP | URL_SAFE) when '-' or '_' shows the URL-safe alphabet: Android's
     * standard decoder skips those characters without throwing, so it would decode the rest wrongly.
     */
    private static int base64Flags(String text) {
        return text.indexOf('-') >= 0 || text.indexOf('_') >= 0 ? 10 : 2;
    }

    /**
     * A vmess link carries Base64 JSON after the scheme. Missing keys fall back to defaults: net
     * tcp, port 443, aid 0, scy auto, type none, fp chrome.
     */
    private final ServerConfig parseVmess(String link) throws JSONException {
        String encoded = new Regex("\\s+").replace(link.substring("vmess://".length()), "");
        String decoded;
        try {
            // Flag 2 is NO_WRAP. If this decode throws, the URL-safe alphabet is tried (10 =
            // NO_WRAP | URL_SAFE). A failure there reaches the catch in parseShareLink_IoAF18A.
            byte[] bytes = Base64.decode(encoded, base64Flags(encoded));
            bytes.getClass();
            Charset charset = Charsets.UTF_8;
            decoded = new String(bytes, charset);
        } catch (Exception e) {
            // Fall back to URL-safe Base64
            byte[] bytes = Base64.decode(encoded, 10);
            bytes.getClass();
            Charset charset = Charsets.UTF_8;
            decoded = new String(bytes, charset);
        }
        JSONObject json = new JSONObject(decoded);
        String network = json.optString("net", "tcp");
        String tls = json.optString("tls", "");
        String remarks = json.optString("ps", "");
        remarks.getClass();
        VpnProtocol vpnProtocol = VpnProtocol.VMESS;
        String address = json.optString("add", "");
        address.getClass();
        String portValue = json.optString("port", "443");
        portValue.getClass();
        // A port string that is not an integer becomes 443, the same as a missing key.
        Integer parsedPort = StringsKt.toIntOrNull(portValue);
        int numericPort = parsedPort != null ? parsedPort.intValue() : 443;
        String uuid = json.optString("id", "");
        uuid.getClass();
        String alterId = json.optString("aid", "0");
        alterId.getClass();
        Integer parsedAid = StringsKt.toIntOrNull(alterId);
        int numericAid = parsedAid != null ? parsedAid.intValue() : 0;
        String cipher = json.optString("scy", "auto");
        // A blank scy value is replaced by auto, the same as a missing key.
        String security = StringsKt.isBlank(cipher) ? "auto" : cipher;
        security.getClass();
        TransportNetwork transport = TransportNetwork.Companion.fromValue(network);
        // A blank tls value, or equal to "none", gives StreamSecurity.NONE without
        // consulting fromValue.
        StreamSecurity streamSecurity = (!StringsKt.isBlank(tls) && !Intrinsics.areEqual(tls, "none")) ? StreamSecurity.Companion.fromValue(tls) : StreamSecurity.NONE;
        // SNI prefers sni, then host, then "", so one host key can feed both SNI and httpHost.
        String sni = json.optString("sni", json.optString("host", ""));
        sni.getClass();
        String headerType = json.optString("type", "none");
        headerType.getClass();
        String httpHost = json.optString("host", "");
        httpHost.getClass();
        String path = json.optString("path", "");
        path.getClass();
        String fingerprint = json.optString("fp", "chrome");
        fingerprint.getClass();
        return new ServerConfig(remarks, vpnProtocol, address, numericPort, uuid, numericAid, security, null,
                transport, streamSecurity, sni, fingerprint, null, null, null, httpHost, path, null,
                null, headerType, null, null);
    }

    /**
     * The userinfo is the UUID, host and port come from the authority, and everything else comes
     * from query parameters. With no userinfo or no host, IllegalArgumentException is thrown.
     */
    private final ServerConfig parseVless(String link) {
        Uri uri = Uri.parse(link);
        String uuid = uri.getUserInfo();
        if (uuid != null) {
            Set keys = uri.getQueryParameterNames();
            keys.getClass();
            Iterable entries = (Iterable) keys;
            // When a name repeats, getQueryParameter returns its first value, so later duplicates
            // are ignored. A name with no value maps to "".
            Map query = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10)), 16));
            for (Object name : entries) {
                String value = uri.getQueryParameter((String) name);
                query.put(name, value == null ? "" : value);
            }
            // Defaults apply only to absent keys. A present but empty value such as "security=" is
            // passed on as "".
            String securityParam = (String) query.get("security");
            if (securityParam == null) {
                securityParam = "none";
            }
            String security = securityParam;
            String typeParam = (String) query.get("type");
            if (typeParam == null) {
                typeParam = "tcp";
            }
            String type = typeParam;
            String fragment = uri.getFragment();
            if (fragment == null) {
                fragment = "";
            }
            String decode = Uri.decode(fragment);
            decode.getClass();
            String remarks = decode;
            VpnProtocol vpnProtocol = VpnProtocol.VLESS;
            String address = uri.getHost();
            if (address != null) {
                int rawPort = uri.getPort();
                Integer num = rawPort;
                if (num.intValue() <= 0) num = null;
                int numericPort = num != null ? num.intValue() : 443;
                String encryptionParam = (String) query.get("encryption");
                if (encryptionParam == null) {
                    encryptionParam = "none";
                }
                String encryption = encryptionParam;
                String flowParam = (String) query.get("flow");
                if (flowParam == null) {
                    flowParam = "";
                }
                String flow = flowParam;
                TransportNetwork network = TransportNetwork.Companion.fromValue(type);
                StreamSecurity streamSecurity = StreamSecurity.Companion.fromValue(security);
                String sniParam = (String) query.get("sni");
                if (sniParam == null) {
                    sniParam = "";
                }
                String sni = sniParam;
                String fingerprintParam = (String) query.get("fp");
                if (fingerprintParam == null) {
                    fingerprintParam = "chrome";
                }
                String fingerprint = fingerprintParam;
                String publicKeyParam = (String) query.get("pbk");
                if (publicKeyParam == null) {
                    publicKeyParam = "";
                }
                String realityPublicKey = publicKeyParam;
                String shortIdParam = (String) query.get("sid");
                if (shortIdParam == null) {
                    shortIdParam = "";
                }
                String shortId = shortIdParam;
                String spiderXParam = (String) query.get("spx");
                String decodedSpiderX;
                if (spiderXParam == null || (decodedSpiderX = Uri.decode(spiderXParam)) == null) {
                    decodedSpiderX = "";
                }
                String spiderX = decodedSpiderX;
                String hostParam = (String) query.get("host");
                if (hostParam == null) {
                    hostParam = "";
                }
                String httpHost = hostParam;
                String pathParam = (String) query.get("path");
                String decodedPath;
                if (pathParam == null || (decodedPath = Uri.decode(pathParam)) == null) {
                    decodedPath = "";
                }
                String httpPath = decodedPath;
                String serviceNameParam = (String) query.get("serviceName");
                if (serviceNameParam == null) {
                    serviceNameParam = "";
                }
                String grpcServiceName = serviceNameParam;
                String modeParam = (String) query.get("mode");
                if (modeParam == null) {
                    modeParam = "gun";
                }
                String grpcMode = modeParam;
                String headerTypeParam = (String) query.get("headerType");
                if (headerTypeParam == null) {
                    headerTypeParam = "none";
                }
                String quicHeaderType = headerTypeParam;
                return new ServerConfig(remarks, vpnProtocol, address, numericPort, uuid, 0, encryption, flow,
                        network, streamSecurity, sni, fingerprint, realityPublicKey, shortId,
                        spiderX, httpHost, httpPath, grpcServiceName, grpcMode, quicHeaderType, null,
                        null);
            }
            throw new IllegalArgumentException("Missing host");
        } else {
            throw new IllegalArgumentException("Missing UUID in VLESS link");
        }
    }


    private final ServerConfig parseTrojan(String link) {
        Uri uri = Uri.parse(link);
        String password = uri.getUserInfo();
        if (password != null) {
            Set keys = uri.getQueryParameterNames();
            keys.getClass();
            Iterable entries = (Iterable) keys;
            Map query = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10)), 16));
            for (Object name : entries) {
                String value = uri.getQueryParameter((String) name);
                query.put(name, value == null ? "" : value);
            }
            String securityParam = (String) query.get("security");
            if (securityParam == null) {
                securityParam = "tls";
            }
            String security = securityParam;
            String typeParam = (String) query.get("type");
            if (typeParam == null) {
                typeParam = "tcp";
            }
            String type = typeParam;
            String fragment = uri.getFragment();
            if (fragment == null) {
                fragment = "";
            }
            String decode = Uri.decode(fragment);
            decode.getClass();
            String remarks = decode;
            VpnProtocol vpnProtocol = VpnProtocol.TROJAN;
            String address = uri.getHost();
            if (address != null) {
                int rawPort = uri.getPort();
                Integer num = rawPort;
                if (num.intValue() <= 0) num = null;
                int numericPort = num != null ? num.intValue() : 443;
                TransportNetwork network = TransportNetwork.Companion.fromValue(type);
                StreamSecurity streamSecurity = StreamSecurity.Companion.fromValue(security);
                // Without an sni parameter the URI host is used. VLESS leaves SNI as "" in the
                // same case.
                String sniParam = (String) query.get("sni");
                if (sniParam == null) {
                    String uriHost = uri.getHost();
                    sniParam = uriHost == null ? "" : uriHost;
                }
                String sni = sniParam;
                String fingerprintParam = (String) query.get("fp");
                if (fingerprintParam == null) {
                    fingerprintParam = "chrome";
                }
                String fingerprint = fingerprintParam;
                String hostParam = (String) query.get("host");
                if (hostParam == null) {
                    hostParam = "";
                }
                String httpHost = hostParam;
                String pathParam = (String) query.get("path");
                String decodedPath;
                if (pathParam == null || (decodedPath = Uri.decode(pathParam)) == null) {
                    decodedPath = "";
                }
                String httpPath = decodedPath;
                String serviceNameParam = (String) query.get("serviceName");
                if (serviceNameParam == null) {
                    serviceNameParam = "";
                }
                String grpcServiceName = serviceNameParam;
                String modeParam = (String) query.get("mode");
                if (modeParam == null) {
                    modeParam = "gun";
                }
                String grpcMode = modeParam;
                String headerTypeParam = (String) query.get("headerType");
                if (headerTypeParam == null) {
                    headerTypeParam = "none";
                }
                String quicHeaderType = headerTypeParam;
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


    /**
     * Accepts "userinfo@host:port#name", with userinfo either Base64 or plain "method:password".
     * Also accepts the form where the whole text before '#' is Base64 of
     * "method:password@host:port".
     */
    private final ServerConfig parseShadowsocks(String link) {
        String remarks;
        String body = StringsKt.trim((CharSequence) link.substring("ss://".length())).toString();
        // Text after '#' becomes the URI-decoded remarks. Without a '#', remarks are empty.
        int hashIdx = body.indexOf('#');
        if (hashIdx >= 0) {
            String substring = body.substring(hashIdx + 1);
            substring.getClass();
            remarks = Uri.decode(substring);
        } else {
            remarks = "";
        }
        String mainPart = hashIdx >= 0 ? body.substring(0, hashIdx) : body;
        int atIdx = mainPart.lastIndexOf('@');
        String method, pwd, host;
        int port;
        if (atIdx >= 0) {
            String userInfo = mainPart.substring(0, atIdx);
            userInfo.getClass();
            String userInfoDecoded;
            try {
                byte[] bytes = Base64.decode(userInfo, base64Flags(userInfo));
                bytes.getClass();
                Charset charset = Charsets.UTF_8;
                userInfoDecoded = new String(bytes, charset);
            } catch (Exception e) {
                // userinfo may also be given as plain "method:password"
                userInfoDecoded = userInfo;
            }
            // For "method:pass" this yields method "method" and pwd "pass". Decoded userinfo with
            // no ':' rejects the link.
            int colonIdx = userInfoDecoded.indexOf(':');
            if (colonIdx >= 0) {
                String substring = userInfoDecoded.substring(0, colonIdx);
                substring.getClass();
                method = substring;
                String substring2 = userInfoDecoded.substring(colonIdx + 1);
                substring2.getClass();
                pwd = substring2;
                String serverPart = mainPart.substring(atIdx + 1);
                serverPart.getClass();
                int serverIdx = serverPart.lastIndexOf(':');
                if (serverIdx >= 0) {
                    String substring3 = serverPart.substring(0, serverIdx);
                    substring3.getClass();
                    host = substring3;
                    String portStr = serverPart.substring(serverIdx + 1);
                    portStr.getClass();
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
            String encoded = mainPart;
            String decoded;
            try {
                byte[] bytes = Base64.decode(encoded, base64Flags(encoded));
                bytes.getClass();
                Charset charset = Charsets.UTF_8;
                decoded = new String(bytes, charset);
            } catch (Exception e) {
                // Fall back to URL-safe Base64
                byte[] bytes = Base64.decode(encoded, 10);
                bytes.getClass();
                Charset charset = Charsets.UTF_8;
                decoded = new String(bytes, charset);
            }
            int colonIdx = decoded.indexOf(':');
            int serverIdx = decoded.lastIndexOf('@');
            if (!(colonIdx >= 0) || !(serverIdx >= 0)) {
                throw new IllegalArgumentException("Invalid SS format");
            }
            String substring5 = decoded.substring(0, colonIdx);
            substring5.getClass();
            method = substring5;
            String substring6 = decoded.substring(colonIdx + 1, serverIdx);
            substring6.getClass();
            pwd = substring6;
            String serverPart = decoded.substring(serverIdx + 1);
            serverPart.getClass();
            int portIdx = serverPart.lastIndexOf(':');
            String substring8 = serverPart.substring(0, portIdx);
            substring8.getClass();
            host = substring8;
            String portStr = serverPart.substring(portIdx + 1);
            portStr.getClass();
            Integer parsedPort = StringsKt.toIntOrNull(portStr);
            if (parsedPort != null) {
                port = parsedPort.intValue();
            } else {
                throw new IllegalArgumentException("Invalid SS port");
            }
        }

        // Only the method, host and port are logged; the password is left out.
        Log.d(TAG, "Parsed SS: method=" + method + ", host=" + host + ", port=" + port);
        // Shadowsocks carries no transport, TLS or UUID fields, so those arguments are null.
        return new ServerConfig(Objects.requireNonNull(remarks), VpnProtocol.SHADOWSOCKS, host, port, null, 0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, pwd, method);
    }

    /**
     * Each parser receives the same text the scheme test saw. Any Throwable, including the
     * unsupported-scheme IllegalArgumentException, is caught and returned as a kotlin.Result
     * failure (ResultKt.createFailure). A parser's value is returned as it is, the boxed form of a Result success.
     */
    public final Object parseShareLink_IoAF18A(String link) {
        Object result;
        link.getClass();

        try {
            String trimmed = StringsKt.trim((CharSequence) link).toString();
            Object parsed;
            if (StringsKt.startsWith(trimmed, "vmess://", true)) {
                parsed = parseVmess(trimmed);
            } else if (StringsKt.startsWith(trimmed, "vless://", true)) {
                parsed = parseVless(trimmed);
            } else if (StringsKt.startsWith(trimmed, "trojan://", true)) {
                parsed = parseTrojan(trimmed);
            } else {
                boolean isShadowsocks = StringsKt.startsWith(trimmed, "ss://", true);
                if (isShadowsocks) {
                    parsed = parseShadowsocks(trimmed);
                } else {
                    IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Unsupported protocol scheme");
                    throw illegalArgumentException;
                }
            }
            result = parsed;
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        return result;
    }

}

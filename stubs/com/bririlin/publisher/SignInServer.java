/* Plain stand-in for the publishers' subscriber sign-in services (SelveVio's JSON API and Dovetail's SOAP
 * service), which cannot be had here. It runs on 127.0.0.1 with the JDK's HTTP server and knows only the
 * subscribers that a caller registers with subscriber(email, password, covered...); nothing else passes.
 *   POST /subscriber-api/<magazine>/authenticate/  Basic auth: {"status":200} for a registered subscriber,
 *                                                 else {"status":401,"message":REFUSED}
 *   POST /subscriber-api/<magazine>/authorise/     Basic auth, body {"issues":[{"issueId":..}..]}: for a
 *        registered subscriber {"issues":[{"issue":id,"status":200 or 403}..]}, 200 for the covered ones;
 *        else {"status":401,"message":REFUSED}
 *   POST /CustomerServiceBean, SOAP checkUserCredentials(arg0 magazine, arg1 email, arg2 password,
 *        arg3 device, arg4 issue date ddMMyyyy): <return>200</return> when the subscriber's issue is covered,
 *        3002 when the subscriber is known but the issue is not covered, 401 otherwise
 *   anything else: 404.
 * Issues are named as each service names them: by issue id (SelveVio), by publication date (Dovetail). */
package com.bririlin.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInServer {

    public static final String REFUSED = "Unknown email address or password.";

    private final int mPort;
    private final String mMagazine;
    private final Map<String, Set<String>> mCovered = new HashMap<String, Set<String>>();
    private HttpServer mServer;

    public SignInServer(int port, String magazineCode) {
        mPort = port;
        mMagazine = magazineCode;
    }

    /** Registers a subscriber whose subscription covers these issues. */
    public synchronized void subscriber(String email, String password, String... covered) {
        mCovered.put(email + ":" + password, new HashSet<String>(Arrays.asList(covered)));
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized Set<String> covered(String credentials) {
        return mCovered.get(credentials);
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String api = "/subscriber-api/" + mMagazine + "/";
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals(api + "authenticate/") || path.equals(api + "authorise/")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Set<String> covered = null;
            try {
                covered = covered(new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8"));
            } catch (RuntimeException e) {
                // no Basic credentials, or not in Base64: refused
            }
            JSONObject answer = new JSONObject();
            if (covered == null) {
                answer.put("status", 401).put("message", REFUSED);
            } else if (path.endsWith("authenticate/")) {
                answer.put("status", 200);
            } else {
                JSONArray asked = new JSONObject(body).getJSONArray("issues");
                JSONArray issues = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    String id = asked.getJSONObject(i).getString("issueId");
                    issues.put(new JSONObject().put("issue", id).put("status", covered.contains(id) ? 200 : 403));
                }
                answer.put("issues", issues);
            }
            send(exchange, "application/json", answer.toString());
        } else if (path.equals("/CustomerServiceBean") && body.contains("checkUserCredentials>")
                && mMagazine.equals(arg(body, 0))) {
            Set<String> covered = covered(arg(body, 1) + ":" + arg(body, 2));
            String code = covered == null ? "401" : covered.contains(arg(body, 4)) ? "200" : "3002";
            send(exchange, "text/xml;charset=utf-8", "<?xml version=\"1.0\"?><S:Envelope"
                    + " xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<ns2:checkUserCredentialsResponse xmlns:ns2=\"http://publisher.webservices.example/\">"
                    + "<return>" + code + "</return></ns2:checkUserCredentialsResponse></S:Body></S:Envelope>");
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static String arg(String soap, int n) {
        Matcher m = Pattern.compile("<arg" + n + ">([^<]*)</arg" + n + ">").matcher(soap);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}

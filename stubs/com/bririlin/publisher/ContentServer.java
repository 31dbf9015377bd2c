/* Replacement for the publisher's content server (config JSON, covers and issue zips), which cannot be
 * had here. It serves the files under a folder on 127.0.0.1 with the JDK's HTTP server:
 *   GET /<path>           the file <root>/<path>;
 *   GET /<path>.zip       when no such file exists but the folder <root>/<path>/ does, that folder zipped
 *                         when asked for (entries relative to the folder, so it unpacks into the issue);
 *   anything else         404. HEAD answers the same headers without the body.
 * If-Modified-Since is read in the form the app sends it (HttpClientDownloader: RFC 1123,
 * "EEE, dd MMM yyyy HH:mm:ss z", GMT) and answered with 304 when the file (for a folder, the newest of it
 * and everything under it) is not newer, to the second. A 200 carries Last-Modified in that same form,
 * Content-Type by extension and Content-Length. */
package com.bririlin.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    private static final String RFC1123_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
    private static final int IO_BUFFER_SIZE = 32768;

    private final File mRoot;
    private final int mPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    /**
     * @param root the folder whose files are served.
     * @param port the port on 127.0.0.1.
     */
    public ContentServer(File root, int port) {
        mRoot = root;
        mPort = port;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        // several at once: the app fetches covers while an issue zip is downloading
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        String path = exchange.getRequestURI().getPath();
        File file = new File(mRoot, path);
        File folder = null;
        long lastModified;
        if (file.isFile()) {
            lastModified = file.lastModified();
        } else if (path.endsWith(".zip")
                && new File(mRoot, path.substring(0, path.length() - ".zip".length())).isDirectory()) {
            folder = new File(mRoot, path.substring(0, path.length() - ".zip".length()));
            lastModified = newestModified(folder);
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                Date sinceDate = newDateFormat().parse(since);
                if (lastModified / 1000 <= sinceDate.getTime() / 1000) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (ParseException e) {
                // not a date in the app's form: answer in full
            }
        }

        byte[] zipped = folder != null ? zipFolder(folder) : null;
        long length = zipped != null ? zipped.length : file.length();
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.getResponseHeaders().set("Last-Modified", newDateFormat().format(new Date(lastModified)));
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // a length of 0 would mean "chunked" to HttpServer; -1 means no body
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        if (zipped != null) {
            out.write(zipped);
        } else {
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
        }
        out.close();
    }

    private static SimpleDateFormat newDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(RFC1123_DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String contentType(String path) {
        String name = path.toLowerCase(Locale.US);
        if (name.endsWith(".json")) {
            return "application/json";
        } else if (name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    /**
     * @return the newest modification time of the folder and everything under it.
     */
    private static long newestModified(File folder) {
        long newest = folder.lastModified();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                newest = Math.max(newest, child.isDirectory() ? newestModified(child) : child.lastModified());
            }
        }
        return newest;
    }

    private static byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        zip.close();
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                addToZip(zip, child, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(child);
                try {
                    copy(in, zip);
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}

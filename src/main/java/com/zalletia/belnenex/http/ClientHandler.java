package com.zalletia.belnenex.http;

import android.content.Context;

import com.zalletia.belnenex.URLHelper;
import com.zalletia.push.FileInfoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP/1.1 exchange of the phone's web server. The box fetches a cast file by its path, as
 * URLHelper.encodePath wrote it, so the request path is decoded and resolved under rootDir. GET and
 * HEAD are served: a file with its MIME type and length (a single byte range gives 206), a
 * directory as an HTML list of links, anything missing or unreadable as 404. The connection is
 * closed after the answer.
 */
public class ClientHandler implements Runnable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final Socket socket;
    private final File rootDir;

    /**
     * @param context the server's context; an exchange needs nothing from it
     */
    public ClientHandler(Context context, Socket socket, File rootDir) {
        this.socket = socket;
        this.rootDir = rootDir;
    }

    @Override
    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // Request line "METHOD /encoded/path HTTP/1.1", then headers up to a blank line.
            String[] request = readLine(in).split(" ");
            String range = null;
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            boolean head = request[0].equals("HEAD");
            if (request.length < 2 || !(head || request[0].equals("GET"))) {
                sendError(out, "501 Not Implemented");
            } else {
                String path = request[1];
                if (path.indexOf('?') >= 0) {
                    path = path.substring(0, path.indexOf('?'));
                }
                path = URLHelper.decode(path);
                File file = new File(rootDir, path);
                if (!file.canRead()) {
                    sendError(out, "404 Not Found");
                } else if (file.isDirectory()) {
                    sendDirectory(out, file, path, head);
                } else {
                    sendFile(out, file, range, head);
                }
            }
            out.flush();
        } catch (IOException e) {
            // The peer went away (a player that seeks drops its connection): nothing to answer.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends the whole file, or with a satisfiable single range "bytes=a-b", "bytes=a-" or
     * "bytes=-n" only that slice as 206. Any other range is ignored and the whole file is sent.
     */
    private void sendFile(OutputStream out, File file, String range, boolean head) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
            if (m.group(1).length() == 0) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (m.group(2).length() > 0) {
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
            }
            partial = start < length && start <= end;
            if (!partial) {
                start = 0;
                end = length - 1;
            }
        }
        StringBuilder headers = new StringBuilder();
        headers.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        headers.append("Content-Type: ").append(FileInfoUtil.getMimeType(file.getName())).append("\r\n");
        headers.append("Content-Length: ").append(end - start + 1).append("\r\n");
        headers.append("Accept-Ranges: bytes\r\n");
        if (partial) {
            headers.append("Content-Range: bytes ").append(start).append('-').append(end)
                    .append('/').append(length).append("\r\n");
        }
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes("UTF-8"));
        if (head) {
            return;
        }
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            input.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = end - start + 1;
            while (left > 0) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            input.close();
        }
    }

    /**
     * Lists the directory's entries by name, each a link to its own encoded path (directories end
     * with '/').
     */
    private void sendDirectory(OutputStream out, File dir, String path, boolean head) throws IOException {
        String base = path.endsWith("/") ? path : path + "/";
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(base)).append("</title></head><body><h1>").append(escape(base))
                .append("</h1><ul>\n");
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                String slash = new File(dir, name).isDirectory() ? "/" : "";
                html.append("<li><a href=\"").append(escape(URLHelper.encodePath(base + name) + slash))
                        .append("\">").append(escape(name + slash)).append("</a></li>\n");
            }
        }
        html.append("</ul></body></html>\n");
        byte[] body = html.toString().getBytes("UTF-8");
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        if (!head) {
            out.write(body);
        }
    }

    private void sendError(OutputStream out, String status) throws IOException {
        byte[] body = (status + "\n").getBytes("UTF-8");
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Reads one line without its CR LF; the end of the stream also ends a line.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}

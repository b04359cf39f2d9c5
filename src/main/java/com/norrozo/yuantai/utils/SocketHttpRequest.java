/*
 * Builds a whole multipart body in memory: each text field, then the single file part, then the
 * closing boundary. The body goes over a raw socket with a hand-written HTTP/1.1 header, and only
 * the status line of the reply is read back.
 */
package com.norrozo.yuantai.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

/**
 * 文件上传: a multipart/form-data POST written straight to a socket.
 */
public class SocketHttpRequest {

    /**
     * Each part begins with "--" plus this, and the body ends with "--" plus this plus "--".
     */
    private static final String BOUNDARY = "---------7d4a6d158c9";

    /**
     * @return true when the server answers 200
     */
    public static boolean post(String path, Map<String, String> params, FormFile file) throws Exception {
        // Buffered first so that Content-Length can be the exact byte count.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                    + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                + file.getParameterName() + "\"; filename=\"" + file.getFileName()
                + "\"\r\nContent-Type: " + file.getContentType() + "\r\n\r\n").getBytes("UTF-8"));
        // The whole file is copied into the buffer, so the upload must fit in memory.
        InputStream in = new FileInputStream(file.getFile());
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            body.write(buffer, 0, len);
        }
        in.close();
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

        URL url = new URL(path);
        // A URL without an explicit port reports -1; 80 is used then, both for the connection and
        // in the Host header.
        int port = url.getPort() == -1 ? 80 : url.getPort();
        Socket socket = new Socket(url.getHost(), port);
        try {
            OutputStream out = socket.getOutputStream();
            // getFile keeps the path and any query. "Connection: close" asks the server to end the
            // connection after its reply.
            out.write(("POST " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getHost() + ":" + port
                    + "\r\nContent-Type: multipart/form-data; boundary=" + BOUNDARY
                    + "\r\nContent-Length: " + body.size() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            body.writeTo(out);
            out.flush();
            // Only the first reply line is read; for example, "HTTP/1.1 200 OK" split on spaces
            // gives "200" as its second token.
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            return status != null && status.split(" ")[1].equals("200");
        } finally {
            // The socket is closed whether the write, the read or the check finishes or throws.
            socket.close();
        }
    }
}

/*
 * A plain stand-in for the ad service that AdView asks (the real service is not rebuilt here).
 * Start: java stubs/AdServer.java PORT FOLDER, then point the JVM's proxy at it
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). A request for /s/l/ gets the next line of
 * FOLDER/ads.txt in turn and is printed; any other path gets the file FOLDER/<path>, or 404.
 * The request line is read from a plain socket, since its ip= value may hold an IPv6 %scope.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class AdServer {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        Path folder = Paths.get(args[1]);
        new Thread(() -> {
            int next = 0;
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String requestLine = in.readLine();
                    while (!in.readLine().isEmpty()) {
                        // the headers are not needed
                    }
                    // GET http://service.example/PATH?QUERY HTTP/1.1
                    String path = requestLine.split(" ")[1].replaceFirst("^http://[^/]*", "").replaceFirst("\\?.*", "");
                    Path file = folder.resolve(path.substring(1));
                    byte[] body = null;
                    if (path.equals("/s/l/")) {
                        System.out.println(requestLine);
                        List<String> ads = Files.readAllLines(folder.resolve("ads.txt"), StandardCharsets.UTF_8);
                        body = (ads.get(next++ % ads.size()) + "\n").getBytes(StandardCharsets.UTF_8);
                    } else if (Files.isRegularFile(file)) {
                        body = Files.readAllBytes(file);
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(((body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0" : "HTTP/1.1 200 OK\r\nContent-Length: " + body.length)
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    if (body != null) {
                        out.write(body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}

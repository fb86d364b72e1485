// Stand-in for the game's server that takes the payment POST: an HTTP server on 127.0.0.1
// (port chosen by the system) that keeps each POST body and answers "ok".
package com.pribemex.sao.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    public final List<String> posts = new CopyOnWriteArrayList<>();
    final HttpServer server;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            posts.add(body.hasNext() ? body.next() : "");
            byte[] answer = "ok".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
    }

    public void stop() {
        server.stop(0);
    }
}

package com.brinoro.tools.httpproxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import se.pureit.util.ThreadPool;

/**
 * Listens for browser connections on one port and hands each accepted socket to a ProxyConnection
 * on a thread pool, so the accept loop is free again at once.
 */
public class ProxyServer implements Runnable {
    private ServerSocket serverSocket; // the server socket used to listen for connections
    private static ProxyServer instance;
    private volatile Thread serverThread;
    ProxyInterface proxyOwner;

    private ThreadPool threadPool;

    /**
     * This is the ServerSocket backlog: how many pending connections are queued before accept
     * takes them, not a limit on connections being served.
     */
    private static final int MAX_CONNECTIONS = 8; // for ServerSocket

    private static final boolean debug = false;

    private volatile boolean running;

    public ProxyServer(ProxyInterface p) {
        this.proxyOwner = p;
        // Each construction replaces the instance getProxyServer returns, so it yields the most
        // recently created server.
        instance = this;
        threadPool = new ThreadPool(4, 10);
    }

    public static ProxyServer getProxyServer() {
        return instance;
    }

    /**
     * Return true if the proxy server is running.
     *
     * @return The ServerRunning value
     */
    public boolean isServerRunning() {
        return running;
    }

    /**
     * Create a serversocket on the given interface/port. Interface can be null,
     * or "", if default (typically ALL interfaces).
     *
     * @param bindInterface The new interface.
     * @param port          The new port.
     * @return True on success, otherwise false.
     */
    public synchronized boolean startServer(String bindInterface, int port) {
        // A second start while running binds nothing new and reports success, even for a different
        // interface or port.
        if (running) {
            return (true);
        }

        try {
            if (bindInterface == null || bindInterface.length() == 0) {
                serverSocket = new ServerSocket(port, MAX_CONNECTIONS);
            } else {
                serverSocket = new ServerSocket(port, MAX_CONNECTIONS, InetAddress.getByName(bindInterface));
            }

            // set timeout to 1000 ms. Used in accept call in run() to prevent a
            // hanging thread
            serverSocket.setSoTimeout(1000);

        } catch (IOException ioe) {
            // On failure running stays false and no accept thread is started.
            serverSocket = null;
            proxyOwner.logError("Error: Can't set up server socket on " + bindInterface + ":" + port + "\n" + ioe);
            proxyOwner.logError(ioe.getMessage());
            return (false);
        }
        // We manage to connect to the ServerSocket so we set running to true.
        // This is done before we exit
        // so that when accept returns (a socket is connected) then running is
        // true and we thus handle the connection.
        // We continuously run until the stop method is invoked, then running is
        // set to false.
        running = true;

        // A new thread per start. An older thread still in run() exits on its next check because
        // serverThread no longer refers to it.
        serverThread = new Thread(this);
        serverThread.start();
        return (true);
    }

    /**
     * Closes a running ServerSocket so no new clients can anymore connect. The
     * Thread accepting clients has it's accept method timeout so it can check
     * the running flag, when it detects that it's cleared the thread exits.
     *
     * @return True iff server successfully stopped.
     */
    public synchronized boolean stopServer() {
        // Cleared before closing, so the IOException that close makes accept throw ends the loop
        // instead of being taken for a timeout.
        running = false;

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ioe) {
        }
        // Nulled so the next startServer binds a new socket.
        serverSocket = null;

        return (true);
    }

    /**
     * Method called when proxy is quitting. We clear the server thread reference
     * and interrupt it so the thread listening to connections will stop.
     */
    public void serverExit() {
        // Copied first because serverThread is volatile and may be replaced. The interrupt must
        // reach the thread that was running.
        Thread tmpThread = serverThread;

        // Just set serverthread to null and the thread close itself after a
        // timeout, we set it to null so we can avoid error messages as we know
        // it happened on purpose :-)
        serverThread = null;

        if (tmpThread != null) {
            if (debug) {
                System.out.println("ProxyServer: Interrupting proxy server thread");
            }
            tmpThread.interrupt();
        }
    }

    /**
     * This thread is the heart of the proxy server, which listens to
     * connections from browsers. This thread is running continuously, which
     * means that it will continue to listen to connections and thus newly
     * connected browsers can always connect to the proxy. When stopServer is
     * run then the thread is taken out of the loop and the thread stops, and
     * no new browser connections are accepted.
     */
    public void run() {
        Socket connection = null;

        // Local reference in case it's set to null by another thread
        Thread thisThread = Thread.currentThread();
        // Kept locally because stopServer nulls the field while this loop may still be inside
        // accept.
        ServerSocket listener = serverSocket;

        // Keep going until stop is called (running set to false), or the
        // the serverThread has been changed (means ihis one was replaced)
        while (serverThread == thisThread && running) {
            try {
                connection = listener.accept();
            }

            catch (IOException iex) {
                // Reset so a socket accepted on an earlier pass is not handed off a second time.
                connection = null;
            }

            // Running was set to false while we were waiting for a connection.
            // Make sure we exit now.
            // If !running then serverSocket.close has probably everything to do
            // with
            // connection being set.
            if (running) {
                if (connection == null) {
                    if (debug) {
                        System.out.println("ProxyServer: someone tried to connect, but timed out!");
                    }
                } else {
                    // We have a connection, so start a new thread to handle it
                    // and make it
                    // so that netx connection can be accepted.

                    threadPool.execute(new ProxyConnection(proxyOwner, connection));
                }
            } else if (connection != null) {
                // A socket that arrived while stopping is closed rather than left open with no
                // handler.
                try {
                    connection.close();
                } catch (IOException iex) {
                }
            }
        }
    }
}

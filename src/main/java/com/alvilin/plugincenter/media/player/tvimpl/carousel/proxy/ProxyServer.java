package com.alvilin.plugincenter.media.player.tvimpl.carousel.proxy;

import android.util.Log;

import com.alvilin.plugincenter.media.player.tvimpl.carousel.CarouselService;
import com.alvilin.plugincenter.media.player.tvimpl.carousel.util.HttpUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

/**
 * Local HTTP server; each accepted connection is handled by an HttpSession
 * backed by the carousel service.
 */

public class ProxyServer {

    private static final String TAG = "ProxyServer";

    /**
     * Created lazily by getInstance; the constructor is public, so other instances can still be
     * built separately.
     */
    private static ProxyServer sInstance;

    private Thread mWorkThread;

    private CarouselService mCarouselService;

    /**
     * Only touched through the synchronized register, unregister and close methods, so the set is
     * guarded by this object's monitor.
     */
    private Set<Socket> mOpenConnections = new HashSet<Socket>();

    private int mPort; // 端口号
    private ServerSocket mServerSocket;  // 服务套接字
    private AsyncRunner mAsyncRunner;  // 多线程处理器，为每个socket启动线程，处理请求

    public static final String MIME_PLAINTEXT = "text/plain";
    public static final String MIME_HTML = "text/html";

    /**
     * Read timeout in milliseconds for each accepted socket: a blocking read idle this long
     * throws, which ends that connection's loop and closes the socket in the finally block.
     */
    public static final int SOCKET_READ_TIMEOUT = 5000;

    public ProxyServer(int port) {
        this.mPort = port;
        this.mAsyncRunner = new AsyncRunner();
    }

    /**
     * The singleton asks for port 19701 and is started right away, so getPort may report a higher
     * port if 19701 was taken.
     */
    public static synchronized ProxyServer getInstance() {
        if (sInstance == null) {
            sInstance = new ProxyServer(19701);
            sInstance.start();
        }
        return sInstance;
    }

    /**
     * If bind fails, the socket is closed and start calls itself with the next port, so only the
     * call that binds goes on to launch the listener thread.
     */
    public void start() {
        try {
            mServerSocket = new ServerSocket();
            mServerSocket.bind(new InetSocketAddress("127.0.0.1", mPort));
        } catch (Exception e) {
            // port unavailable: retry with the next one, which starts the listener
            HttpUtil.safeClose(mServerSocket);
            // For example, if 19701 is busy, mPort becomes 19702 and the nested start tries again;
            // the outer call then returns without starting a second thread.
            mPort ++;
            start();
            e.printStackTrace();
            return;
        }

        // Reached only after a successful bind, so the listener always has a bound socket to
        // accept on.
        mWorkThread = new InnerThread();
        mWorkThread.setDaemon(true);
        mWorkThread.setName("NanoHttpd Main Listener");
        mWorkThread.start();
    }

    public int getPort() {
        return mPort;
    }

    /**
     * The order matters: closing the server socket makes the blocked accept throw so the loop can
     * see isClosed and exit, and only then can join return.
     */
    public void release() {
        try {
            closeAllConnections();
            HttpUtil.safeClose(mServerSocket);
            if (mWorkThread != null) {
                mWorkThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCarouselService(CarouselService carouselService) {
        this.mCarouselService = carouselService;
    }

    private synchronized void registerConnection(Socket socket) {
        if (socket != null) {
            mOpenConnections.add(socket);
        }
    }

    private synchronized void unRegisterConnection(Socket socket) {
        if (socket != null) {
            mOpenConnections.remove(socket);
        }
    }

    /**
     * Sockets are closed but not removed here; each handler thread removes its own socket in its
     * finally block once its blocked call fails.
     */
    public synchronized void closeAllConnections() {
        for (Socket socket : mOpenConnections) {
            HttpUtil.safeClose(socket);
        }
    }


    class InnerThread extends Thread {
        public void run() {
            do {
                try {
                    // Blocks until a client connects; after release closes the server socket this
                    // throws, the exception is printed, and the loop condition then stops the
                    // thread.
                    final Socket accept = mServerSocket.accept();
                    mAsyncRunner.exec(new Runnable() {
                        @Override
                        public void run() {
                            InputStream ins = null;
                            OutputStream ots = null;
                            try {
                                registerConnection(accept);
                                // A connection can carry several requests: each pass creates a new
                                // HttpSession on the same streams until the socket is closed.
                                while(!accept.isClosed()){
                                    accept.setSoTimeout(SOCKET_READ_TIMEOUT);
                                    ins = accept.getInputStream();
                                    ots = accept.getOutputStream();
                                    HttpSession httpSession = new HttpSession(ins, ots,
                                            accept.getInetAddress(), mCarouselService);
                                    httpSession.execute();
                                }
                            } catch (Exception e) {
                                // A SocketException with exactly this message returns without
                                // printing, but the finally block still closes and unregisters the
                                // socket.
                                if (e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) {
                                    return;
                                }
                                e.printStackTrace();
                            } finally {
                                // Streams are closed before the socket, and the socket is
                                // unregistered last, so closeAllConnections may still see it while
                                // it is being closed.
                                HttpUtil.safeClose(ots);
                                HttpUtil.safeClose(ins);
                                HttpUtil.safeClose(accept);
                                unRegisterConnection(accept);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (!mServerSocket.isClosed());
            Log.i(TAG,"server socket is closed &&&&&&&&&&&&&&");
        }
    }

    class AsyncRunner {
        /**
         * Incremented only on the listener thread and used only to number thread names, for
         * example "NanoHttpd Request Processor (#3)" for the third connection.
         */
        private long mRequestCount;

        public void exec(Runnable code) {
            mRequestCount++;
            Thread t = new Thread(code);
            t.setDaemon(true);
            t.setName("NanoHttpd Request Processor (#" + mRequestCount + ")");
            t.start();
        }
    }

    /**
     * True only when the server socket is open and the listener thread is still running; before
     * start, or after release, it is false.
     */
    public final boolean isAlive() {
        return mServerSocket != null && mWorkThread != null && !mServerSocket.isClosed() && mWorkThread.isAlive();
    }

}

/*
 * Bound service that runs an HTTP server over a root directory and exposes it through the
 * IHttpServer binder. onCreate starts the server at the filesystem root unless it is already
 * running, then records its port in the application object; onDestroy stops it. The binder's start
 * and setRootDir start a server only when none is running, and getPort reports 0 while stopped.
 */
package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalletia.belnenex.http.HttpServer;
import com.belnenex.ContextApp;

import java.io.File;

public class WebServer extends Service {
    private final HttpServer httpServer = new HttpServer(this);
    private ContextApp app;
    private IHttpServer.Stub binder = new IHttpServer.Stub() {
        @Override
        public void start() {
            // Delegates to setRootDir with "/", so it too has no effect while the server is
            // running.
            setRootDir("/");
        }

        // Starts the server with path as its root; a running server keeps the root it has.
        @Override
        public void setRootDir(String path) {
            if (WebServer.this.httpServer.isRunning()) {
                return;
            }
            WebServer.this.httpServer.start(new File(path));
        }

        @Override
        public int getPort() {
            if (WebServer.this.httpServer.isRunning()) {
                return WebServer.this.httpServer.getPort();
            }
            return 0;
        }

        @Override
        public boolean isRunning() {
            return WebServer.this.httpServer.isRunning();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.app = (ContextApp) getApplication();
        if (!this.httpServer.isRunning()) {
            this.httpServer.start(new File("/"));
        }
        this.app.setWebServerPort(this.httpServer.getPort());
    }

    @Override
    public void onDestroy() {
        if (this.httpServer.isRunning()) {
            this.httpServer.stop();
        }
        super.onDestroy();
    }
}

/*
 * Thin front end for bandwidth tests: both calls forward straight to one SpeedTestWorker, which
 * gets this same listener list, so a listener added here still hears transfers started later. The
 * copy-on-write list lets listeners be added or removed while the worker's callback thread
 * iterates it. The worker keeps a single socket field, which each new transfer overwrites, so
 * worker.closeConnection reaches only the latest one.
 */
package app.client.network.transfer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.network.speedtest.SpeedTestWorker;
import app.net.listener.TransferListener;

/**
 * HTTP download and upload for the bandwidth test. Both calls return at once; the transfer runs on
 * the worker's threads and reports to listeners: download progress through onDownloadProgress and
 * its result through onDownloadFinished, upload progress through onUploadProgress and its result
 * through onUploadFinished, download errors through onDownloadError and upload errors through
 * onUploadError, and a transfer stopped with worker.forceClose through onInterruption.
 */
public class TransferClient {

    public final List<TransferListener> listeners = new CopyOnWriteArrayList<>();

    public SpeedTestWorker worker = new SpeedTestWorker(listeners);

    /**
     * GET uri from host. Port 443 means TLS. A port written in host ("name:port", as NetworkTest
     * takes it from the management URL) is the one connected to.
     */
    public void download(String host, int port, String uri) {
        worker.startDownload(host, port, uri);
    }

    /**
     * POST size bytes of random data to uri on host; the ports as for download.
     */
    public void upload(String host, int port, String uri, int size) {
        worker.startUpload(host, port, uri, size);
    }
}

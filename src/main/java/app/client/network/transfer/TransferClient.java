package app.client.network.transfer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.network.speedtest.SpeedTestWorker;
import app.net.listener.TransferListener;

/**
 * HTTP download and upload for the bandwidth test. Both calls return at once; the transfer runs on
 * the worker's threads and reports to listeners: download progress through onRateChanged and its
 * result through onCancel, upload progress through onProgress and its result through onBegin,
 * download errors through onFailure and upload errors through onError, and a transfer stopped with
 * worker.forceClose through onComplete.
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

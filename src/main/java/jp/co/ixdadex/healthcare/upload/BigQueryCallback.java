package jp.co.ixdadex.healthcare.upload;

/**
 * Result of one BigQuery insert upload (HttpUploader calls it, BigQueryCommunicator implements it).
 */
public interface BigQueryCallback {
    void onSuccess();

    void onError(int responseCode);
}

/*
 * Collects nested RequestParams attached under keys and sends them as one asynchronous upload
 * through UploadManager, using the Context held by its FlagNode base. A send needs a Context to be
 * set first. It hands off the current payload, starts a new empty one and clears the Context, so
 * each batch goes out once. The static block adds the BIG_QUERY_DATA_ID constants 01 to 10 to
 * uploadedIds, and encode maps any other ID carrying the 0x10_00_00_00_00 bit to one shared ID.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleDataIds;
import jp.co.ixdadex.healthcare.upload.BigQueryCallback;
import jp.co.ixdadex.healthcare.upload.RequestParams;
import jp.co.ixdadex.healthcare.upload.UploadManager;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

public final class BigQueryCommunicator extends FlagNode {

    private RequestParams payload = null;
    static {
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_02);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_03);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_04);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_05);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_06);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_07);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_08);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_09);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_01);
        uploadedIds.add(BleDataIds.BIG_QUERY_DATA_ID_10);
    }

    public BigQueryCommunicator(long vNodeDataId, int maxSize) {
        super(vNodeDataId, maxSize);
        this.payload = new RequestParams();
    }

    @Override
    public final long encode(long id) {
        // 対象ビットを持ち登録済みでないIDは共通のIDに置き換える
        if((id & 0x10_00_00_00_00L) == 0x10_00_00_00_00L){
            if(uploadedIds.contains(id) == false) {
                id = 0x10_FF_FF_FF_FFL;
            }
        }
        return id;
    }

    @Override
    public final void sendBigQuery(String projectId, String datasetId, String tableId, String appUuid, String appId){
        if (mContext != null) {
            UploadManager.uploadAsync(mContext, projectId, datasetId, tableId, payload, bigQueryCallback, appUuid, appId);
            // Because of the fresh object, later attach calls fill a new batch and never touch the
            // payload already handed to uploadAsync. Clearing the Context makes repeated sends do
            // nothing until setContext is called again.
            payload = new RequestParams();
            setContext(null);
        }
    }
    @Override
    public final void attach(RequestParams params2, String key) {
        payload.putParams(params2, key);
    }

    @Override
    public final boolean canHandle(String projectId, String datasetId, String tableId, int maxSize1){
        // Without a Context this returns false and maxSize1 is not recorded.
        boolean ret = false;
        if (mContext != null) {
            UploadManager.setTankingMaxSize(mContext, projectId , datasetId , tableId , maxSize1);
            ret = true;
        }
        return ret;
    }
    /**
     * Results are only logged; a failed upload is not retried here and the payload is not
     * restored.
     */
    private BigQueryCallback bigQueryCallback = new BigQueryCallback() {

        @Override
        public final void onSuccess() {
            BleLogger.debug(BigQueryCommunicator.logTag, "onSuccess", "onSuccess  in bigQueryCallback is Called");
        }
        @Override
        public final void onError(int responseCode) {
            BleLogger.error(BigQueryCommunicator.logTag, "onError", "onError in bigQueryCallback is Called with Error:" + String.valueOf(responseCode));
        }
    };
}

package org.galvivo.iap.googleplay;

/**
 * The game's receiver of IapHelper's results, handed in through IapHelper.setListener; each JSON
 * carries the request id, the result code and message, and the data.
 */
public interface IapHelperListener {
    /**
     * onStarted gets only a code. The other calls also get the request id they answer.
     */
    void onStarted(int resultCode);
    void onProductsDetailsReceived(int requestId, String json);
    void onPurchasedItemsReceived(int requestId, String json);
    void onPurchaseItemResult(int requestId, String json);
}

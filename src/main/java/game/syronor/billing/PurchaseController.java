/*
 * Drives the purchase flow for SyronorBillingBaseActivity. initialize creates the StorePurchase
 * task and asks the server for item prices and limits. That reply updates the activity's items,
 * marks unlisted ones unpurchasable and shows the list. A completed payment shows a thanks toast
 * and records the pay key. It then replaces the task, credits the point balance and the monthly
 * total, stores entitled items and restarts the purchase screen. resume polls the payment while
 * the task is not ready, and cancel and restartPurchase forward to the current task.
 */
package game.syronor.billing;

import android.content.Intent;
import android.util.Log;

import game.syronor.billing.browser.StorePurchase;
import game.syronor.billing.http.ItemListRequest;

import java.util.Arrays;
import java.util.HashSet;

public class PurchaseController extends BaseBillingHandler {

    public PurchaseController(SyronorBillingBaseActivity activity) {
        super(activity);
    }

    /**
     * Always returns null. Results arrive only through the request's callbacks.
     */
    private String[] queryItemDetails() {

        ItemListRequest itemRequest = new ItemListRequest(activity) {

            // Shared by both callbacks of this one request, so items matched by either count as
            // listed.
            private final HashSet<ProductItem> matchedItems = new HashSet<ProductItem>();

            @Override
            public void onItemsAvailable(int count, String[] itemIds, int[] prices, int[] limits) {
                // Each activity item takes the price and limit from the first server entry with
                // the same productId.
                for (ProductItem item : PurchaseController.this.activity.items) {
                    for (int i=0; i<count; i++) {
                        if (item.productId.equals(itemIds[i])) {
                            item.price = prices[i];
                            item.purchaseLimit = limits[i];
                            matchedItems.add(item);
                            break;
                        }
                    }
                }

                // 該当ゲームに登録されていないアイテムは購入できないアイテムとする
                for (ProductItem item : PurchaseController.this.activity.items) {
                    // With activity items A and B and a server list of only A, B becomes
                    // unpurchasable. Nothing here sets the flag back to true.
                    if (!matchedItems.contains(item)) {
                        item.purchasable = false;
                    }
                }
                PurchaseController.this.activity.showItemList();
            }

            @Override
            public void onItemError(String message) {
                PurchaseController.this.activity.showResultDialog(
                        PurchaseController.this.activity.getString(R.string.kbt_error_failed_itemdata), true, "");
            }

            @Override
            public void onItemsPurchased(int count, String[] itemIds, int[] prices, int[] limits) {
                //購入履歴
                for (int i=0; i<count; i++) {
                    // Purchase history updates the same fields but does not redraw the list.
                    for (ProductItem item : PurchaseController.this.activity.items) {
                        if (item.productId.equals(itemIds[i])) {
                            item.price = prices[i];
                            item.purchaseLimit = limits[i];
                            matchedItems.add(item);
                            break;
                        }
                    }
                }
            }

        };
        itemRequest.requestItems();
        return null;
    }

    /**
     * Created by startPurchaseTask and replaced after every completed purchase. resume,
     * restartPurchase and cancel use it directly, so initialize must run first.
     */
    private StorePurchase purchaseTask;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    private void startPurchaseTask() {
        Log.d(tag, "PurchaseID=" + getPurchaseId(activity));

        purchaseTask = new StorePurchase(activity, getItemCode(), getPurchaseId(activity)) {
            @Override
            public void onDone() {
                // Finishing without a payment is reported to the activity as the "NOTPAY" error
                // before the base handling.
                PurchaseController.this.activity.handlePurchaseError("NOTPAY");
                super.onDone();
            }

            @Override
            public void onPaymentDetails(int plusPoint, String[] itemIds,
                    String paykey, String[] purchaseIds) {
                // The controller credits the purchase before the base class handles the details.
                PurchaseController.this.onPurchaseComplete(plusPoint, itemIds, paykey, purchaseIds);
                super.onPaymentDetails(plusPoint, itemIds, paykey, purchaseIds);
            }

            @Override
            public void onPaymentError(String status) {
                PurchaseController.this.activity.handlePurchaseError(status);
                super.onPaymentError(status);
            }
        };
    }

    @Override
    public void resume() {
        // Polls the payment state on resume only while the task is still pending.
        if (!purchaseTask.ready) {
            purchaseTask.checkPayment();
        }
    }

    /**
     * For 100 points the toast reads the thanks text, pointUnitFront, "100", pointUnit and the
     * add-point text. For 0 points it shows only the thanks text.
     */
    @SuppressWarnings("unchecked")
    protected void onPurchaseComplete(int point, String[] entitledItems, String paykey, String[] purchaseIds) {
        //購入完了　 「ありがとう」数量「ポイント」を手に入れた。のような感じでメッセージを出す
        String msg1 = activity.getString(R.string.kb_purchase_thanks);
        String msg2 = activity.pointUnitFront + point + activity.pointUnit;

        String msg = msg1;
        if(point>0 ){
            msg = msg1 + msg2 + " " + activity.getString(R.string.kb_add_point);
        }
        activity.showToast(msg);

        HashSet<String> items = new HashSet<String>(Arrays.asList(entitledItems));
        recordPurchase(paykey);
        // A fresh task replaces the finished one before the points are credited.
        startPurchaseTask();

        // The same amount goes to the encrypted balance and the monthly total, which
        // saveServerTime later clears at a month change.
        BillingPrefs.addPoint(point, activity);
        BillingPrefs.addMonthlyPoint(point, activity);

        BillingPrefs.saveEntitledItems(entitledItems, activity);

		// Restarts the activity's purchase flow with an empty item code once everything is stored.
		activity.startPurchase("");

    }

    @Override
    public void restartPurchase(String itemCode) {
        // Forwards the item code to the current task's payment step.
        purchaseTask.startPayment(itemCode);
    }

    @Override
    public void initialize() {
        startPurchaseTask();
        queryItemDetails();
    }

    @Override
    public void cancel() {
        // Cancelling restarts the payment step with an empty item code.
        purchaseTask.startPayment("");
    }
}

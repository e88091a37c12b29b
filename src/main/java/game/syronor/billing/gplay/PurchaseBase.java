/*
 * Base for purchase flows. Its hook methods are empty for subclasses, and onResult works on the
 * shared ready flag and lastItem. onResult acts as a two-step switch. The first zero result whose
 * items equal lastItem, with no spares, clears ready and calls launchPurchase. The next such
 * result calls onDone.
 */
package game.syronor.billing.gplay;

import android.app.Activity;

import game.syronor.billing.http.HttpTask;

public class PurchaseBase{
	
    private Activity activity;
    private HttpTask task;
	private String itemCode = "";
	private String lastItem;
	private String packageName;
	private boolean ready;
    public PurchaseBase(Activity activity,String last){
    	this.activity = activity;
    	ready = true;
    	lastItem = last;
    	packageName = activity.getPackageName();
    }
	
	public void onItems(String[] items){
		//課金アイテム取得.
	}
	
	/**
	 * Any other result stores the new items in lastItem, resets ready and passes split lists to
	 * onDetails. Splitting "" gives a one-element array holding "".
	 */
	public void onResult(int paid,String items4,String spareDB){
		if(paid == 0 && items4.equals(lastItem) && spareDB.equals("")){
			//0の場合続いて返す.
			if(ready){
				ready = false;
				launchPurchase();
			}else{
				ready = true;
				onDone();
			}
		}else{
			lastItem = items4;
			String[] items = items4.split(",", 0);
			String[] spares = spareDB.split(",", 0);
			ready = true;
			onDetails(paid,items,items4,spares);
		}
	}
	
	public void onDetails(int paid,String[] items,String allItems,String[] spareDB){
		//支払いが行っている場合.
	}
	
	public void onError(String error){
		//アイテムを取得中にエラーが発生した場合.
	}
	public void launchPurchase(){
		//課金アクティビティを立ち上げる場合にここから呼び出す.
	}
	public void onDone(){
		//未処理の支払いがない場合に呼ばれる.
		
	}

	public void onStart(){
		//処理を立ち上げるときに呼び出す.
		
	}
	
	public void cancelTask(){
    	if(task != null){
    		task.cancelTask();
    		task = null;
    	}
	}
	
	public void startPurchase(String itemId){
		itemCode = itemId;
		cancelTask();
	}
	
	public void failWith(String errorstr){
		ready = true;
    	onError(errorstr);
    }
    

}

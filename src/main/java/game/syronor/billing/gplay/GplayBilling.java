/*
 * Sends purchases through a separate billing activity and clears locally stored purchase records
 * once results arrive. startPurchase and onItems fill itemIds and launch that activity with
 * startActivityForResult. onItems first checks the network and fails with NOTACCESS when offline.
 * onStart rebuilds a result from the PrefStore backup string and passes it to onResult, which
 * compares the items with lastItem using containsAll. Both onDone and onDetails reset the stored
 * flag and clear the records, so either outcome empties the backup.
 */
package game.syronor.billing.gplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import game.syronor.billing.gplay.inapp.PrefStore;
import game.syronor.billing.gplay.inapp.syronorBillingV3Act;

public class GplayBilling extends PurchaseBase {

	private String itemIds = "";
    private boolean ready2;
    private Activity activity;
 	private String packageName2;
 	private String lastItem;
	
	public GplayBilling(Activity activity,String last) {
		super(activity,last);
		this.activity = activity;
    	ready2 = true;
    	lastItem = last;
    	packageName2 = activity.getPackageName();
		
	}
	
	@Override
	public void onDone(){
		//保存済みの購入記録を消去する.
		PrefStore prefStore = new PrefStore(activity,packageName2);
    	prefStore.setFlag(false);
    	prefStore.clearRecords();
	}
	
	@Override
	public void onResult(int paid,String items4,String spareDB){

	    Log.i("BillingV3Main","pay result="+Integer.toString(paid)+",item1-"+items4+",item2-"+spareDB);
//支払い完了した場合.
		if(paid == 0 && containsAll(lastItem,items4) && spareDB.equals("")){
			onDone();
		}else{
			lastItem = items4;
			String[] items = items4.split(",", 0);
			String[] spares = spareDB.split(",", 0);
			ready2 = true;
			onDetails(paid,items,items4,spares);
		}
	}
	
	@Override
	public void onDetails(int paid,String[] items,String allItems,String[] spareDB){
		//支払いが行っている場合.
		PrefStore prefStore = new PrefStore(activity,packageName2);
		prefStore.setFlag(false);
		prefStore.clearRecords();
	}
	
	@Override
	public void onError(String error){
		//アイテムを取得中にエラーが発生した場合.
	}
	
	@Override
	public void onItems(String[] items){
		//GET_ITEM_LIST,item_1,item_2,というフォーマットでitemListを作成.
		itemIds = "GET_ITEM_LIST,";
	    // Example: items {a,b} give "GET_ITEM_LIST,a,b," with a trailing comma.
	    for(int i = 0; i < items.length; i++){
	    	itemIds = itemIds + items[i] + ",";
	    }
	    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    if(networkInfo != null && networkInfo.isConnected()){
	        launchPurchase();
	    }else{
	    	//エラー名 : NOTACCESS
	    	failWith("NOTACCESS");
	    }
		
		//課金アイテム取得.
	}
	
	
	/**
	 * Empty entries on both sides are skipped, and the parameter shadows the lastItem field.
	 * Example: lastItem "a,b" with items4 "b,a" gives true. With items4 "a,c" it gives false,
	 * because c matches nothing. An empty items4 gives true, and an empty lastItem with a
	 * non-empty items4 gives false.
	 */
	public boolean containsAll(String lastItem, String items4) {
		boolean ret = true;
		if(items4.equals("") || items4 == null){
			//今回の項目が空の場合は一致とみなす.
			ret = true;
		}else{
	    	if(lastItem.equals("") || lastItem == null){
		    	ret = false;
	    	}else{
	    		String[] lastItems = lastItem.split(",", 0);
	    		String[] items = items4.split(",", 0);
                for(String item : items){
                   if(item.equals(""))continue;
            	   for(String lastItem2 : lastItems){
                       if(lastItem2.equals(""))continue;
                       if(item.equals(lastItem2)){
	            			ret = true;
	            			break;
	            		}else{
	            			ret = false;
	            		}
	            	}
            	   if(!ret)break;
                }
            }
    	}
		return ret;
	}

	/**
	 * Launches the billing activity instead of cancelling anything, so startPurchase opens it with
	 * the raw itemId as itemIds.
	 */
	@Override
	public void cancelTask(){
		launchPurchase();
	}
	
	@Override
	public void startPurchase(String itemId){
		itemIds = itemId;
		cancelTask();
	}
	
	@Override
	public void onStart(){
		//リクエストの開始時に呼び出す.
		String dlContent = new PrefStore(activity,packageName2).getBackup();
		Log.i("BillingV3Main","pay result="+dlContent);

	    Log.i("BillingV3Main","dlContent="+lastItem);
		int resultNum = 0;
		String validItemIds = "";
		// A record of the form name=count adds count to the total, and a non-numeric count adds 0.
		// Any other record joins the item list. Example: "a,b=2,c=1" gives onResult(3, "a", "").
		// An empty backup gives onResult(0, "", ""), which ends in onDone.
		String[] records = dlContent.split(",", 0);
		for(String record : records){
			if(record.indexOf("=") != -1){
				String[] resultArr = record.split("=", 0);
				int result = 0;
				try{
	    			result = Integer.parseInt(resultArr[1]);
				}catch (NumberFormatException e){
					result = 0;
				}
				resultNum += result;
			}else{
				if(validItemIds.equals("")){
					validItemIds += record;
				}else{
					validItemIds += ","+record;
				}
					
			}
		}
		onResult(resultNum,validItemIds,"");
	}
	
	@Override
	public void failWith(String errorstr){
		ready2 = true;
		onError(errorstr);
    }
	
	@Override
	public void launchPurchase(){
		//アイテムIDをIntentで渡す.
    	Intent intent = new Intent(activity.getApplicationContext(), syronorBillingV3Act.class);
        // The item list travels as this extra, and the outcome comes back to the activity's
        // onActivityResult with request code 0.
        intent.putExtra("SYRONOR_ITEM_ID", itemIds);
    	activity.startActivityForResult(intent, 0);
	}


}

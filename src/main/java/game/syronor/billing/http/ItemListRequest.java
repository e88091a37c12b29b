/*
 * Fetches the purchasable item list for this app's package and reports it through abstract
 * callbacks that subclasses implement. requestItems checks connectivity and sends a GET through an
 * HttpTask. A non-empty reply other than ERR is split on commas and handed to processItems. An
 * offline device, an empty reply and an ERR reply reach onItemError as NOTACCESS, ACCESSERROR and
 * ERR.
 */
package game.syronor.billing.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class ItemListRequest{
    private Activity activity;
    private HttpTask httpTask;
    private String packageName;
    public ItemListRequest(Activity activity){

    	this.activity = activity;
    	packageName = activity.getPackageName(); 
    }
	public abstract void onItemsAvailable(int num,String[] itemlist,int[] pricelist,int[] spareslist);
	public abstract void onItemError(String errorstr);
	public abstract void onItemsPurchased(int num, String[] itemlist, int[] pricelist, int[] spareslist);


	/**
	 * Each entry is name=price=spares, and an entry with a different field count leaves null and 0
	 * at its index. Example: "a=100=2","b=200=0" gives onItemsPurchased(2, [a,b], [100,200],
	 * [2,0]). It also gives onItemsAvailable(1, [a,null], [100,0], [2,0]), because only entries
	 * with spares above zero are packed to the front. The count tells how many slots are filled.
	 */
	private void processItems(String[] items){
    	int num = items.length;
    	String[] availableItems = new String[num];
    	int[] availablePrices = new int[num];
    	int[] availableSpares = new int[num];
    	
    	String[] listedItems = new String[num];
    	int[] listedPrices = new int[num];
    	int[] listedSpares = new int[num];
    	
    	int availableCount = 0;
    	
    	for(int i = 0; i < num; i++){
    		//0-item . 1-price . 2-spares
    		String[] fields = items[i].split("=", 0);
    		if(fields.length == 3){
    			if(Integer.parseInt(fields[2]) > 0){
	    			availableItems[availableCount] = fields[0];
	    			availablePrices[availableCount] = Integer.parseInt(fields[1]);
	    			availableSpares[availableCount] = Integer.parseInt(fields[2]);
	    			availableCount++;
    			}
    			listedItems[i] = fields[0];
    			listedPrices[i] = Integer.parseInt(fields[1]);
    			listedSpares[i] = Integer.parseInt(fields[2]);
    		}
    	}
		onItemsPurchased(num,listedItems,listedPrices,listedSpares);
    	onItemsAvailable(availableCount,availableItems,availablePrices,availableSpares);
    }
	
	public void requestItems(){
		//タイトルID取得.
		String cgi = "https://billing.game-store.example/app/item/getitemlist.php?pname="+packageName;
	    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    if(networkInfo != null && networkInfo.isConnected()){
	        httpTask = new HttpTask(activity,cgi,false){
	        	@Override
	        	public void onResult(String response){
	        		// A GET that fails, or gets a status of 400 or above, yields an empty body and
	        		// arrives here as ACCESSERROR.
	        		if(response != null && !response.equals("") ){
            			if(response.equals("ERR")) onItemError(response);
            			else {
            				String[] items = response.split(",", 0);
            				//購入課金アイテムの取得.
            				processItems(items);
            			}
	        		}else{
	        			//アクセス時にエラーがあれば通信エラー.
        				onItemError("ACCESSERROR");
	        		}
	        	}
	        };
	        httpTask.execute("start");
	    }else{
	    	//通信が出来ない場合はオフラインエラー.
        	onItemError("NOTACCESS");
	    }

	}}

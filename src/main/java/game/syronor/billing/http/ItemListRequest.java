package game.syronor.billing.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Fetches this package's item list from the server and reports it through the abstract callbacks.
 */
public abstract class ItemListRequest{
    private Activity activity;
    private HttpTask httpTask;
    private String packageName;
    public ItemListRequest(Activity a){

    	activity = a;
    	packageName = activity.getPackageName(); 
    }
	public abstract void onItemsAvailable(int num,String[] itemlist,int[] pricelist,int[] spareslist);
	public abstract void onItemError(String errorstr);
	public abstract void onItemsPurchased(int num, String[] itemlist, int[] pricelist, int[] sparestlist);


	/**
	 * Each entry has the form "name=price=spares". onItemsPurchased gets all num slots by
	 * position, and malformed entries stay null/0. onItemsAvailable gets only entries with spares
	 * > 0, packed to the front, with their count. Example: "a=100=2","b=50=0" gives available 1
	 * [a] and purchased 2 [a,b].
	 */
	private void processItems(String[] items){
    	int num = items.length;
    	String[] aItems = new String[num];
    	int[] aPrices = new int[num];
    	int[] aSpares = new int[num];
    	
    	String[] aItems2 = new String[num];
    	int[] aPrices2 = new int[num];
    	int[] aSpares2 = new int[num];
    	
    	int index = 0;
    	
    	for(int i = 0; i < num; i++){
    		//0-item . 1-price . 2-spares
    		String[] itemstr = items[i].split("=", 0);
    		if(itemstr.length == 3){
    			// A non-numeric price or spares field throws NumberFormatException here.
    			if(Integer.parseInt(itemstr[2]) > 0){
	    			aItems[index] = itemstr[0];
	    			aPrices[index] = Integer.parseInt(itemstr[1]);
	    			aSpares[index] = Integer.parseInt(itemstr[2]);
	    			index++;
    			}
    			aItems2[i] = itemstr[0];
    			aPrices2[i] = Integer.parseInt(itemstr[1]);
    			aSpares2[i] = Integer.parseInt(itemstr[2]);
    		}
    	}
		onItemsPurchased(num,aItems2,aPrices2,aSpares2);
    	onItemsAvailable(index,aItems,aPrices,aSpares);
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
	        		if(response != null && !response.equals("") ){
            			// Only the exact body "ERR" is reported as an error. Any other non-empty
            			// body is parsed as a list.
            			if(response.equals("ERR") && !response.equals("=")) onItemError(response);
            			else {
            				// For example, "a=100=2,b=50=0" gives two entries.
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

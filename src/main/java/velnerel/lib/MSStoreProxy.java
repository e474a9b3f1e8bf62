/*
 * Receives store purchase callbacks and forwards them to the MSNetwork in NL. A completed purchase
 * sends a RECORD charge packet with nPrice and strPID, while an already-owned item or a failed
 * close resets NL's timeout.
 */
package velnerel.lib;

public class MSStoreProxy
{
	public MSNetwork NL;	
	public int		nPrice;
	public String	strPID;	
	public int		nType;
	
	public boolean	bConsumable;
	public String	strItemName;
	public boolean	bSubscription;
	public boolean	bCheckOnly;
	boolean			bSuccess;
	
	public MSStoreProxy()
	{
		NL = null;
		bConsumable = true;
		strItemName = "";
		bSubscription = false;
		bCheckOnly = false;
	}
	
	public void onItemAlreadyPurchased() {
		NL.resetTimeout();	
	}
	
	public void onItemPurchaseComplete(String productId, String transactionId) {
		if(NL != null)
			NL.sendServerChargePacket("RECORD", nPrice, strPID);	
	}
	
	public void onSubscriptionResult(boolean bStatus, String strReason, String strValue) {
	}
	
	public void onClose(boolean bSuccess) {
		if(!bSuccess && NL != null)
			NL.resetTimeout();	
	}
}

/*
 * Static entry points that the Unity side calls with an integer command and a serialized
 * UnityMessage string to reach the HSPCGP promotion API. The getter methods run synchronously and
 * return a String: a number turned into text, a field value, or a serialized list, and null when
 * the command is unknown or there is no data. hspCgpCall starts asynchronous checks, and each
 * callback sends its result back through UnityMessage.sendMessage with the caller's handle.
 * PromotionItem objects cross the boundary as integer handles resolved through ObjectManager, and
 * enums cross as small integers.
 */
package com.milevo.hsp.deprecated;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.cgp.HSPCGP;
import com.ixrorio.hsp.cgp.constant.CGPType.ShapeType;
import com.ixrorio.hsp.cgp.model.PromotionItem;
import com.ixrorio.hsp.cgp.model.PromotionState;
import com.milevo.hsp.unity.ObjectManager;
import com.milevo.hsp.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HspCgp {
    /**
     * The command selects the HSPCGP call; values outside 0 to 7 return null without calling
     * anything.
     */
    static public String hspCgpGet(int cmd, String msgs) {
    	String result = null;
    	UnityMessage message = new UnityMessage();
    	message.setMessage(msgs);
    	
        switch(cmd) {
        
        case 0:
        	result = String.valueOf( HSPCGP.launchPromotion(UnityPlayer.currentActivity) );
            break;            
        case 1:
        	result = String.valueOf( HSPCGP.completePromotion(UnityPlayer.currentActivity.getApplicationContext()));
            break;
        case 2:
        	result = String.valueOf( HSPCGP.completeInstallPromotion(UnityPlayer.currentActivity.getApplicationContext()));
            break;
        case 3:
        	{   
        		// Converts the integer sent from Unity into a shape: 1 is ENDING, 2 is FREECHARGE,
        		// and any other number, including 0, stays NORMAL.
        		ShapeType shapeTypeValue = ShapeType.NORMAL;
        		int shapeTypeNum = message.getIntValue();
        		if (shapeTypeNum == 1)	shapeTypeValue = ShapeType.ENDING;
        		else if (shapeTypeNum == 2)	shapeTypeValue = ShapeType.FREECHARGE;
	        	List<PromotionItem> itemListObj = HSPCGP.getPromotionInfo(shapeTypeValue);
	        	
	            // When no list is available the result stays null; otherwise the items are
	            // serialized into a new message whose text is returned.
	            if (itemListObj != null) {
           		 	UnityMessage amsg = new UnityMessage();        	 
		                amsg.addObjectList(itemListObj);	                
		                result = amsg.getMessage();
	            }
        	} 
              
            break;            
        case 4:
        	// Cases 4 to 6 look up the item by the integer handle in the message; an object of
        	// another type throws ClassCastException at this cast.
        	result = String.valueOf( HSPCGP.launchPromotion(UnityPlayer.currentActivity, 
        			(PromotionItem)ObjectManager.getObject(message.getIntValue())) );
            break;            
        case 5:
        	result = String.valueOf( HSPCGP.completePromotion(UnityPlayer.currentActivity.getApplicationContext(), 
        			(PromotionItem)ObjectManager.getObject(message.getIntValue())) );
            break; 
        case 6:
        	result = String.valueOf( HSPCGP.completeInstallPromotion(UnityPlayer.currentActivity.getApplicationContext(), 
        			(PromotionItem)ObjectManager.getObject(message.getIntValue())) );
            break;
        case 7:
        	result = String.valueOf( HSPCGP.launchPromotionListInWeb(UnityPlayer.currentActivity) );
            break;
        default:
        	break;
        }
        return result;
    }
    
    /**
     * Returns at once; results arrive later in the callbacks, which send them to Unity using the
     * handle captured here.
     */
    static public void hspCgpCall(final int cmd, final int handle, final String msgs) {
    	UnityMessage message = new UnityMessage();
    	message.setMessage(msgs);
    	
        switch(cmd) {
        
        case 0:
            HSPCGP.checkPromotion( UnityPlayer.currentActivity.getApplicationContext(), new HSPCGP.CheckPromotionCB() {
				public void onCheckPromotion(HSPResult hspresult,
						Object object, PromotionState state) {
					UnityMessage msg = new UnityMessage("onPromotionCheck");
					// State encoding sent to Unity: 1 means CGP_PROMOTION_EXISTS, 2 means
					// CGP_REWARD_REQUIRED, and any other state, including null, is 0.
					int i = 0;
					if (state == PromotionState.CGP_PROMOTION_EXISTS)	i = 1;
					else if (state == PromotionState.CGP_REWARD_REQUIRED)	i = 2;
					msg.addIntValue(i);
					msg.sendMessage(handle, hspresult);
				}
        	});
                        
            break;
        case 1:
        	// The key and value for the custom data are both read from the incoming message before
        	// sendCustomData runs.
        	String key = message.getStringValue();
        	Long value = message.getLongValue();
        	
        	HSPCGP.sendCustomData( key, value,
                    new HSPCGP.HSPSendCustomDataCB() {	
				public void onSendCustomData(HSPResult hspresult) {
					UnityMessage msg = new UnityMessage("onPromotionCustomDataSend");
					msg.sendMessage(handle, hspresult);
				}
            });
        	
            break;      
        case 2:
            HSPCGP.checkPromotion( UnityPlayer.currentActivity.getApplicationContext(), new HSPCGP.CheckPromotionMapCB() {
				public void onCheckPromotion(HSPResult hspresult, Object object,
						HashMap<ShapeType, PromotionState> promoStateHashMap) {
					UnityMessage msg = new UnityMessage("onPromotionMapCheck");
					
					// Message layout: the entry count, then one shape code and one state code per
					// entry, using the same 0/1/2 encodings as elsewhere. For example, {ENDING:
					// CGP_REWARD_REQUIRED} is sent as 1, 1, 2, and a null map is sent as a single
					// 0.
					if (promoStateHashMap != null) {
						msg.addIntValue(promoStateHashMap.size());
						// HashMap iteration order is not defined, so the order of the pairs can
						// vary between calls.
						Iterator it = promoStateHashMap.keySet().iterator();
						while (it.hasNext()) {
							ShapeType key = (ShapeType) it.next();
							int iKey = 0;
							
							if (key == ShapeType.ENDING)	iKey = 1;
							else if (key == ShapeType.FREECHARGE)	iKey = 2;
							int value = 0 ;

							msg.addIntValue(iKey);
							if (promoStateHashMap.get(key) == PromotionState.CGP_PROMOTION_EXISTS) value = 1;
							else if (promoStateHashMap.get(key) == PromotionState.CGP_REWARD_REQUIRED) value = 2;
							msg.addIntValue(value);
						}
					} else
						msg.addIntValue(0);
					msg.sendMessage(handle, hspresult);
				}
				            	
            });
        	
            break; 
        default:
        	break;
        }
    }
    
    /**
     * Reads fields of the current promotion by command number and returns null when there is no
     * promotion or the command is outside 0 to 15.
     */
    static public String hspPromoInfoGet(int cmd, String msgs) {
    	String result = null;
    	
    	// getPromotionInfo() is called again in each case, so the value read comes from whatever
    	// it returns at that moment.
    	if (HSPCGP.getPromotionInfo() !=null ) {
	        switch(cmd) {
	        
	        case 0:
	        	// Numeric fields are turned into text with String.valueOf, and string fields are
	        	// returned as they are, so they may be null.
	        	result = String.valueOf( HSPCGP.getPromotionInfo().getPromotionId());
	            break;            
	        case 1:
	        	result = String.valueOf( HSPCGP.getPromotionInfo().getTypeCode());
	            break;
	        case 2:
	        	result =  HSPCGP.getPromotionInfo().getEventUrl();
	            break;
	        case 3:
	        	result =  HSPCGP.getPromotionInfo().getRewardCode();
	            break;            
	        case 4:
	        	result = String.valueOf( HSPCGP.getPromotionInfo().getRewardValue() );
	            break;
	        case 5:
	        	result = HSPCGP.getPromotionInfo().getBubbleText();
	            break;
	        case 6:
	        	result =  HSPCGP.getPromotionInfo().getButtonUrl();
	            break;
	        case 7:
	        	result =  HSPCGP.getPromotionInfo().getPromotionBannerPortUrl();
	            break;
	        case 8:
	        	result = HSPCGP.getPromotionInfo().getPromotionBannerLandUrl();
	            break;
	        case 9:
	        	result =  HSPCGP.getPromotionInfo().getEventUrl_install();
	            break;            
	        case 10:
	        	result = HSPCGP.getPromotionInfo().getRewardCode_install();
	            break;
	        case 11:
	        	result =  String.valueOf( HSPCGP.getPromotionInfo().getRewardValue_install() );
	            break;
	        case 12:
	        	result =  HSPCGP.getPromotionInfo().getBubbleText_install();
	            break;
	        case 13:
	        	result = HSPCGP.getPromotionInfo().getButtonUrl_install();
	            break;
	        case 14:
	        	result =  HSPCGP.getPromotionInfo().getPromotionBannerPortUrl_install();
	            break;
	        case 15:
	        	result =  HSPCGP.getPromotionInfo().getPromotionBannerLandUrl_install();
	            break;                        
	        default:
	        	break;
	        }
    	}
        return result;
    }
    
    /**
     * The message carries an ObjectManager handle; a missing object or one that is not a
     * PromotionItem gives null for every command.
     */
    static public String hspPromoItemGet(int cmd, String msgs) {
    	String result = null;
    	UnityMessage message = new UnityMessage();
    	message.setMessage(msgs);
    	
    	Object object = ObjectManager.getObject(message.getIntValue());
    	PromotionItem item = null;
    	if (object != null && object instanceof PromotionItem) {
    		item = (PromotionItem)object;
	        switch(cmd) {
	        
	        // Commands 0 to 9 each select one item field; numeric ones are turned into text, and
	        // any other command returns null.
	        case 0:
	        	result = String.valueOf( item.getPromotionId());
	            break;            
	        case 1:
	        	result = String.valueOf( item.getPromotionType());
	            break;
	        case 2:
	        	result = String.valueOf( item.getTypeCode());
	            break;            
	        case 3:
	        	result =  item.getEventUrl();
	            break;
	        case 4:
	        	result =  item.getRewardCode();
	            break;           
	        case 5:
	        	result =  String.valueOf( item.getRewardValue() );
	            break;
	        case 6:
	        	result = item.getBubbleText();
	            break;
	        case 7:
	        	result =  item.getButtonUrl();
	            break;
	        case 8:
	        	result =  item.getPromotionBannerPortUrl();
	            break;
	        case 9:
	        	result = item.getPromotionBannerLandUrl();
	            break;
	        default:
	        	break;
	        }
    	}
        return result;
    }  
}

/*
 * Turns raw server response strings and JSON objects into success flags, chat and in-app message
 * models, and saved settings. Most methods first require HTTP 200 and then call
 * isValidAPIResponse, which checks a version-specific success field, before reading further keys.
 * JSON errors are logged and turned into false or null. parseReportAddResponse is the exception:
 * it throws on a non-200 status. Campaign data flows from parseAndSaveCampaignInfo through
 * parseInAppCampaign for each item into MoEDAO. parseSmartTriggerResponse reuses
 * parseInAppCampaign for the first campaign only.
 */
package com.moe.pushlibrary.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.exceptions.APIFailedException;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.models.UnifiedInboxMessage;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses responses from server.
 */
final class MoEParser
{
	/**
	 * Read once when the class loads and gates the debug logging below. The error logs in
	 * parseImageUploadResponse and parseChatSyncResponse are not gated and always log.
	 */
	private static final boolean DEBUG = MoEHelperUtils.isDebugEnabled();

	/**
	 * Private constructor, since the class only offers static methods.
	 */
	private MoEParser(){

	}


	/**
	 *
	 * @param responseCode
	 * @return true is returned responseCode is 200
	 */
	static boolean isHttpStatusOk( final int responseCode ){
		//Check for 200 OK
		return HttpURLConnection.HTTP_OK ==  responseCode ;
	}

	/**
	 * V1 responses succeed only when "result" is "OK", and every other version needs "status"
	 * equal to "success". A null or empty body, invalid JSON or a missing key leaves result false.
	 * For example, {"status":"success"} checked as V1 fails because getString("result") throws.
	 */
	static boolean isValidAPIResponse( final String response ,
		MoERestClient.API_VERSION appVersion){
		boolean     result ;
		result = false ;
		if (!TextUtils.isEmpty(response)) {

			try {
				JSONObject responseObj = new JSONObject(response);

				if (MoERestClient.API_VERSION.V1 == appVersion) {
					final String responseCheck = responseObj.getString
							("result");
					if ("OK".equals(responseCheck)) {
						result = true;
					}else{
						result = false;
					}
				}
				else {
					final String responseCheck = responseObj.getString
							("status");
					if ("success".equals(responseCheck)) {
						result = true;
					}else{
						result = false;
					}
				}

			} catch (JSONException e) {

				if (DEBUG)
				Log.e (MoEHelper.TAG ,
						"Error parsing json : isValidAPIResponse", e);
			}
		}

		return result ;
	}

	/**
	 * Needs both a non-empty body and HTTP 200 before the body itself is checked.
	 */
	static boolean parseRegistrationResponse(final String response ,
									   final int responseCode, MoERestClient.API_VERSION apiVersion){
		boolean result = false;
		if ( ! TextUtils.isEmpty (response) && isHttpStatusOk (responseCode) ) {
			result = isValidAPIResponse (response , apiVersion);
		}
		return result;
	}

	/**
	 * Same rule as parseRegistrationResponse: an error status yields false even when the body
	 * reports success.
	 */
	static boolean parseGeoFenceHitResponse(final String response,
											final int responseCode, MoERestClient.API_VERSION apiVersion) {
		boolean result = false;
		if ( ! TextUtils.isEmpty (response) && isHttpStatusOk (responseCode) ) {
			result = isValidAPIResponse (response , apiVersion);
		}
		return result;

	}

	/**
	 *Parse and return if report add was successfull
	 * @param response Response for Report add
	 * @param responseCode http statuscode
	 * @return true if result is received as success else false
	 * @throws APIFailedException if the http status is not 200
	 */
	static boolean parseReportAddResponse( final String response ,
		final int responseCode, MoERestClient.API_VERSION appVersion)
			throws APIFailedException {
		boolean result = false;

		// An empty body returns false before the status is examined, so an empty 500 response does
		// not throw. Only a non-empty body with a non-200 code raises APIFailedException.
		if (! TextUtils.isEmpty(response)) {
			if ( ! isHttpStatusOk(responseCode) ) {
				throw new APIFailedException("Getting : " + responseCode );
			}
			if (isValidAPIResponse(response , appVersion )) {
				if (DEBUG)
				Log.d(MoEHelper.TAG,
						"MoEParser:parseReportAddResponse:Valid response From server.. stored report");
				result = true;
			}
		}
		return result;
	}


	static boolean parseChatResponse(final String response,
	final int responseCode, MoERestClient.API_VERSION appVersion){
		// Status is checked first. A 200 with an empty body still returns false because
		// isValidAPIResponse rejects it.
		boolean result = isHttpStatusOk(responseCode) ;
		if ( ! result ) {
			return result;
		}
		result = isValidAPIResponse (response , appVersion );
		return result ;
	}

	/**
	 * Fills serverUri and blobId on the caller's own document from the "url" and "id" keys and
	 * returns that same object. A non-200 status, a failed success check or a missing key returns
	 * null instead. Fields already set before the failure stay on the passed object.
	 */
	static UnifiedInboxMessage parseImageUploadResponse(final String response,
		final int responseCode, MoERestClient.API_VERSION appVersion,
			UnifiedInboxMessage document)
	{
		UnifiedInboxMessage responseDocument = document ;

		boolean result = isHttpStatusOk(responseCode) ;
		if ( ! result ) {
			responseDocument = null ;
			return responseDocument ;
		}
		try {
			if( isValidAPIResponse (response , appVersion ) )
			{
				JSONObject responseObj = new JSONObject (response) ;
				responseDocument.serverUri = responseObj.getString("url") ;
				responseDocument.blobId = responseObj.getString("id") ;
			}
			else
			{
				responseDocument = null ;
			}
		}catch (JSONException e)
		{
			Log.e (MoEHelper.TAG,
				"MoEParser: parseImageUploadResponse", e);
			responseDocument = null ;
		}
		return responseDocument ;
	}




	/**
	 * Returns null, not an empty list, in several cases: a non-200 status, a failed success check,
	 * a missing or empty "ChatMessages" array, or any JSON error. One malformed message discards
	 * the whole batch.
	 */
	static ArrayList<UnifiedInboxMessage> parseChatSyncResponse(final String response,
			final int responseCode,Context context, MoERestClient.API_VERSION appVersion)
	{
		ArrayList<UnifiedInboxMessage> list = null ;
		boolean result = isHttpStatusOk(responseCode) ;
		if ( ! result ) {
			list = null ;
			return list ;
		}
		try {
			if( isValidAPIResponse (response , appVersion ) )
			{
				JSONObject responseObj = new JSONObject (response) ;
				if( responseObj.has("ChatMessages")==false) return null ;

				JSONArray chatMessages = responseObj.getJSONArray("ChatMessages") ;
				if( chatMessages == null ) return null ;
				int size = chatMessages.length() ;
				if( size == 0 ) return null ;
				list = new ArrayList<UnifiedInboxMessage>() ;
				//Set last sync time
				ConfigurationProvider.getInstance().setLastChatUpdatedNow(context);

				// The sync time is already stored at this point, so it stays updated even if a
				// later message fails and null is returned.
				for( int index = 0 ; index < size ; ++ index )
				{
					UnifiedInboxMessage unified = new UnifiedInboxMessage() ;
					JSONObject message = chatMessages.getJSONObject(index) ;
					if (DEBUG)
					Log.d(MoEHelper.TAG,"MoEParser:parsing: "+message.toString()) ;
					unified.msg_id = message.getString("msg_id") ;
					// messageType picks the branch below. The "timestamp" string holds seconds and
					// is multiplied by 1000, so "1500000000" becomes 1500000000000 ms.
					unified.messageType = message.getInt("message_type") ;

					//turn it into milli seconds
					unified.gtime = Long.parseLong (message.getString("timestamp")) * 1000 ;


					// 2: picture message, 3: voice message
					if( unified.messageType == 2 )
					{
						// For picture messages "pics" must exist, or getJSONArray throws and the
						// whole sync returns null. Only the first picture's id and url are kept.
						JSONArray pics = message.getJSONArray("pics") ;
						if( pics != null && pics.length() > 0 )
						{
							JSONObject picture = pics.getJSONObject(0) ;
							unified.blobId = picture.getString("id") ;
							unified.serverUri = picture.getString("url") ;
						}

					}
					else if( unified.messageType == 3 )
					{
						// Same as pictures: "voicenotes" is required and only its first entry is
						// used.
						JSONArray voiceArray = message.getJSONArray("voicenotes") ;
						if( voiceArray != null && voiceArray.length() > 0 )
						{
							JSONObject voice = voiceArray.getJSONObject(0) ;
							unified.blobId = voice.getString("id") ;
							unified.serverUri = voice.getString("url") ;
						}

					}
					else
					{
						// Other types keep the full message JSON text in details; the media
						// branches do not set details here.
						unified.details = message.toString() ;
					}
					if (message.has("linkify")) {
						JSONObject linkify = message.getJSONObject("linkify") ;
						if( linkify != null )
						{
							unified.linkify = linkify.toString() ;
						}
					}
					// The TTL below adds 90 days, which is 7,776,000,000 ms. The 1000l long
					// literal keeps the product in long arithmetic, since that value exceeds the
					// int range.
					unified.setTimestamp(unified.gtime);
					//Setting ttl as message time + 90 days
					unified.msgTtl = unified.gtime + 1000l * 60 * 60 * 24 * 90  ;
					// author is required, so a message without it fails the whole batch.
					unified.author = message.getString("author") ;

					list.add(unified) ;
				}

			}
			else
			{
				list = null ;
			}
		}catch (JSONException e)
		{
			Log.e (MoEHelper.TAG,
					"MoEParser: parseChatSyncResponse", e);
			list = null ;
		}
		return list ;
	}


	/**
	 * Applies each optional section in order: trigger events, in-app delay, the global debug flag,
	 * then campaigns. Returns true only when "campaign_info" is present, even if its array is
	 * empty. An exception midway returns false but keeps settings already saved.
	 */
	static boolean parseAndSaveCampaignInfo(final JSONObject responseObj,final Context context){

		try {
			if (responseObj.has("event_list")){
				String eventList = parseEventsInfo(responseObj);
				// An empty event list yields "" and a parse error yields null, and both skip
				// saving.
				if(!TextUtils.isEmpty(eventList))
					ConfigurationProvider.getInstance().saveSmartTriggerList(context,eventList);
			}

			if(responseObj.has("minimum_delay_bw_inapps"))	{
				// The value is multiplied by 60 before saving, so 5 is stored as 300.
				ConfigurationProvider.getInstance()
				.setInAppDelayDuration(context,responseObj.getInt("minimum_delay_bw_inapps") * 60 );
			}

			if ( responseObj.has("debug") ){
				 // Overwrites the static MoEHelper.APP_DEBUG flag for the whole process.
				 MoEHelper.APP_DEBUG = responseObj.getBoolean("debug") ;
			}

			if ( responseObj.has("campaign_info") ) {
				JSONArray campaignArr = responseObj.getJSONArray("campaign_info");
				InAppMessage inapp;
				if (campaignArr != null && campaignArr.length() > 0) {
					int campaignArrCount = campaignArr.length();
					ArrayList<InAppMessage> campaigns = new ArrayList<InAppMessage>();
					for (int i = 0; i < campaignArrCount; i++) {
						JSONObject campaignItem = campaignArr.getJSONObject(i);
						inapp = parseInAppCampaign(campaignItem);
						// Campaigns that fail parsing come back null and are skipped, so one bad
						// item does not block the rest.
						if (inapp != null) {
							campaigns.add(inapp);
						}
					}
					// The DAO is called only for a non-empty array.
					MoEDAO.getInstance(context).addOrUpdateInApps(campaigns,context);
				}
				return true;
			}
		} catch (Exception e) {
			if (DEBUG)
			Log.e (MoEHelper.TAG,
					"MoEParser: parseAndSaveCampaignInfo error ", e);
		}
		return false;
	}

	@Nullable
	static InAppMessage parseInAppCampaign(@NonNull JSONObject campaignItem) {
		InAppMessage inappMessage = null;
		try {
			if (DEBUG)
			Log.d(MoEHelper.TAG,"MoEParser: parseInAppCampaign : parsing campaign: "+campaignItem.toString());

			inappMessage = new InAppMessage();

			// campaign id
			inappMessage.rules.campaignId = campaignItem.getString("cid");

			// Inline "content" wins over "widgets", whose array is stored as JSON text. With
			// neither key, content is not set.
			if (campaignItem.has("content"))
				inappMessage.content = campaignItem.getString("content");
			else if (campaignItem.has("widgets"))
				inappMessage.content = campaignItem.getJSONArray("widgets").toString();

			// Align
			inappMessage.setAlignType(campaignItem.optString("align"));

			// type
			inappMessage.setInAppType(campaignItem.optString("type"));
			inappMessage.status = campaignItem.getString("status");
			if (campaignItem.has("ttl"))
				inappMessage.rules.ttl = campaignItem.getLong("ttl");
			if (campaignItem.has("max_times"))
				inappMessage.rules.maxTimes = campaignItem.getInt("max_times");
			// interval is multiplied by 1000, so 30 becomes 30000 in minmumDelay.
			if (campaignItem.has("interval"))
				inappMessage.rules.minmumDelay = campaignItem.getInt("interval")
						* 1000;
			if (campaignItem.has("persistent"))
				inappMessage.rules.persistent = campaignItem.getBoolean("persistent");
			if (campaignItem.has("priority"))
				inappMessage.rules.priority = campaignItem.getInt("priority");

			if (campaignItem.has("context"))
				inappMessage.rules.context = campaignItem.getString("context");
			if (campaignItem.has("auto_dismiss"))
				inappMessage.rules.autoDismiss = campaignItem.getLong("auto_dismiss");

			if (campaignItem.has("cancellable"))
				inappMessage.rules.cancelable  = campaignItem.getBoolean("cancellable");
			if (campaignItem.has("show_only_screen"))
			{
				inappMessage.rules.showOnlyIn = campaignItem.getString("show_only_screen");
				// The literal string "null" from the server is mapped to a real null.
				if (inappMessage.rules.showOnlyIn.equals("null")) inappMessage.rules.showOnlyIn = null;
			}

			if (campaignItem.has("max_times"))
				inappMessage.rules.maxTimes = campaignItem.getInt("max_times");

			if (campaignItem.has("properties"))
			{
				// The whole "properties" object is kept as JSON text in dimStyle.
				JSONObject style = campaignItem.getJSONObject("properties");
				if (style != null)
					inappMessage.dimStyle = style.toString() ;
			}

			if (campaignItem.has("status"))
				inappMessage.status = campaignItem.getString("status") ;
			if (campaignItem.has("last_updated"))
				inappMessage.rules.lastUpdatedTime = campaignItem.getLong("last_updated") ;

		} catch (Exception e) {
			if (DEBUG)
			Log.e(MoEHelper.TAG,
					"MoEParser: parseInAppCampaign error ", e);
			inappMessage = null;
		}
		return inappMessage;
	}

	/**
	 * Only the first element of "campaign_info" is parsed. A missing key, an empty array or any
	 * error yields null.
	 */
	public static  InAppMessage parseSmartTriggerResponse( JSONObject responseObj ){

		InAppMessage inAppMessage = null ;
		try {
			if ( responseObj.has( "campaign_info" ) ) {
				JSONArray campaignArray = responseObj.getJSONArray("campaign_info");

				if ( campaignArray.length() > 0){
					JSONObject inAppJSON = campaignArray.getJSONObject(0);
					inAppMessage = parseInAppCampaign(inAppJSON);
					return inAppMessage ;

				}
			}
		} catch (Exception e) {
			if (DEBUG)
				Log.e (MoEHelper.TAG,
						"MoEParser:parseSmartTriggerResponse ", e);
		}

		return  inAppMessage ;
	}

	/**
	 * Joins the "event_list" strings with semicolons, so ["a","b"] gives "a;b" and an empty array
	 * gives "". A JSON error returns null. A non-string element makes the cast throw
	 * ClassCastException, which is not caught here and reaches parseAndSaveCampaignInfo's catch.
	 */
	private  static String parseEventsInfo(final JSONObject response) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONArray arr = response.getJSONArray("event_list");
			for(int i=0;i<arr.length();i++){
				sb.append((String) arr.get(i));
				if(i!=(arr.length()-1)){
					sb.append(";");
				}
			}
		} catch (JSONException e) {
			if (DEBUG)
			Log.e(MoEHelper.TAG, "MoEParser: parseEventsInfo", e);
			return null;
		}
		return sb.toString();
	}
}

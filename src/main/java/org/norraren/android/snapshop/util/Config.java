/*
 * Holds the constants shared with the web service and with preference storage: endpoint URLs, JSON
 * field names, preference keys and int codes. Every endpoint is SERVICE_URL with a method name
 * appended, so each URL is already a query that later parameters extend with '&'. Several names
 * share a value: KEY_RESULT and KEY_DESC_RESULT are both "result", and PRE_ZONE_ID equals
 * KEY_ZONE_ID, so either name reads the same field.
 */
package org.norraren.android.snapshop.util;

public class Config {

	/**
	 * Ends with an open method parameter, and the constants below complete it by string
	 * concatenation when the class loads.
	 */
	public static final String SERVICE_URL="https://www.shelfsnaps.example/ws-snapshop.php?format=json&method=";

	public final static String URL_CITY =SERVICE_URL+"pwg.snapshop.city";

	public final static String URL_ZONE =SERVICE_URL+"pwg.snapshop.zone";

	public final static String PRE_ZONE ="pre_zone";

	/**
	 * Same string as KEY_ZONE_ID, so a value stored under one name can be read with the other.
	 */
	public final static String PRE_ZONE_ID ="zone_id";
	public final static String KEY_ZONE_ID ="zone_id";

	public final static String URL_INDUSTRY =SERVICE_URL+"pwg.snapshop.industry";

	public final static String PRE_INDUSTRY ="pre_industry";

	public final static String PRE_INDUSTRY_ID ="induustry_id";
	public final static String URL_CATEGORY =SERVICE_URL+"pwg.snapshop.category";
	public final static String PRE_CATEGORY ="pre_category";
	
	public final static String PRE_CATEGORY_RESULT_JSONARRAY ="category_resjosnarray";


	public final static String PRE_CHANNEL_RESULT_JSONARRAY ="channel_res_jsonarray";
	
	public final static String URL_BRAND =SERVICE_URL+"pwg.snapshop.brand";
	public final static String PRE_BRAND ="pre_brand";
	
	
	public final static String PRE_TOUCHPOINT ="pre_touch_point";
	public final static String URL_TOUCHPOINTS =SERVICE_URL+"pwg.snapshop.touchpoint";

	public final static String PRE_DESCPTION_NAME = "description_name";
	
	public final static String PRE_VENUE = "pre_venue";
	public final static String URL_VENUE = SERVICE_URL+"pwg.snapshop.venue";
	
	public final static String PRE_CHANNEL = "pre_channel";
	public final static String URL_CHANNEL = SERVICE_URL+"pwg.snapshop.channel";
	public final static String PRE_SUB_CHANNEL_ID ="channel_id";
	
	
	public final static String PRE_SUB_CATEGORY_ID ="category_id";
	public final static String PRE_TOUCHPOINT_ID ="touch_point_id";
	
	


	/**
	 * These ten codes take each value from 1 to 10 once, declared out of order. ATTRACT to ENGAGE
	 * below continue at 11 to 14, so no two codes in this class share a value.
	 */
	public final static int LOCATION =1;
	public final static int ZONE =3;
	public final static int INDUSTRY =2;
	public final static int DESCPTION=9;
	public final static int CATEGORY=4;
	public final static int BRAND=5;
	public final static int TOUCHPOINT=8;
	public final static int VENUE=6;
	public final static int CHANNEL=7;
	public final static int SUB_CATEGORY=10;



	public final static String URL_LOGIN = SERVICE_URL+"pwg.snapshop.login";
	public final static String KEY_COUNTY_NAME = "country";
	public final static String KEY_REGION_NAME = "region";
	public final static String KEY_CITY_NAME = "city";
	public final static String KEY_COUNTY_ID = "country_id";
	public final static String KEY_REGION_ID = "region_id";
	public final static String KEY_CITY_ID = "city_id";
	public final static String KEY_INDUSTRY_ID = "industry_id";

	public final static String KEY_RESULT_NAME = "name";
	public final static String KEY_RESULT_ID = "id";
	/**
	 * Helper accepts a response only when this field equals KEY_STATUS_OK.
	 */
	public final static String KEY_STATUS = "stat";
	public static final String KEY_USER_ID = "user_id";
	
	public static final String KEY_SUB_CATAGEROIES = "subcategories";
	public static final String KEY_SUB_CHANNEL = "sub";

	public static final String KEY_EMAIL_ID = "email_id";

	public static final String KEY_STATUS_OK = "ok";
	public static final String RATING_VALUE = "rating_value";
	/**
	 * Helper reads the payload object from this key, and SessionService reads its single answers
	 * from it.
	 */
	public static final String KEY_RESULT = "result";
	public static final String KEY_ATTRACT = "attract";
	public static final String KEY_SELL = "sell";
	public static final String KEY_RETAIN = "retain";
	public static final String KEY_ENGAGE = "engage";

	public static final int ATTRACT =11;
	public static final int SELL =12;
	public static final int RETAIN =13;
	public static final int ENGAGE =14;
	
	//submit image details
	public static final String URL_UPLOAD=SERVICE_URL+"pwg.snapshop.images.add";

	public static final String KEY_DESCRPTION = "comment";
	public static final String KEY_REQUEST_JSON_KEY_ZONE = "zones";
	public static final String KEY_REQUEST_JSON_KEY_INDUSTRIES = "industries";
	public static final String KEY_REQUEST_JSON_KEY_CATEGORIES = "categories";
	public static final String KEY_REQUEST_JSON_KEY_BRAND = "brands";
	public static final String KEY_REQUEST_JSON_KEY_TOUCHPOINTS = "touchpoints";
	public static final String KEY_REQUEST_JSON_KEY_VENUES = "venues";

	public static final String KEY_REQUEST_JSON_KEY_CHANNEL = "channels";

	public static final String URL_DESC_TEXT_LIMIT = SERVICE_URL+"pwg.snapshop.description_text_limit" ;
	public static final String KEY_DESC_RESULT = "result";
	
	/**
	 * SessionService appends "&email_id=" and the encoded email to this URL, which works because
	 * SERVICE_URL has already opened the query string.
	 */
	public static final String URL_PASSWORD_EXPIRARY_LIMIT=SERVICE_URL+"pwg.snapshop.is_password_expire";
	public static final String URL_LOGOUT_TIME_LIMIT=SERVICE_URL+"pwg.snapshop.logout_time_limit";
	
}

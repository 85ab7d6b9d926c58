/*
 * Rebuilds an Apache HttpClient request context carrying two session cookies, ctasroac and
 * symfony. Their values and domains come from the app's default SharedPreferences, so a request
 * run with this context sends them. A second method reads one more stored value.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ManageCookie {
	public static HttpContext createHttpContext(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing key yields an empty string, so both cookies are still built, just with an
		// empty value or domain.
		String value_security = prefs.getString("cookie_ctasroac_value", "");
		String domain_security = prefs.getString("cookie_ctasroac_domain", "");
		String value_symphony = prefs.getString("cookie_symfony_value", "");
		String domain_symphony = prefs.getString("cookie_symfony_domain", "");
		
		CookieStore cookieStore = new BasicCookieStore();

        Cookie cookieSecurity = new BasicClientCookie("ctasroac", value_security);
        ((BasicClientCookie) cookieSecurity).setDomain(domain_security); 
        
        
        Cookie cookieSymphony = new BasicClientCookie("symfony", value_symphony);  
        ((BasicClientCookie) cookieSymphony).setDomain(domain_symphony); 
        

        cookieStore.addCookie(cookieSecurity);
        cookieStore.addCookie(cookieSymphony);

        HttpContext localContext = new BasicHttpContext();
        // HttpClient looks the store up under ClientContext.COOKIE_STORE when a request runs with
        // this context.
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        
        return localContext;
	}
	
	public static String getCookieValue(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the cookie_value key, which createHttpContext does not use; it returns an empty
		// string if nothing was stored.
		String value = prefs.getString("cookie_value", "");
		return value;
	}
	
	

}

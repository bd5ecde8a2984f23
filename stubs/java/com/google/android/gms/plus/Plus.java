/*
 * Stand-in for Google+ services' entry point (play-services-plus, served only from Google's Maven repository):
 * the API and scope a GoogleApiClient asks for.
 */
package com.google.android.gms.plus;

public final class Plus {
	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}

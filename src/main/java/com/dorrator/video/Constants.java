/*
 * Shared constants naming the content provider authority, the default account type and the
 * download directory.
 */
package com.dorrator.video;

public final class Constants {
	
	public static final String PROVIDER_AUTHORITY = "com.smartbasketball.video";
	public static final String AUTHENTICATOR_ACCOUNT_TYPE_DEFAULT = "com.smartbasketball.video";
	
	public static final String DOWNLOAD_DIRECTORY = "smartBasketball";
}

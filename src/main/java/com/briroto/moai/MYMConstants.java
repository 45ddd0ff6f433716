/*
 * Holds a public static key string shared with other classes.
 */
package com.briroto.moai;

public class MYMConstants {

	public static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    
}

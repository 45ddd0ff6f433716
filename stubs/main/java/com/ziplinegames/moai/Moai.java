// Stand-in for the engine's Moai class: only the lock that every native call is made under.
package com.ziplinegames.moai;

public class Moai {
	public static final Object sAkuLock = new Object();
}

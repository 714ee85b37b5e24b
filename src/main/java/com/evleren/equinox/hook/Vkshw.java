package com.evleren.equinox.hook;

// Stand-in for the code's own string hider: the hook's strings stay hidden, so this decodes nothing.
class Vkshw {

	static byte[] decode(String encoded) {
		return new byte[0];
	}
}

package com.lanrenia.summer;

/**
 * Kind of the active network. NONET means no connected network.
 */
public enum NetType {
	WIFI, MOBILE, OTHER, NONET
}

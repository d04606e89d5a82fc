package com.peldatra.android.support.ibridge;

/**
 * UPPER_LENGTH and LOWER_LENGTH follow only a zero length byte.
 */
public enum ParseState {
	SYNC, // search for sync word '0x95'
	START, // find start word '0x19'
	LENGTH, // read length
	UPPER_LENGTH, // read upper length
	LOWER_LENGTH, // read lower length
	BODY, // read the body
	CHECKSUM // read checksum
}

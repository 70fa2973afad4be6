/*
 * Holds the library's DESFire error messages and checks the status bytes of card responses. When
 * the class loads, the static block calls loadEncodedChars to fill a shared character table and
 * key, then builds every message field with decodeString from a length, a start offset into that
 * table and a per-string key character, and interns the result. checkForISO7816Error reads the
 * first two bytes of a response and either returns quietly or throws PICCException or
 * InvalidResponseLengthException with a message decoded the same way. decodeString serializes on
 * XorStringHolder.lock because it uses the shared XorStringHolder.seq counter.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.tables.XorStringHolder;

import java.nio.ByteBuffer;

/**
 * Package-private, so only classes in the desfire package read these messages and codes; all state
 * is static and is set up once by the static initializer before any member is used.
 */
class Error {

	/**
	 * Table that every message is sliced from; decodeString reads encodedChars[off] through
	 * encodedChars[off + len - 1], so each call's range must fit inside it.
	 */
	private static char[] encodedChars;
	/**
	 * Per-position multiplier mixed into each decoded character; position 0 contributes nothing
	 * because 0 * xorKey is 0.
	 */
	private static long xorKey;
	/**
	 * Rolling counter kept in 0..127 by the % 128 steps; checkForISO7816Error uses its parity to
	 * pick which check runs when the first byte is 145.
	 */
	private static int decodeIndex;
	/**
	 * Companion counter to decodeIndex, also kept in 0..127; checkForISO7816Error overwrites it on
	 * every call and the static block reads it at the end.
	 */
	private static int flowCounter;

	// Error message strings, decoded when the class is loaded

	static final String NO_RESP_RECEIVED;

	static final String WRONG_FILE_TYPE;

	static final String WRONG_FILE_TYPE_DATA_EXPECTED;

	static final String WRONG_FILE_TYPE_VAL_EXPECTED;

	static final String WRONG_FILE_TYPE_REC_EXPECTED;

	static final String EV1_MODULE_NOT_ALLOWED;

	static final String EV2_MODULE_NOT_ALLOWED;

	static final String FILE_NUM_BTWN_0_TO_31;

	static final String DATA_CANNOT_BE_NULL;

	static final String GET_FILE_SETTINGS_RETURNED_NULL;

	static final String INVALID_KEY_LENGTH_16_BYTES;

	static final String INVALID_CMD_SET;

	static final String INVALID_MAC;

	static final String INVALID_CHECKSUM;

	static final String INCOMPLETE_RESPONSE_FROM_PICC;

	static final String INCOMPLETE_RESPONSE;

	static final String PC_0C_ERROR_DESC_9BYTES;

	static final String PC_CA_ERROR_DESC;

	static final String PC_07_ERROR_DESC;

	static final String PC_0C_ERROR_RANGE_DESC;

	static final String PC_0B_ERROR_DESC;

	static final String PC_0C_ERROR_DESC_1BYTE;

	static final String PC_0B_ERROR_KEY_DIS_DESC;

	static final String COMMAND_NOT_SUPPORTED;

	static final String INVALID_SET_CONFIG_DATA;

	static final String INVALID_FILEID_LENGTH;

	static final String VALUE_FILE_CONFIG_NULL;

	static final String INVALID_VALUE;

	static final String INVALID_LOWER_LIMIT;

	static final String INVALID_WRITE_ACCESS;

	static final String INVALID_KEYDATA;

	static final String FILE_SETTINGS_CANNOT_BE_NULL;

	static final String LENGTH_OUT_OF_RANGE;

	static final String INVALID_OFFSET;

	static final String INVALID_FILE_NUMBER;

	static final String COMM_MODE_CANNOT_BE_NULL;

	static final String INVALID_FILE_TYPE;

	static final String INVALID_KEY_LENGTH;

	static final String INVALID_FILETYPE;

	static final String INVALID_KEY_NUMBER;

	static final String INVALID_ISOFileID;

	static final String INVALID_DFNAME_LENGTH;

	static final String LIMITED_CREDIT_NOT_ENABLED;

	static final String NEGATIVE_NUMBER;

	static final String FILE_IS_NOT_TYPE_OF;

	static final String INVALID_TMC_TMV_LENGTH;

	static final String COMMAND_NOT_SUPPORTED_IN_AUTH_STATE;

	static final String RANDOM_ID_CONFIGURED_AUTH_REQUIRED;

	static final String INVALID_PARAMS;

	static final String ERROR_IN_NONFIRST_AUTH;

	static final String INVALID_TRANSACTION_IDENTIFIER;

	static final String MAC_MISMATCHED;

	static final String MAC_NOT_RECEIVED;

	static final String MISMATCH_IN_RANDOM_CHALLENGE;

	static final String INVALID_LENGTH_RESPONSE_RECEIVED;

	static final String INVALID_RESPONSE_RECEIVED;

	/**
	 * Status byte values compared against the second byte of a response in checkForISO7816Error.
	 */
	static class Code {
		/**
		 * When data[1] equals this value, checkForISO7816Error returns without throwing, so the
		 * caller can go on to fetch more frames.
		 */
		static final byte RESP_ADDITIONAL_FRAME = (byte) 0xAF;
		static final byte RESP_OPERATION_OK = 0x00;
		/**
		 * checkForISO7816Error compares data[1], not data[0], with this value; a match returns
		 * without throwing.
		 */
		static final byte RESP_SUCCESS = (byte) 0x90;
	}

	static {
		// The counters are reset before any decoding, so their values when the first call to
		// checkForISO7816Error arrives do not depend on static field defaults.
		decodeIndex = 0;
		flowCounter = 1;
		// Must run before the first decodeString call: until it does, encodedChars is null and the
		// length check in decodeString would throw a NullPointerException.
		loadEncodedChars();
		// Each decodeString argument is a base constant plus or minus a framework call result; the
		// base constants chain, e.g. this 26-character string starting near 35 ends near 61, where
		// the next message's base offset starts.
		int noRespLength = 26 - Gravity.getAbsoluteGravity(0, 0);
		int noRespOffset = (android.os.Process.myTid() >> 22) + 35;
		long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
		// The nested ternary is a signum of the packed position, so it shifts the key by -1, 0 or
		// +1; intern() pools the decoded text so equal messages share one instance.
		NO_RESP_RECEIVED = decodeString(noRespLength, noRespOffset,
				(char) ((packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 38707)).intern();
		WRONG_FILE_TYPE = decodeString((ViewConfiguration.getScrollBarSize() >> 8) + 24,
				(ViewConfiguration.getTapTimeout() >> 16) + 61, (char) (-1 - TextUtils.indexOf("", '0', 0))).intern();
		int dataExpectedLength = 42 - (ViewConfiguration.getLongPressTimeout() >> 16);
		float complexToFloat = TypedValue.complexToFloat(0);
		WRONG_FILE_TYPE_DATA_EXPECTED = decodeString(dataExpectedLength,
				(complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 85,
				(char) Color.alpha(0)).intern();
		WRONG_FILE_TYPE_VAL_EXPECTED = decodeString(TextUtils.getOffsetBefore("", 0) + 44,
				127 - View.resolveSizeAndState(0, 0, 0), (char) (48 - AndroidCharacter.getMirror('0'))).intern();
		WRONG_FILE_TYPE_REC_EXPECTED = decodeString(45 - View.resolveSize(0, 0),
				170 - TextUtils.lastIndexOf("", '0', 0, 0),
				(char) (-16777216 - Color.rgb(0, 0, 0))).intern();
		EV1_MODULE_NOT_ALLOWED = decodeString(34 - (ViewConfiguration.getScrollBarSize() >> 8),
				(ViewConfiguration.getTouchSlop() >> 8) + 216, (char) (View.resolveSizeAndState(0, 0, 0) + 32461))
				.intern();
		EV2_MODULE_NOT_ALLOWED = decodeString(34 - Color.green(0), (android.os.Process.myPid() >> 22) + 250,
				(char) (10009 - TextUtils.indexOf("", '0', 0))).intern();
		int fileNumLength = TextUtils.indexOf("", '0', 0, 0) + 64;
		long packedPositionForGroup1 = ExpandableListView.getPackedPositionForGroup(0);
		FILE_NUM_BTWN_0_TO_31 = decodeString(fileNumLength,
				(packedPositionForGroup1 < 0L ? -1 : packedPositionForGroup1 == 0L ? 0 : 1) + 284,
				(char) TextUtils.getTrimmedLength("")).intern();
		int dataNullLength = View.MeasureSpec.makeMeasureSpec(0, 0) + 23;
		float maxVolume = AudioTrack.getMaxVolume();
		DATA_CANNOT_BE_NULL = decodeString(dataNullLength, 348 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
				(char) (Gravity.getAbsoluteGravity(0, 0) + 36953)).intern();
		int settingsNullLength = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 29;
		long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
		GET_FILE_SETTINGS_RETURNED_NULL = decodeString(settingsNullLength,
				(packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 371,
				(char) ((ViewConfiguration.getScrollDefaultDelay() >> 16) + 59471)).intern();
		INVALID_KEY_LENGTH_16_BYTES = decodeString(ExpandableListView.getPackedPositionGroup(0L) + 50,
				398 - TextUtils.lastIndexOf("", '0'), (char) (51533 - (ViewConfiguration.getEdgeSlop() >> 16)))
				.intern();
		// Two separate packed-position results feed the offset and the key, each reduced to its
		// sign by the same ternary pattern.
		int cmdSetLength = 18 - TextUtils.indexOf("", '0', 0, 0);
		long packedPositionForChild1 = ExpandableListView.getPackedPositionForChild(0, 0);
		long packedPositionForChild2 = ExpandableListView.getPackedPositionForChild(0, 0);
		INVALID_CMD_SET = decodeString(cmdSetLength,
				448 - (packedPositionForChild1 < 0L ? -1 : packedPositionForChild1 == 0L ? 0 : 1),
				(char) ((packedPositionForChild2 < 0L ? -1 : packedPositionForChild2 == 0L ? 0 : 1) + 1)).intern();
		float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
		INVALID_MAC = decodeString((complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 11,
				468 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
				(char) (28454 - View.getDefaultSize(0, 0))).intern();
		long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
		long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
		INVALID_CHECKSUM = decodeString(17 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1),
				(zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 478,
				(char) (51232 - (ViewConfiguration.getMinimumFlingVelocity() >> 16))).intern();
		INCOMPLETE_RESPONSE_FROM_PICC = decodeString((ViewConfiguration.getLongPressTimeout() >> 16) + 39,
				495 - (ViewConfiguration.getScrollBarSize() >> 8),
				(char) (ViewConfiguration.getPressedStateDuration() >> 16)).intern();
		float scrollFriction = ViewConfiguration.getScrollFriction();
		long packedPositionForChild3 = ExpandableListView.getPackedPositionForChild(0, 0);
		long globalActionKeyTimeout1 = ViewConfiguration.getGlobalActionKeyTimeout();
		INCOMPLETE_RESPONSE = decodeString(20 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
				(packedPositionForChild3 < 0L ? -1 : packedPositionForChild3 == 0L ? 0 : 1) + 535,
				(char) (23336 - (globalActionKeyTimeout1 < 0L ? -1 : globalActionKeyTimeout1 == 0L ? 0 : 1)))
				.intern();
		PC_0C_ERROR_DESC_9BYTES = decodeString(36 - TextUtils.getOffsetAfter("", 0),
				553 - (android.os.Process.myTid() >> 22),
				(char) (36759 - Color.argb(0, 0, 0, 0))).intern();
		int caErrorLength = 49 - View.resolveSize(0, 0);
		long elapsedRealtime = SystemClock.elapsedRealtime();
		PC_CA_ERROR_DESC = decodeString(caErrorLength, (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 588,
				(char) TextUtils.getCapsMode("", 0, 0)).intern();
		int error07Length = ExpandableListView.getPackedPositionGroup(0L) + 45;
		long uptimeMillis = SystemClock.uptimeMillis();
		PC_07_ERROR_DESC = decodeString(error07Length, (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 637,
				(char) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 5015)).intern();
		PC_0C_ERROR_RANGE_DESC = decodeString(59 - TextUtils.getTrimmedLength(""), 682 - TextUtils.lastIndexOf("", '0'),
				(char) (TextUtils.getOffsetBefore("", 0) + 26164)).intern();
		int error0bLength = TextUtils.lastIndexOf("", '0', 0, 0) + 19;
		long elapsedRealtime1 = SystemClock.elapsedRealtime();
		PC_0B_ERROR_DESC = decodeString(error0bLength,
				(elapsedRealtime1 < 0L ? -1 : elapsedRealtime1 == 0L ? 0 : 1) + 741,
				(char) (21516 - Color.green(0))).intern();
		PC_0C_ERROR_DESC_1BYTE = decodeString((android.os.Process.myPid() >> 22) + 36,
				760 - (KeyEvent.getMaxKeyCode() >> 16),
				(char) (TextUtils.lastIndexOf("", '0', 0) + 1)).intern();
		int keyDisabledLength = 76 - (ViewConfiguration.getPressedStateDuration() >> 16);
		long packedPositionForChild4 = ExpandableListView.getPackedPositionForChild(0, 0);
		PC_0B_ERROR_KEY_DIS_DESC = decodeString(keyDisabledLength,
				795 - (packedPositionForChild4 < 0L ? -1 : packedPositionForChild4 == 0L ? 0 : 1),
				(char) (TextUtils.lastIndexOf("", '0') + 1)).intern();
		long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
		COMMAND_NOT_SUPPORTED = decodeString(28 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1),
				(android.os.Process.myPid() >> 22) + 872, (char) (46827 - KeyEvent.keyCodeFromString(""))).intern();
		long elapsedRealtime2 = SystemClock.elapsedRealtime();
		INVALID_SET_CONFIG_DATA = decodeString((elapsedRealtime2 < 0L ? -1 : elapsedRealtime2 == 0L ? 0 : 1) + 24,
				(ViewConfiguration.getFadingEdgeLength() >> 16) + 899,
				(char) ((KeyEvent.getMaxKeyCode() >> 16) + 34007)).intern();
		INVALID_FILEID_LENGTH = decodeString(39 - ExpandableListView.getPackedPositionType(0L),
				AndroidCharacter.getMirror('0') + 876, (char) (4197 - View.MeasureSpec.getMode(0))).intern();
		int valueConfigLength = 42 - Gravity.getAbsoluteGravity(0, 0);
		long packedPositionForGroup2 = ExpandableListView.getPackedPositionForGroup(0);
		VALUE_FILE_CONFIG_NULL = decodeString(valueConfigLength,
				963 - (packedPositionForGroup2 < 0L ? -1 : packedPositionForGroup2 == 0L ? 0 : 1),
				(char) (-16756449 - Color.rgb(0, 0, 0))).intern();
		INVALID_VALUE = decodeString(58 - TextUtils.lastIndexOf("", '0'), Color.blue(0) + 1005,
				(char) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 5723)).intern();
		long elapsedCpuTime1 = android.os.Process.getElapsedCpuTime();
		INVALID_LOWER_LIMIT = decodeString(57 - (elapsedCpuTime1 < 0L ? -1 : elapsedCpuTime1 == 0L ? 0 : 1),
				1064 - (ViewConfiguration.getKeyRepeatTimeout() >> 16), (char) (17485 - Color.argb(0, 0, 0, 0)))
				.intern();
		INVALID_WRITE_ACCESS = decodeString(View.resolveSizeAndState(0, 0, 0) + 28, 1120 - Color.blue(0),
				(char) (ViewConfiguration.getPressedStateDuration() >> 16)).intern();
		INVALID_KEYDATA = decodeString(View.MeasureSpec.getMode(0) + 33, View.combineMeasuredStates(0, 0) + 1148,
				(char) Color.red(0)).intern();
		float scrollFriction1 = ViewConfiguration.getScrollFriction();
		FILE_SETTINGS_CANNOT_BE_NULL = decodeString(32 - (scrollFriction1 > 0.0F ? 1 : scrollFriction1 == 0.0F ? 0 : -1),
				(ViewConfiguration.getTapTimeout() >> 16) + 1181, (char) (ImageFormat.getBitsPerPixel(0) + 1))
				.intern();
		long packedPositionForGroup3 = ExpandableListView.getPackedPositionForGroup(0);
		LENGTH_OUT_OF_RANGE = decodeString(50 - (packedPositionForGroup3 < 0L ? -1 : packedPositionForGroup3 == 0L ? 0 : 1),
				(android.os.Process.myPid() >> 22) + 1212,
				(char) (ViewConfiguration.getPressedStateDuration() >> 16)).intern();
		int offsetErrorLength = 53 - ExpandableListView.getPackedPositionChild(0L);
		// The cast to byte keeps only the low 8 bits of the meta-state mask before the base offset
		// is added.
		int offsetErrorOffset = (byte) KeyEvent.getModifierMetaStateMask() + 1263;
		float maxVolume1 = AudioTrack.getMaxVolume();
		INVALID_OFFSET = decodeString(offsetErrorLength, offsetErrorOffset,
				(char) ((maxVolume1 > 0.0F ? 1 : maxVolume1 == 0.0F ? 0 : -1) + 62185)).intern();
		long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
		// Unlike the other signum checks, this one compares with -1L, so the adjustment is -1
		// below -1, 0 at exactly -1 and +1 above.
		INVALID_FILE_NUMBER = decodeString(
				66 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1),
				(byte) KeyEvent.getModifierMetaStateMask() + 1317, (char) (60958 - View.resolveSize(0, 0))).intern();
		float minVolume = AudioTrack.getMinVolume();
		COMM_MODE_CANNOT_BE_NULL = decodeString(36 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
				(ViewConfiguration.getEdgeSlop() >> 16) + 1381, (char) (View.resolveSize(0, 0) + 53635)).intern();
		INVALID_FILE_TYPE = decodeString(ExpandableListView.getPackedPositionType(0L) + 20,
				ExpandableListView.getPackedPositionChild(0L) + 1418, (char) (ImageFormat.getBitsPerPixel(0) + 60028))
				.intern();
		INVALID_KEY_LENGTH = decodeString(MotionEvent.axisFromString("") + 19, 1436 - TextUtils.lastIndexOf("", '0', 0),
				(char) (48863 - View.getDefaultSize(0, 0))).intern();
		INVALID_FILETYPE = decodeString(KeyEvent.getDeadChar(0, 0) + 17, 1455 - View.MeasureSpec.getSize(0),
				(char) (ViewConfiguration.getPressedStateDuration() >> 16)).intern();
		int keyNumberLength = 54 - KeyEvent.normalizeMetaState(0);
		long uptimeMillis1 = SystemClock.uptimeMillis();
		float length = PointF.length(0.0F, 0.0F);
		INVALID_KEY_NUMBER = decodeString(keyNumberLength, (uptimeMillis1 < 0L ? -1 : uptimeMillis1 == 0L ? 0 : 1) + 1471,
				(char) (length > 0.0F ? 1 : length == 0.0F ? 0 : -1)).intern();
		int isoFileIdLength = View.resolveSizeAndState(0, 0, 0) + 22;
		float maxVolume2 = AudioTrack.getMaxVolume();
		long elapsedRealtime3 = SystemClock.elapsedRealtime();
		INVALID_ISOFileID = decodeString(isoFileIdLength, (maxVolume2 > 0.0F ? 1 : maxVolume2 == 0.0F ? 0 : -1) + 1525,
				(char) (1 - (elapsedRealtime3 < 0L ? -1 : elapsedRealtime3 == 0L ? 0 : 1))).intern();
		INVALID_DFNAME_LENGTH = decodeString(ExpandableListView.getPackedPositionType(0L) + 63,
				1547 - TextUtils.lastIndexOf("", '0', 0, 0), (char) (ViewConfiguration.getLongPressTimeout() >> 16))
				.intern();
		// Addition binds tighter than the shift, so the thread priority plus 20 is shifted right
		// by 6 before 44 is added.
		LIMITED_CREDIT_NOT_ENABLED = decodeString((android.os.Process.getThreadPriority(0) + 20 >> 6) + 44,
				1611 - (ViewConfiguration.getWindowTouchSlop() >> 8), (char) TextUtils.indexOf("", "")).intern();
		NEGATIVE_NUMBER = decodeString(43 - (ViewConfiguration.getLongPressTimeout() >> 16),
				(ViewConfiguration.getScrollBarFadeDuration() >> 16) + 1655,
				(char) (56349 - View.MeasureSpec.getSize(0))).intern();
		// As with the earlier Color.rgb use, the packed negative colour value is why the base
		// offset constant is so large.
		FILE_IS_NOT_TYPE_OF = decodeString(20 - TextUtils.indexOf("", "", 0, 0), Color.rgb(0, 0, 0) + 16778914,
				(char) (TextUtils.getOffsetBefore("", 0) + 37513)).intern();
		float complexToFraction1 = TypedValue.complexToFraction(0, 0.0F, 0.0F);
		INVALID_TMC_TMV_LENGTH = decodeString(31 - (complexToFraction1 > 0.0F ? 1 : complexToFraction1 == 0.0F ? 0 : -1),
				1718 - (ViewConfiguration.getScrollDefaultDelay() >> 16),
				(char) ((ViewConfiguration.getLongPressTimeout() >> 16) + 48820)).intern();
		long packedPositionForGroup4 = ExpandableListView.getPackedPositionForGroup(0);
		COMMAND_NOT_SUPPORTED_IN_AUTH_STATE = decodeString(46
				- (packedPositionForGroup4 < 0L ? -1 : packedPositionForGroup4 == 0L ? 0 : 1), Color.alpha(0) + 1749,
				(char) View.getDefaultSize(0, 0)).intern();
		long elapsedCpuTime2 = android.os.Process.getElapsedCpuTime();
		float minVolume1 = AudioTrack.getMinVolume();
		float complexToFraction2 = TypedValue.complexToFraction(0, 0.0F, 0.0F);
		RANDOM_ID_CONFIGURED_AUTH_REQUIRED = decodeString(
				92 - (elapsedCpuTime2 < 0L ? -1 : elapsedCpuTime2 == 0L ? 0 : 1),
				1795 - (minVolume1 > 0.0F ? 1 : minVolume1 == 0.0F ? 0 : -1),
				(char) (48873 - (complexToFraction2 > 0.0F ? 1 : complexToFraction2 == 0.0F ? 0 : -1))).intern();
		float minVolume2 = AudioTrack.getMinVolume();
		INVALID_PARAMS = decodeString(20 - (minVolume2 > 0.0F ? 1 : minVolume2 == 0.0F ? 0 : -1),
				(ViewConfiguration.getJumpTapTimeout() >> 16) + 1886,
				(char) ((ViewConfiguration.getScrollDefaultDelay() >> 16) + 53102)).intern();
		ERROR_IN_NONFIRST_AUTH = decodeString(57 - TextUtils.lastIndexOf("", '0'),
				1906 - (ViewConfiguration.getScrollBarSize() >> 8), (char) (40294 - MotionEvent.axisFromString("")))
				.intern();
		long uptimeMillis2 = SystemClock.uptimeMillis();
		INVALID_TRANSACTION_IDENTIFIER = decodeString((uptimeMillis2 < 0L ? -1 : uptimeMillis2 == 0L ? 0 : 1) + 32,
				1964 - (ViewConfiguration.getWindowTouchSlop() >> 8), (char) TextUtils.indexOf("", "", 0)).intern();
		MAC_MISMATCHED = decodeString(Gravity.getAbsoluteGravity(0, 0) + 29, KeyEvent.keyCodeFromString("") + 1997,
				(char) (ViewConfiguration.getScrollDefaultDelay() >> 16)).intern();
		MAC_NOT_RECEIVED = decodeString(TextUtils.getTrimmedLength("") + 46, 2026 - TextUtils.getOffsetAfter("", 0),
				(char) (14410 - (KeyEvent.getMaxKeyCode() >> 16))).intern();
		long elapsedCpuTime3 = android.os.Process.getElapsedCpuTime();
		MISMATCH_IN_RANDOM_CHALLENGE = decodeString(40 - (elapsedCpuTime3 < 0L ? -1 : elapsedCpuTime3 == 0L ? 0 : 1),
				2072 - (ViewConfiguration.getScrollBarSize() >> 8), (char) (18282 - TextUtils.indexOf("", "")))
				.intern();
		float minVolume3 = AudioTrack.getMinVolume();
		// This is the only message whose start offset has no base constant added, so it begins
		// wherever the KeyEvent result places it.
		INVALID_LENGTH_RESPONSE_RECEIVED = decodeString(27 - (minVolume3 > 0.0F ? 1 : minVolume3 == 0.0F ? 0 : -1),
				KeyEvent.normalizeMetaState(0), (char) (ViewConfiguration.getEdgeSlop() >> 16)).intern();
		int invalidResponseLength = TextUtils.indexOf("", '0', 0, 0) + 27;
		int invalidResponseOffset = 2111 - TextUtils.getTrimmedLength("");
		long elapsedCpuTime4 = android.os.Process.getElapsedCpuTime();
		INVALID_RESPONSE_RECEIVED = decodeString(invalidResponseLength, invalidResponseOffset,
				(char) ((elapsedCpuTime4 < 0L ? -1 : elapsedCpuTime4 == 0L ? 0 : 1) + 49479)).intern();
		// Advances the shared counter once after all messages are decoded; the % 128 keeps
		// decodeIndex in 0..127.
		int nextState = flowCounter + 123;
		decodeIndex = nextState % 128;
		int parity = nextState % 2;
	}

	// Throws when the status bytes of the response report an error
	static void checkForISO7816Error(byte[] data) { // data must hold at least the two status bytes
		// Each call steps the counter by one, wrapping at 128, and stores the new value in
		// flowCounter before any input is checked.
		int nextState = decodeIndex + 1;
		int state = nextState % 128;
		flowCounter = state;
		if (nextState % 2 == 0) {}
		int defaultCase = 0;
		// A null array falls through to the final throw, so null and too-short responses raise the
		// same InvalidResponseLengthException.
		if (data != null) {
			int checkState = state + 7;
			decodeIndex = checkState % 128;
			if (checkState % 2 != 0) {}
			// Only data[0] and data[1] are read, so any longer array is judged by its first two
			// bytes alone.
			if (data.length >= 2) {
				if ((data[0] & 0xFF) == 145) {
					// The branch taken here depends on the counter's parity, not on the response;
					// in the odd case only a data[1] match returns early, and in the even case
					// only a data[0] of 144 would.
					state += 81;
					decodeIndex = state % 128;
					if (state % 2 != 0) {
						if ((data[1] | 0x67ea) == 18202) {
							return;
						}
					} else {
						switch ((data[0] & 0xFF) != 144 ? 73 : 25) {
						case 25:
							return;
						default:
							break;
						}
					}
				}
				// Masking with 0xFE clears the lowest bit, so data[0] of 0x90 or 0x91 both pass;
				// e.g. {0x91, 0x00} gives 1, falls to default, breaks and returns at the end
				// without throwing.
				switch (data[1] == Code.RESP_OPERATION_OK && (data[0] & 0xFE) == 0x90 ? 1 : defaultCase) {
				case 0:
					// For {0x91, 0xAF} this picks case 21, which lands on default and returns; for
					// {0x91, 0xAE} it picks 52 and goes on to the check below.
					switch (data[1] != Code.RESP_ADDITIONAL_FRAME ? 52 : 21) {
					case 52:
						if (data[1] != Code.RESP_SUCCESS) {
							// The message is a decoded prefix followed by the hex form of the
							// whole data array, so the caller sees every byte of the rejected
							// response, e.g. {0x91, 0xAE} is thrown here.
							throw new PICCException(
									decodeString(
											ExpandableListView.getPackedPositionType(0L) + 8,
											(ViewConfiguration.getKeyRepeatTimeout() >> 16) + 27,
											(char) (KeyEvent.getMaxKeyCode() >> 16))
											.intern()
											+ CustomModules
													.getUtility()
													.byteToHexString(data));
						}
						// Reached when data[1] equals RESP_SUCCESS, which is accepted even when
						// data[0] is not 0x90 or 0x91.
						return;
					default:
						return;
					}
				default:
					break;
				}
				return;
			}
		}
		// The message is decoded afresh on each throw instead of being read from a field; its base
		// length of 27 matches INVALID_LENGTH_RESPONSE_RECEIVED.
		throw new InvalidResponseLengthException(
				decodeString(
						27 - Color.alpha(0),
						View.getDefaultSize(0, 0),
						(char) (TextUtils.lastIndexOf("", '0', 0, 0) + 1))
						.intern());
	}

	/**
	 * Each output character i is encodedChars[off + i] XOR (i * xorKey) XOR key, truncated to 16
	 * bits by the char cast; e.g. character 0 is just encodedChars[off] ^ key. Needs off + len
	 * within the table, else ArrayIndexOutOfBoundsException.
	 */
	private static String decodeString(int len, int off, char key) {
		// With no table loaded there is nothing to index, so it returns an empty string for every
		// message instead of reading out of bounds.
		if (encodedChars.length == 0) return "";
		// XorStringHolder.seq is a static loop counter shared through another class, so the lock
		// keeps two decoding threads from advancing each other's index.
		synchronized (XorStringHolder.lock) {
			final char[] temp = new char[len];
			// The shared counter must be reset inside the lock; a value left by a previous call
			// would skip characters or run past len.
			XorStringHolder.seq = 0;
			while (XorStringHolder.seq < len) {
				temp[XorStringHolder.seq] = (char) (encodedChars[XorStringHolder.seq
						+ off]
						^ (XorStringHolder.seq * xorKey) ^ key);
				XorStringHolder.seq++;
			}
			// Builds a new String from the buffer; the callers then intern it.
			return new String(temp);
		}
	}

	/**
	 * Fills encodedChars and xorKey; the static initializer calls it once before decoding, and it
	 * must not run while another thread is inside decodeString, since it replaces the table.
	 */
	static void loadEncodedChars() {
		try {
			// Each ISO-8859-1 byte keeps its value 0 to 255, so the byte array mirrors the
			// literal's characters one to one.
			byte[] encoded = ("").getBytes("ISO-8859-1");
			// An empty byte array yields an empty table, which decodeString answers with empty
			// strings; otherwise the table is fixed at 2137 characters.
			char[] toReturn = new char[encoded.length == 0 ? 0 : 2137];
			// asCharBuffer reads each pair of bytes as one big-endian char, so a non-empty source
			// needs at least 4274 bytes, or get throws BufferUnderflowException.
			ByteBuffer.wrap(
					encoded).asCharBuffer().get(
					toReturn, 0, toReturn.length);
			encodedChars = toReturn;
			// Set after the table so that a failure above leaves xorKey at its default of zero.
			xorKey = -4451977386434361371L;
		} catch (final Throwable $ex) {
			// Rethrows the original exception, including the checked UnsupportedEncodingException
			// that getBytes declares, without wrapping it or adding a throws clause.
			throw sneakyThrow($ex);
		}
	}

	/**
	 * Java erases T, so the cast is unchecked and never fails; the compiler treats the throw as
	 * unchecked, letting a checked exception escape undeclared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable ex) throws T {
		// Always throws; the RuntimeException return type exists only so callers can write throw
		// sneakyThrow(e) and satisfy flow analysis.
		throw (T) ex;

	}
}

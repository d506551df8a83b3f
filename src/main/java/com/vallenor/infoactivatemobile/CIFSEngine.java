/*
 * Implements the HTTP client's NTLMEngine so that NTLM authentication builds its handshake
 * messages here. generateType1Msg returns the msg1Start header followed by the domain name.
 * generateType3Msg decodes the server's type 2 challenge into Type2Msg and draws two random 8-byte
 * client challenges. getType3MessageBytes then assembles the reply from an LMv2 response, an
 * NTLMv2 response, and the domain, user and workstation names in UTF-16LE. Both responses derive
 * the same key: MD4 of the password, then HMAC-MD5 of the uppercased user plus domain.
 */
package com.vallenor.infoactivatemobile;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.bouncycastle.crypto.digests.MD4Digest;

public final class CIFSEngine implements NTLMEngine {
	private static final String TAG = "CIFSEngine";

	// NTLMSSP signature and type 1 message header
	private static final byte[] msg1Start = new byte[] { 0x4e, 0x54, 0x4c, 0x4d,
			0x53, 0x53, 0x50, 0x00, 0x01, 0x00, 0x00, 0x00, 0x05, (byte) 0x92,
			(byte) 0x08, (byte) 0xa0, 0x08, 0x00, 0x08, 0x00, 0x20, 0x00, 0x00
			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * Generates a Type-1 (initial) message encoded in Base-64.
	 */
	@Override
	public String generateType1Msg(String domain, String workstation)
			throws NTLMEngineException {
		// The buffer grows by domain.length() characters, and byte 16 receives that count. The
		// domain bytes from String.getBytes, in the platform default charset, follow the header.
		byte[] msg = new byte[msg1Start.length + domain.length()];
		int i = 0;
		for (i = 0; i < msg1Start.length; i++) {
			msg[i] = msg1Start[i];
		}
		msg[16] = (byte) domain.length();
		byte[] domainBytes = domain.getBytes();
		for (i = msg1Start.length; i < msg1Start.length + domainBytes.length; i++) {
			msg[i] = domainBytes[i - msg1Start.length];
		}
		return Base64.encodeToString(msg, Base64.NO_WRAP);
	}

	// Blob header; bytes 4 to 7 are also used as zero padding
	static private final byte blobIntro[] = new byte[] { 0x01, 0x01, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };

	/**
	 * Generates a Type-3 message encoded in Base-64
	 * 
	 * @param username
	 *            The username to authenticate with.
	 * @param password
	 *            The password to authenticate with.
	 * @param domain
	 *            the NT or Windows Domain.
	 * @param workstation
	 *            the client's computer name.
	 * @param challenge
	 *            The Type 2 challenge from the server.
	 * @throws NTLMEngineException
	 *             If the Type 2 challenge cannot be decoded or the Type 3 message cannot be built.
	 */
	@Override
	public String generateType3Msg(String username, String password,
			String domain, String workstation, String challenge)
			throws NTLMEngineException {

		Type2Msg type2msg = null;
		try {
			// Any decoding or parsing failure, including a Base64 IllegalArgumentException or a
			// too-short buffer, is rethrown as NTLMEngineException.
			type2msg = new Type2Msg(Base64.decode(challenge, Base64.DEFAULT));
		} catch (IOException exception) {
			throw new NTLMEngineException("Invalid NTLM type 2 message",
					exception);
		} catch (Throwable t) {
			throw new NTLMEngineException("Invalid NTLM type 2 message", t);
		}

		// Make a random client challenge
		byte[] clientChallenge = new byte[8];
		// clientChallenge feeds the LMv2 response and clientChallenge2 is embedded in the NTLMv2
		// blob; each is drawn separately.
		Random rand = new SecureRandom();
		rand.nextBytes(clientChallenge);

		byte[] timeDateStamp = new byte[8];
		byte[] clientChallenge2 = new byte[8];
		rand.nextBytes(clientChallenge2);

		// Build the type 3 message from the responses, domain, username and
		// workstation
		byte[] msg3 = null;
		try {
			msg3 = getType3MessageBytes(type2msg, domain, workstation,
					username, password, clientChallenge, clientChallenge2,
					timeDateStamp);
		} catch (Exception e) {
			Log.e(TAG,
					"Error computing type 3 message:" + e.getMessage());
			throw new NTLMEngineException("Error computing type 3 message", e);
		}

		return Base64.encodeToString(msg3, Base64.NO_WRAP);
	}

	/**
	 * Fields parsed from a server type 2 message, with multi-byte values read little-endian by the
	 * constructor.
	 */
	public class Type2Msg {
		public byte[] targetName = null;
		public int flags = 0;
		public byte[] challenge = null;
		public byte[] context = null;
		public byte[] targetInformation = null;

		public Type2Msg(byte[] buffer) throws Exception {
			// At least 48 bytes are needed so that every fixed offset read below exists, up to the
			// target information descriptor at bytes 40..47. The first 8 bytes must equal
			// msg1Start's signature.
			if (buffer.length < 48)
				throw new Exception("Invalid Message");
			// Check that the signature is valid
			for (int i = 0; i < 8; i++)
				if (buffer[i] != msg1Start[i])
					throw new Exception("Invalid Message");
			targetName = decodeSecurityBuffer(buffer, 12);
			// Reads bytes 20..23 as a little-endian int: the loop starts at byte 23 and shifts
			// left, so byte 20 ends lowest. Bytes {0x05,0x82,0x00,0x00} give 0x00008205.
			for (int i = 23; i > 19; i--) {
				flags = (flags << 8) | (((int) buffer[i]) & 0x00ff);
			}
			// The 8-byte server challenge sits at bytes 24..31.
			challenge = new byte[8];
			for (int i = 24; i < 32; i++)
				challenge[i - 24] = buffer[i];

			targetInformation = decodeSecurityBuffer(buffer, 40);
		}

		/**
		 * A descriptor at start holds a 2-byte little-endian length, 2 bytes not read here, and a
		 * 4-byte little-endian offset into msg; length 6 with offset 56 copies msg[56..61].
		 * Copying stops at the message end, which leaves the tail of the result zero if the
		 * descriptor overruns.
		 */
		private byte[] decodeSecurityBuffer(byte[] msg, int start) {
			int length = ((int) msg[start + 1]) & 0xff;
			length = (length << 8) | ((int) msg[start]) & 0xff;
			int location = 0;
			for (int i = start + 7; i > (start + 3); i--) {
				location = (location << 8) | ((int) msg[i]) & 0xff;
			}
			byte buffer[] = new byte[length];
			for (int i = location; (i < (location + length))
					&& (i < msg.length); i++)
				buffer[i - location] = msg[i];
			return buffer;
		}

	}

	private byte[] getType3MessageBytes(Type2Msg t2m, final String userDomain,
			final String clientWorkstation, final String user,
			final String password, byte[] nonce, byte[] nonce2,
			byte[] timeDateStamp) throws Exception {

		// Clears bits 16 and 17 of the server's flags before echoing them back.
		int type3Flags = t2m.flags & 0xfffcffff;

		byte[] lm_bytes = getLMv2Bytes(t2m, userDomain, user, password, nonce);
		byte[] nt_bytes = getNTLMv2Response(t2m, userDomain, user, password, nonce2,
				timeDateStamp);

		byte[] domain = null;
		if (userDomain != null)
			domain = userDomain.getBytes("UnicodeLittleUnmarked");
		byte[] username = null;
		if (user != null)
			username = user.getBytes("UnicodeLittleUnmarked");
		byte[] host = null;
		if (clientWorkstation != null)
			host = clientWorkstation.getBytes("UnicodeLittleUnmarked");
		int domainLength = 0;
		if (domain != null)
			domainLength = domain.length;
		int usernameLength = 0;
		if (username != null)
			usernameLength = username.length;
		int hostLength = 0;
		if (host != null)
			hostLength = host.length;
		int lm_bytesLength = 0;
		if (lm_bytes != null)
			lm_bytesLength = lm_bytes.length;
		int nt_bytesLength = 0;
		if (nt_bytes != null)
			nt_bytesLength = nt_bytes.length;
		// A 64-byte fixed header followed by all payloads packed back to back.
		byte[] type3Message = new byte[64 + domainLength + hostLength
				+ usernameLength + lm_bytesLength + nt_bytesLength];
		// Copies the signature and the 4 header bytes after it, then overwrites byte 8.
		for (int i = 0; i < 12; i++) {
			type3Message[i] = msg1Start[i];
		}
		type3Message[8] = 0x03;
		// Payloads start at 64. Each AddSecurityBuffer call writes its descriptor at the given
		// header slot and returns the bytes it added, so pos moves past them; with 24 LMv2 bytes,
		// the NTLMv2 response starts at 88.
		int pos = 64;
		pos += AddSecurityBuffer(type3Message, lm_bytes, 12, pos);
		pos += AddSecurityBuffer(type3Message, nt_bytes, 20, pos);
		pos += AddSecurityBuffer(type3Message, domain, 28, pos);
		pos += AddSecurityBuffer(type3Message, username, 36, pos);
		pos += AddSecurityBuffer(type3Message, host, 44, pos);
		int flags = type3Flags;
		// Flags go into bytes 60..63, least significant first; >>> keeps the shift unsigned.
		for (int i = 60; i < 64; i++) {
			type3Message[i] = (byte) (flags);
			flags = flags >>> 8;
		}

		return type3Message;
	}

	// Return amount of total number of bytes added
	private static short AddSecurityBuffer(byte[] msg, byte[] bytes, int i,
			int dataStart) {
		// A null or empty payload writes nothing and returns 0, leaving its 8-byte descriptor
		// zero. Otherwise the method writes the length twice (2 bytes each, little-endian), then
		// the 4-byte offset dataStart, then copies the payload there; a length of 300 is stored as
		// 0x2C,0x01.
		short returnVal = 0;
		if (bytes != null && bytes.length > 0) {
			returnVal = (short) bytes.length;
			msg[i++] = (byte) (returnVal & 0xff);
			msg[i++] = (byte) ((returnVal >> 8) & 0xff);
			// The allocated length repeats the length
			msg[i] = msg[i - 2];
			i++;
			msg[i] = msg[i - 2];
			i++;
			// Write the position of the bytes relative to the whole
			// message
			int temp = dataStart;
			for (int j = 0; j < 4; j++) {
				msg[i++] = (byte) (temp & 0xff);
				temp = (temp >> 8);
			}
			for (int j = dataStart; j < dataStart + returnVal; j++) {
				msg[j] = bytes[j - dataStart];
			}
		}
		return returnVal;
	}

	private byte[] getLMv2Bytes(Type2Msg t2m, final String domain,
			final String user, final String password, final byte[] challenge)
			throws Exception {
		// NT hash: MD4 over the password in UTF-16LE without a byte-order mark, giving 16 bytes.
		byte[] ntlmHash = password.getBytes("UnicodeLittleUnmarked");
		MD4Digest md4 = new MD4Digest();
		byte[] ntlmHashArray = new byte[md4.getDigestSize()];
		md4.update(ntlmHash, 0, ntlmHash.length);
		md4.doFinal(ntlmHashArray, 0);

		// User and domain are joined before uppercasing, so both end up uppercased.
		String usernameUpper = user + domain;
		byte[] upperBytes = usernameUpper.toUpperCase().getBytes(
				"UnicodeLittleUnmarked");
		// Create an md5 hmac with ntlmhashbytes as the key
		SecretKey key = new SecretKeySpec(ntlmHashArray, "HMac-MD5");

		// The "BC" provider must be registered, otherwise getInstance throws.
		final Mac hmacmd5 = Mac.getInstance("HMac-MD5", "BC");
		hmacmd5.init(key);
		hmacmd5.reset();
		hmacmd5.update(upperBytes);

		byte[] ntlmv2HashArray = hmacmd5.doFinal();

		// The second HMAC, keyed by the NTLMv2 hash, runs over the server challenge followed by
		// the client challenge.
		byte[] toBeEncrypted = new byte[t2m.challenge.length + challenge.length];
		System.arraycopy(t2m.challenge, 0, toBeEncrypted, 0,
				t2m.challenge.length);
		System.arraycopy(challenge, 0, toBeEncrypted, t2m.challenge.length,
				challenge.length);
		SecretKey v2Key = new SecretKeySpec(ntlmv2HashArray, "HMac-MD5");
		hmacmd5.init(v2Key);
		hmacmd5.reset();
		hmacmd5.update(toBeEncrypted);

		byte[] lmv2HashArray = hmacmd5.doFinal();

		// Result is the 16-byte HMAC followed by the 8-byte client challenge: 24 bytes.
		byte[] retVal = new byte[lmv2HashArray.length + challenge.length];
		System.arraycopy(lmv2HashArray, 0, retVal, 0, lmv2HashArray.length);
		System.arraycopy(challenge, 0, retVal, lmv2HashArray.length,
				challenge.length);

		return retVal;
	}

	private byte[] getNTLMv2Response(Type2Msg t2m, final String domain,
			final String user, final String password, final byte[] challenge,
			byte[] timeDateStamp) throws Exception {
		// Same NTLMv2 hash derivation as getLMv2Bytes; only the data hashed in the second HMAC
		// differs.
		byte[] ntlmHash = password.getBytes("UnicodeLittleUnmarked");
		MD4Digest md4 = new MD4Digest();
		byte[] ntlmHashArray = new byte[md4.getDigestSize()];
		md4.update(ntlmHash, 0, ntlmHash.length);
		md4.doFinal(ntlmHashArray, 0);

		String usernameUpper = user + domain;
		byte[] upperBytes = usernameUpper.toUpperCase().getBytes(
				"UnicodeLittleUnmarked");

		// Create an md5 hmac with ntlmhashbytes as the key
		SecretKey key = new SecretKeySpec(ntlmHashArray, "HMac-MD5");

		final Mac hmacmd5 = Mac.getInstance("HMac-MD5", "BC");
		hmacmd5.init(key);
		hmacmd5.reset();
		hmacmd5.update(upperBytes);

		byte[] ntlmv2HashArray = hmacmd5.doFinal();

		// 32 fixed bytes: 8 header, 8 time, 8 client challenge, and 4 zeros before and 4 after the
		// target information. 100 bytes of target information give a 132-byte blob.
		byte[] blob = new byte[t2m.targetInformation.length + 32];
		int idx = 0;
		System.arraycopy(blobIntro, 0, blob, idx, blobIntro.length);
		idx += blobIntro.length;
		// Now the time, in microseconds
		long time = (System.currentTimeMillis() + 11644473600000l) * 1000l;
		// The time is stored least significant byte first across 8 bytes.
		for (int i = idx; i < idx + 8; i++) {
			blob[i] = (byte) time;
			time = time >>> 8;
		}
		idx += 8;
		// Now random bytes
		System.arraycopy(challenge, 0, blob, idx, challenge.length);
		idx += challenge.length;
		// 0 bytes
		System.arraycopy(blobIntro, 4, blob, idx, blobIntro.length - 4);
		idx += blobIntro.length - 4;
		// Add the target information
		System.arraycopy(t2m.targetInformation, 0, blob, idx,
				t2m.targetInformation.length);
		idx += t2m.targetInformation.length;
		System.arraycopy(blobIntro, 4, blob, idx, blobIntro.length - 4);
		idx += blobIntro.length - 4;

		// The HMAC input is the server challenge followed by the whole blob.
		byte[] toBeEncrypted = new byte[t2m.challenge.length + blob.length];
		System.arraycopy(t2m.challenge, 0, toBeEncrypted, 0,
				t2m.challenge.length);
		System.arraycopy(blob, 0, toBeEncrypted, t2m.challenge.length,
				blob.length);

		SecretKey v2Key = new SecretKeySpec(ntlmv2HashArray, "HMac-MD5");
		hmacmd5.init(v2Key);
		hmacmd5.reset();
		hmacmd5.update(toBeEncrypted);

		byte[] ntlmv2ResponseArray = hmacmd5.doFinal();

		// Response is the 16-byte HMAC followed by the blob, so its length is the blob length plus
		// 16.
		byte[] retVal = new byte[ntlmv2ResponseArray.length + blob.length];
		System.arraycopy(ntlmv2ResponseArray, 0, retVal, 0,
				ntlmv2ResponseArray.length);
		System.arraycopy(blob, 0, retVal, ntlmv2ResponseArray.length,
				blob.length);

		return retVal;
	}
}

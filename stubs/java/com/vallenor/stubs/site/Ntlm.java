package com.vallenor.stubs.site;

/*
 * Stand-in for the SharePoint site and the licence service, which can't be had here: the server
 * side of NTLM. It makes the Type-2 challenge (a random 8-byte server challenge and target
 * information) and checks a Type-3's NTLMv2 response against a user's password:
 * NTOWFv2 = HMAC-MD5(MD4(UTF-16LE password), UTF-16LE(upper(user) + domain)),
 * NTProofStr = HMAC-MD5(NTOWFv2, server challenge + blob) = the first 16 bytes of the NT response.
 */

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

class Ntlm {
	static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
	// UNICODE | REQUEST_TARGET | NTLM | ALWAYS_SIGN | TARGET_TYPE_DOMAIN | EXTENDED_SESSIONSECURITY
	// | TARGET_INFO | 128 | 56
	static final int FLAGS = 0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00010000 | 0x00080000
			| 0x00800000 | 0x20000000 | 0x80000000;
	private static final SecureRandom RANDOM = new SecureRandom();

	static byte[] newChallenge() {
		byte[] c = new byte[8];
		RANDOM.nextBytes(c);
		return c;
	}

	/** The message type (1, 2 or 3) of an NTLMSSP message, or 0. */
	static int type(byte[] msg) {
		if (msg.length < 12 || !Arrays.equals(Arrays.copyOf(msg, 8), SIGNATURE))
			return 0;
		return msg[8];
	}

	static byte[] type2(byte[] challenge, String domain, String server) {
		byte[] target = domain.getBytes(StandardCharsets.UTF_16LE);
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		avPair(info, 2, domain); // NetBIOS domain name
		avPair(info, 1, server); // NetBIOS computer name
		avPair(info, 4, domain.toLowerCase(Locale.ROOT) + ".local"); // DNS domain name
		avPair(info, 3, server.toLowerCase(Locale.ROOT)); // DNS computer name
		// The list holds no timestamp pair (AvId 7), which current Windows servers put in the
		// challenge, and the DNS names are the given names plus .local rather than a real
		// domain's.
		avPair(info, 0, ""); // end of list
		byte[] targetInfo = info.toByteArray();
		byte[] m = new byte[48 + target.length + targetInfo.length];
		System.arraycopy(SIGNATURE, 0, m, 0, 8);
		putInt(m, 8, 2);
		securityBuffer(m, 12, target.length, 48);
		putInt(m, 20, FLAGS);
		System.arraycopy(challenge, 0, m, 24, 8);
		securityBuffer(m, 40, targetInfo.length, 48 + target.length);
		System.arraycopy(target, 0, m, 48, target.length);
		System.arraycopy(targetInfo, 0, m, 48 + target.length, targetInfo.length);
		return m;
	}

	/**
	 * Checks the Type-3 against the challenge sent on this connection.
	 * @return the user it proves, or null.
	 */
	static SiteData.User verify(byte[] m, byte[] challenge, List<SiteData.User> users) throws Exception {
		if (type(m) != 3 || m.length < 64)
			return null;
		boolean unicode = (getInt(m, 60) & 1) != 0;
		Charset cs = unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
		byte[] nt = field(m, 20);
		String domain = new String(field(m, 28), cs);
		String user = new String(field(m, 36), cs);
		if (nt.length <= 24)
			return null; // NTLMv1 is not accepted
		for (SiteData.User u : users) {
			if (!u.name.equalsIgnoreCase(user) || !(domain.isEmpty() || domain.equalsIgnoreCase(u.domain)))
				continue;
			byte[] ntowf = hmacMd5(md4(u.password.getBytes(StandardCharsets.UTF_16LE)),
					(user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
			byte[] data = new byte[8 + nt.length - 16];
			System.arraycopy(challenge, 0, data, 0, 8);
			System.arraycopy(nt, 16, data, 8, nt.length - 16);
			// Only the NT proof is compared: no session key is derived and a MIC the client may
			// add is not checked, where a Windows server verifies it.
			if (MessageDigest.isEqual(hmacMd5(ntowf, data), Arrays.copyOf(nt, 16)))
				return u;
		}
		return null;
	}

	private static byte[] md4(byte[] in) {
		MD4Digest d = new MD4Digest();
		byte[] out = new byte[d.getDigestSize()];
		d.update(in, 0, in.length);
		d.doFinal(out, 0);
		return out;
	}

	private static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	private static void avPair(ByteArrayOutputStream out, int id, String value) {
		byte[] v = value.getBytes(StandardCharsets.UTF_16LE);
		out.write(id);
		out.write(id >> 8);
		out.write(v.length);
		out.write(v.length >> 8);
		out.write(v, 0, v.length);
	}

	private static void securityBuffer(byte[] m, int at, int length, int offset) {
		m[at] = (byte) length;
		m[at + 1] = (byte) (length >> 8);
		m[at + 2] = m[at];
		m[at + 3] = m[at + 1];
		putInt(m, at + 4, offset);
	}

	private static byte[] field(byte[] m, int at) {
		int length = (m[at] & 0xff) | (m[at + 1] & 0xff) << 8;
		int offset = getInt(m, at + 4);
		if (length == 0 || offset < 0 || offset + length > m.length)
			return new byte[0];
		return Arrays.copyOfRange(m, offset, offset + length);
	}

	private static void putInt(byte[] m, int at, int v) {
		for (int i = 0; i < 4; i++)
			m[at + i] = (byte) (v >> (8 * i));
	}

	private static int getInt(byte[] m, int at) {
		return (m[at] & 0xff) | (m[at + 1] & 0xff) << 8 | (m[at + 2] & 0xff) << 16 | (m[at + 3] & 0xff) << 24;
	}
}

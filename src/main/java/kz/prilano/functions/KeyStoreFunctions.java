/*
 * Loads key containers through the GammaTech provider and finds certificates and private keys in
 * them by serial number, distinguished name or OID. The profile-based overloads resolve a profile
 * name with ProfileFunctions, load a "GKS" keystore with loadKeyStore, and then call the
 * KeyStore-based lookups. Each lookup walks ks.aliases() and casts every element to
 * StoreObjectParam. The entry's sn then serves as the alias for getKey and getCertificate. Full-DN
 * matching fetches each entry's certificate by serial number and compares subjects with
 * VerifyFunctions.isDnEquals. setKeysActiveState skips the keystore and works directly on
 * TumarCspFunctions contexts.
 */
package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.jce.X509Principal;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.params.StoreObjectParam;
import kz.prilano.util.encoders.Base64;

public class KeyStoreFunctions {
	/**
	 * Container kinds accepted as loadKeyStore's storeType. Each one picks a provider keystore
	 * type. storeParam goes unchanged into the load stream for every kind except PROFILE.
	 */
	public static final int BIN_BODY = 0;
	public static final int BIN_PATH = 1;
	public static final int PROFILE = 2;
	public static final int PKCS12_BODY = 3;
	public static final int PKCS12_PATH = 4;
	
	/**
	 * Selector codes shared by two methods. getCertificate(ks, value, paramType) accepts DN,
	 * DN_PART, SN and OID. getCertificatesInfo accepts DN, SN, VALIDITY, ALGORITHM, ISSUER_DN,
	 * CERTIFICATE_BODY, SN_GOST and SN_RSA, so DN_PART and OID reach its default branch there.
	 */
	public static final int DN = 0;
	public static final int DN_PART = 1;
	public static final int SN = 2;
	public static final int OID = 3;
	public static final int VALIDITY = 4;
	public static final int ALGORITHM = 5;
	public static final int ISSUER_DN = 6;
	public static final int CERTIFICATE_BODY = 7;
	public static final int SN_GOST = 8;
	public static final int SN_RSA = 9;
	
	private ProfileFunctions profileFunctions = null;
	private VerifyFunctions verifyFunctions = null;
	
	public KeyStoreFunctions() {
		this.profileFunctions = new ProfileFunctions();
		this.verifyFunctions = new VerifyFunctions();
	}

	/**
	 * A null storeParam raises NullPointerException, and an unknown storeType raises an Exception.
	 * A null password becomes an empty char array. The keystore is returned already loaded from
	 * storeParam's bytes.
	 */
	public KeyStore loadKeyStore(byte[] storeParam, Integer storeType, 
			String password) throws Exception {
		KeyStore ks = null;
		ByteArrayInputStream bais = null;
		
		try {
			if (storeParam == null) {
				throw new NullPointerException("Param is null");
			}
			
			if (password == null) {
				password = "";
			}
			
			// Switching on the Integer unboxes it, so a null storeType throws NullPointerException
			// before the default branch is reached.
			switch (storeType) {
			
			case BIN_BODY:
				ks = KeyStore.getInstance("BIN_BODY", 
						GammaTechProvider.PROVIDER_NAME);
				break;
			case BIN_PATH:
				ks = KeyStore.getInstance("BIN_PATH", 
						GammaTechProvider.PROVIDER_NAME);
				break;
			case PROFILE:
				String profileName = "";
				// The profile text is decoded as Cp1251 and trimmed, then resolved to a profile
				// name and re-encoded as Cp1251. Those bytes replace storeParam for ks.load.
				profileName = profileFunctions.getProfileName(
						new String(storeParam, "Cp1251").trim(), true);
				storeParam = profileName.getBytes("Cp1251");
				ks = KeyStore.getInstance("GKS", 
						GammaTechProvider.PROVIDER_NAME);
				break;
				case PKCS12_BODY:
					ks = KeyStore.getInstance("PKCS12_BODY", 
							GammaTechProvider.PROVIDER_NAME);
					break;
				case PKCS12_PATH:
					ks = KeyStore.getInstance("PKCS12", 
							GammaTechProvider.PROVIDER_NAME);
					break;
			default:
				throw new Exception("Bad container type: "+storeType);
			}
	
			bais = new ByteArrayInputStream(storeParam);
			ks.load(bais, password.toCharArray());
			
			return ks;			
		} finally {
			// The stream is closed in finally, and a close failure is only printed, so it never
			// replaces the returned keystore or the original exception.
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Keeps only entries whose oid equals the trimmed oid, ignoring case, and whose dn is not
	 * blank. Each survivor is matched either by a case-sensitive substring of its stored dn
	 * (isPartDn) or by full equality of its certificate subject with param. Among the matches, the
	 * one with the latest timeCreate wins. For example, matches created at 10:00 and 11:00 yield
	 * the 11:00 entry's sn. Because after() is strict, a tie keeps the first one seen.
	 */
	public PrivateKey getPrivateKey(KeyStore ks, String param, Boolean isPartDn, 
			String password, String oid) throws Exception {
		String alias_id = "";

		if (password == null) {
			password = "";
		}

		Enumeration e = ks.aliases();
		Date lastCreated = null;
		
		while (e.hasMoreElements()) {
			StoreObjectParam SOParam = (StoreObjectParam) e.nextElement();
			if (SOParam.oid.toUpperCase().equals(oid.trim().toUpperCase())) {
				if ((SOParam.dn != null) && (!SOParam.dn.trim().equals(""))) {
					boolean resultComp = false;
					
					if (isPartDn) {
						resultComp = SOParam.dn.contains(param);
					} else {
						// getCertificate(ks, sn) scans every alias again for each candidate, so a
						// full-DN search costs one full scan per entry.
						X509Certificate x509 = 
							(X509Certificate) getCertificate(ks, SOParam.sn);
						X509Principal x500Principal = new X509Principal(param);
						// The cast requires the provider's certificate to return an X509Principal
						// from getSubjectDN.
						X509Principal subjectX500Principal = 
							(X509Principal) x509.getSubjectDN();
						resultComp = verifyFunctions.isDnEquals(x500Principal, subjectX500Principal);
					}
					
					if (resultComp) {
						if (lastCreated == null) {
							lastCreated = SOParam.timeCreate;
							alias_id = SOParam.sn;
						} else {
							if (SOParam.timeCreate.after(lastCreated)) {
								lastCreated = SOParam.timeCreate;
								alias_id = SOParam.sn;
							}
						}
					}
				}
			} 
		}

		// alias_id stays empty only when no entry matched.
		if (alias_id.equals(""))
			throw new Exception("Certificate with dn \"" + param + "\" not found");

		// The serial number is the alias under which the provider stores the key.
		PrivateKey pk = (PrivateKey) (ks.getKey(alias_id, password.toCharArray()));
		return pk;
	}

	/**
	 * Returns the key of the first entry whose sn equals the trimmed param, ignoring case. Unlike
	 * the DN lookups, this one applies no timeCreate tie-break.
	 */
	public PrivateKey getPrivateKey(KeyStore ks, String param, String password)
			throws Exception {
		if (password == null) {
			password = "";
		}

		Enumeration e = ks.aliases();
		while (e.hasMoreElements()) {
			StoreObjectParam SOParam = (StoreObjectParam) e.nextElement();
			if (SOParam.sn.toUpperCase().equals(param.trim().toUpperCase())) {
				PrivateKey pk = (PrivateKey) ks.getKey(SOParam.sn, password
						.toCharArray());
				return pk;
			}

		}

		throw new Exception("Certificate with sn \"" + param + "\" not found");
	}

	public PrivateKey getPrivateKey(String profile, String password, String sn)
			throws Exception {
		if (password == null) {
			password = "";
		}

		// loadKeyStore with PROFILE calls getProfileName again on this already resolved name.
		KeyStore ks = loadKeyStore(profileFunctions.getProfileName(profile.trim(), true)
				.getBytes("Cp1251"), PROFILE, password);

		return getPrivateKey(ks, sn, password);
	}
	
	/**
	 * Uses the same OID filter, DN matching and latest-timeCreate selection as the DN-based
	 * getPrivateKey, but returns the certificate stored under the chosen sn.
	 */
	public Certificate getCertificate(KeyStore ks, String param, Boolean isPartDn, 
			String oid) throws Exception {
		String alias_id = "";
		
		Enumeration e = ks.aliases();
		Date lastCreated = null;
		
		while (e.hasMoreElements()) {
			StoreObjectParam SOParam = (StoreObjectParam) e.nextElement();
			if (SOParam.oid.toUpperCase().equals(oid.trim().toUpperCase())) {
				if ((SOParam.dn != null) && (!SOParam.dn.trim().equals(""))) {
					boolean resultComp = false;
					
					if (isPartDn) {
						resultComp = SOParam.dn.contains(param);
					} else {
						X509Certificate x509 = 
							(X509Certificate) getCertificate(ks, SOParam.sn);
						X509Principal x500Principal = new X509Principal(param);
						X509Principal subjectX500Principal = 
							(X509Principal) x509.getSubjectDN();
						resultComp = verifyFunctions.isDnEquals(x500Principal, subjectX500Principal);
					}
					
					if (resultComp) {
						if (lastCreated == null) {
							lastCreated = SOParam.timeCreate;
							alias_id = SOParam.sn;
						} else {
							if (SOParam.timeCreate.after(lastCreated)) {
								lastCreated = SOParam.timeCreate;
								alias_id = SOParam.sn;
							}
						}
					}
				}
			} 
		}

		if (alias_id.equals(""))
			throw new Exception("Certificate with dn \"" + param + "\" not found");
		
		return ks.getCertificate(alias_id);
	}

	/**
	 * The paramType is checked inside the loop, so an unknown type raises "Bad param type" only
	 * when the keystore has at least one alias. An empty keystore reports "not found" instead.
	 */
	public Certificate getCertificate(KeyStore ks, String value, Integer paramType)
			throws Exception {
		if (value == null) {
			throw new NullPointerException("param is null");
		}
		
		String alias = "";
		Enumeration e = ks.aliases();
		Date lastCreated = null;
		
		Boolean resultComp = false;
		
		while (e.hasMoreElements()) {
			StoreObjectParam SOParam = (StoreObjectParam) e.nextElement();
			switch(paramType) {
				case DN:
					X509Certificate x509 = (X509Certificate) getCertificate(ks, SOParam.sn);
					X509Principal x500Principal = new X509Principal(value);
					X509Principal subjectX500Principal = (X509Principal) x509.getSubjectDN();
					resultComp = verifyFunctions.isDnEquals(x500Principal, subjectX500Principal);
					break;
				case DN_PART:
					// Case-sensitive substring test on the stored dn string; entries without one
					// do not match.
					resultComp = SOParam.dn != null && SOParam.dn.contains(value);
					break;
				case SN:
					// SN and OID trim and upper-case only the given value. The stored sn and oid
					// are upper-cased but not trimmed.
					resultComp = SOParam.sn.toUpperCase().
						equals(value.trim().toUpperCase());
					break;
				case OID:
					resultComp = SOParam.oid.toUpperCase().
					equals(value.trim().toUpperCase());
				break;
				default:
					throw new Exception("Bad param type: "+paramType);
			}
			
			// When several entries match, the one with the latest timeCreate wins, and an equal
			// time keeps the earlier one.
			if (resultComp) {
				if (lastCreated == null) {
					lastCreated = SOParam.timeCreate;
					alias = SOParam.sn;
				} else {
					if (SOParam.timeCreate.after(lastCreated)) {
						lastCreated = SOParam.timeCreate;
						alias = SOParam.sn;
					}
				}
			}
		}

		if (alias.equals("")) {
			throw new Exception("Certificate with param \""+value+
				"\" and paramType \""+paramType+"\" not found");
		}
			
		Certificate cert = ks.getCertificate(alias);
		return cert;
	}
	
	/**
	 * Serial-number lookup through the general method. It throws when no entry's sn matches.
	 */
	public Certificate getCertificate(KeyStore ks, String sn) throws Exception {
		return getCertificate(ks, sn, SN);
	}

	public byte[] getCertificate(String profile, String password, String sn)
			throws Exception {
		if (password == null) {
			password = "";
		}


		X509Certificate x509 = null;

		KeyStore ks = loadKeyStore(profileFunctions.getProfileName(profile.trim(), true)
				.getBytes("Cp1251"), PROFILE, password);

		x509 = (X509Certificate) getCertificate(ks, sn);

		// getCertificate throws on no match, so this branch covers only a matched alias for which
		// ks.getCertificate returns null.
		if (x509 == null) {
			throw new Exception("Certificate with sn \"" + sn + "\" not found");
		}

		// Returns the DER encoding from getEncoded.
		return x509.getEncoded();
	}

	public byte[] getCertificate(String profile, String password, String param, 
			Boolean isPartDn, String oid)
	throws Exception {
		if (password == null) {
			password = "";
		}

		KeyStore ks = loadKeyStore(profileFunctions.getProfileName(profile.trim(), true)
				.getBytes("Cp1251"), PROFILE, password);

		Certificate cert = getCertificate(ks, param, isPartDn, oid);

		return cert.getEncoded();
	}

	/**
	 * Walks the profile's entries that have a non-blank dn and a certificate. When selection is
	 * true, entries are filtered by partial or full DN as in the lookups, and parameter is ignored
	 * otherwise. Each surviving entry adds at most one string chosen by typeInfo, in the order the
	 * aliases are enumerated. An unknown typeInfo throws only once some entry reaches the switch.
	 */
	public List<String> getCertificatesInfo(String profileName, String password, 
			Integer typeInfo, String parameter, Boolean isPartDn, Boolean selection) throws Exception {
		if (password == null){
			password = "";
		}
	
		KeyStore ks = this.loadKeyStore(profileFunctions.getProfileName(profileName.trim(), 
				true).getBytes("Cp1251"), PROFILE, password);
		
		StringBuffer sb = null;
		Enumeration e = ks.aliases();
		X509Certificate x509 = null;
		boolean resultComp = false;
		List<String> outParam = new LinkedList<String>();
		
		while (e.hasMoreElements()) {
			StoreObjectParam SOParam = (StoreObjectParam) e.nextElement();
			if ((SOParam.dn != null) && (!SOParam.dn.trim().equals(""))) {
				x509 = (X509Certificate) ks.getCertificate(SOParam.sn);
				if (x509 == null) continue;
				if (selection) {
					if (isPartDn) {
						resultComp = SOParam.dn.contains(parameter);
					} else {
						X509Certificate selectedX509 = (X509Certificate) getCertificate(ks, SOParam.sn);
						X509Principal x500Principal = new X509Principal(parameter);
						X509Principal subjectX500Principal = (X509Principal) selectedX509.getSubjectDN();
						resultComp = verifyFunctions.isDnEquals(x500Principal, subjectX500Principal);
					}
					if (!resultComp) continue;
				}
				
				switch (typeInfo) {
					case DN:
						outParam.add(x509.getSubjectDN().getName());
						break;
					case SN:
						outParam.add(SOParam.sn);
						break;
					case VALIDITY:
						// The string is formed from the Date.toString of notBefore and notAfter,
						// joined by " - ".
						sb = new StringBuffer();
						sb.append(x509.getNotBefore());
						sb.append(" - ");
						sb.append(x509.getNotAfter());
						outParam.add(sb.toString());
						break;
					case ALGORITHM:
						outParam.add(x509.getSigAlgName());
						break;
					case ISSUER_DN:
						outParam.add(x509.getIssuerDN().getName()); 
						break;
					case CERTIFICATE_BODY:
						byte[] base64 = Base64.encode(x509.getEncoded());
						// Turns the Base64 bytes into a String with the platform default charset.
						outParam.add(new String(base64));
						break;
					case SN_GOST:
						// SN_GOST and SN_RSA add a serial only on an exact signature-algorithm
						// name match, so other entries contribute nothing.
						if (x509.getSigAlgName().equals("ECGOST34310"))
							outParam.add(SOParam.sn);
						break;
					case SN_RSA:
						if (x509.getSigAlgName().equals("RSA"))
							outParam.add(SOParam.sn);
						break;
					default:
						throw new Exception("Bad information type: "+typeInfo);
				}
			}
		}
		
		return outParam;
	}
	
	
	/**
	 * Resolves the profile name, converts it to a new name under a temporary context, and opens
	 * the user context with that name. It then activates every key whose state is 1.
	 */
	public void setKeysActiveState(String profileName, String password)
			throws Exception {
		if (password == null) {
			password = "";
		}

		int dwFlags = 0;
		int dwProvType = 0;
		Number hProvUser = null;
		Number hTempCont = null;

		profileName = profileFunctions.getProfileName(profileName.trim(), true);
		
		// 0xF0000000: temporary verification context
		hTempCont = TumarCspFunctions.cpAcquireContext("",
				0xF0000000, dwProvType, null);

		// The temporary context is needed only for the URL conversion and is released before the
		// user context is opened, or when the conversion fails.
		String newName;
		try {
			newName = TumarCspFunctions.cpUrlToNewUrl(profileName, password, 0, hTempCont);
		} finally {
			TumarCspFunctions.cpReleaseContext(hTempCont, 0);
		}

		hProvUser = TumarCspFunctions.cpAcquireContext(newName, dwFlags, dwProvType,
				null);

		KeyParams keyParams = new KeyParams(hProvUser);
		Object[] keysState = keyParams.getKeyStateList();
		Object[] keysSn = keyParams.getSerialNumList();


		// Key states and serial numbers are paired by index, so keysSn must be at least as long as
		// keysState.
		for (int i = 0; i < keysState.length; i++) {
			Integer keyState = (Integer) keysState[i];
			String keySN = (String) keysSn[i];
			if (keyState == 1) {
				// provider parameter 62 activates the key with the given serial number
				TumarCspFunctions.cpSetProvParam(hProvUser, 62, keySN.getBytes(), 0);
			}
		}

		// The user context is released after all activations have been sent.
		TumarCspFunctions.cpReleaseContext(hProvUser, 0);

	}
}

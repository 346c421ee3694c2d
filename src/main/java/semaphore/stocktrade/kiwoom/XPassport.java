/*
 * Holds one user's login and certificate credentials for a trading session. Every password is
 * encrypted on set and decrypted again on each get, with the key fetched lazily and cached in ck.
 * The certificate set through setUserCert and the certificate password must both be in place
 * before performCertSign, getCertLevel or getPublicKey run. performCertSign signs through KSKoscom
 * into a shared buffer and returns a trimmed copy. saveLoginState writes the stored encrypted
 * values to SharedPreferences, and saveBySaveInstanceState writes them to a Bundle.
 */
package semaphore.stocktrade.kiwoom;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lumensoft.ks.KSCertificate;
import com.lumensoft.ks.KSKoscom;
import com.lumensoft.ks.KSUtil;

import java.io.IOException;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.TradePassport;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.ZCrypto;

class XPassport implements TradePassport {
	private String userId;
	private String userPasswd;
	private String phoneNo;
	/**
	 * Encrypted copy of the already-encoded form of the user password that the caller passes to
	 * setUserPassword.
	 */
	private String userPasswd_enc;
	/**
	 * Crypto key, empty until setCK first loads it.
	 */
	private String ck = "";

	KSCertificate cert;
	private String certPasswd;
	/**
	 * Encrypted copy of the encoded certificate password.
	 */
	private String certPasswd_enc;
	private byte[] signBuffer;
	
	XPassport(){
		// Allocated once at 20 * 1024 = 20480 bytes; both signing calls write into it and return a
		// byte count, so every performCertSign call reuses it.
		signBuffer = new byte[20*1024];
	}
	
	@Override
	public int getidType(){
		return 0;
	}

	@Override
	public byte[] getPublicKey() {
		try {
			// Reads signCert.der from the certificate's directory; a read failure returns null
			// instead of a key.
			byte[] certBytes = KSUtil.readFile(cert.getPath() + "/signCert.der");
			return KSKoscom.getPubKey(certBytes);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setUserPassword(String raw, String enc) {
		// An empty raw or enc value is stored as "", because encrypt returns "" for empty input.
		this.userPasswd = encrypt(raw);
		this.userPasswd_enc = encrypt(enc);
	}
	public void setCertPassword(String raw, String enc) {
		this.certPasswd = encrypt(raw);
		this.certPasswd_enc = encrypt(enc);
	}
	public void setUserCert(KSCertificate cert){
		this.cert = cert;
	}
	public KSCertificate getUserCert(){
		return this.cert;
	}
	@Override
	public byte[] performCertSign(byte[] data, boolean briefSign) {
		int ret = 0;
		if (briefSign){
			// getPassword decrypts the certificate password on each call; it is never held in
			// plain form between calls.
			ret = KSKoscom.koscomBriefSign(signBuffer, data, getUserCert().getPath(), getPassword());
		}
		else{
			ret = KSKoscom.koscomSign(signBuffer, data, getUserCert().getPath(), getPassword());
		}

		// A negative result means signing failed, so a diagnostic summary of the inputs goes to
		// TradeApp.slog and null is returned.
		if (ret < 0){
			Log.e("lcw", "performCertSign ret < 0. ret="+ ret);
			String s = "";
			s += "doBriefSign="+briefSign+", ";
			if (signBuffer == null){
				s += "signBuffer is null";		
			}
			else if (signBuffer.length <= 0){
				s += "signBuffer length is 0";		
			}
			else{
				s += "signBuffer size is "+signBuffer.length;		
			}
			if (data == null){
				s += ", data is null";		
			}
			else if (data.length <= 0){
				s += ", data length is 0";		
			}
			else{
				s += ", data size is "+data.length;		
			}
			if (cert == null){
				s += ", cert is null";		
			}
			else{
				s += ", cert.getPath()=" + Util.guardNull(getUserCert().getPath());
			}
			// only report whether the password is present, never its value
			s += ", getPassword() is " + (Util.isEmpty(getPassword()) ? "empty" : "set");
			
			TradeApp.slog("performCertSign inputData=", s);
			return null;
		}

		// The result is copied out because signBuffer is reused; for ret = 1500, only the first
		// 1500 bytes are returned.
		byte[] rt = new byte[ret];
		System.arraycopy(signBuffer, 0, rt, 0, ret);
		return rt;
	}
	
	@Override
	public int getCertLevel(){
		// The match ignores case: "sha256rsa" gives level 2, and any other algorithm gives 1.
		String s = getUserCert().getSignatureAlgorithm().toUpperCase();
		if (s.equals("SHA256RSA"))
			return 2;
		else
			return 1;
	}

	@Override
	public String getSerialNumberHex(){
		return getUserCert().getSerialNumberHex();
	}

	@Override
	public void saveLoginState() {
		Log.d("lcw", "**call saveLoginState**");
		SharedPreferences sp = TradeApp.getSharedPreferences();
		SharedPreferences.Editor e = sp.edit();
		e.putString("userId", userId);
		// These are the encrypted field values, written as stored.
		e.putString("userPassword", userPasswd);
		e.putString("userPasswordEnc", userPasswd_enc);
		e.putString("phoneNo", phoneNo);
		if (cert != null){
			e.putString("certPassword", certPasswd);
			e.putString("certPasswordEnc", certPasswd_enc);
			e.putString("certSerial", cert.getSerialNumberHex());
		}
		// commit writes synchronously, so the values are on disk when this returns.
		e.commit();
	}

	/**
	 * Uses the same keys as saveLoginState but leaves out userId.
	 */
	public void saveBySaveInstanceState(Bundle out) {
		out.putString("userPassword", this.userPasswd);
		out.putString("userPasswordEnc", userPasswd_enc);
		out.putString("phoneNo", this.getPhoneNo());
		if (cert != null){
			out.putString("certPassword", this.certPasswd);
			out.putString("certPasswordEnc", this.certPasswd_enc);
			out.putString("certSerial", cert.getSerialNumberHex());
		}
	}

	@Override
	public String getUserId() { return this.userId; }
	
	@Override
	public String getUserPassword(){
		// decrypt returns "" for an empty input, so an unset password reaches here empty; it is
		// logged and returned as "".
		String rt = decrypt(userPasswd);
		if (Util.isEmpty(rt)){
			Log.e("lcw", "getUserPassword() is empty!!!");
			rt = "";
		}
		return rt;
	}
	
	@Override
	public String getEncodedUserPassword() {
		String rt = decrypt(userPasswd_enc);
		if (Util.isEmpty(rt)){
			Log.e("lcw", "getEncodedUserPassword() is empty!!!");
			rt = "";
		}
		return rt;
	}

	@Override
	public String getPassword() {
		String rt = decrypt(certPasswd);
		if (Util.isEmpty(rt)){
			Log.e("lcw", "getPassword() is empty!!!");
			rt = "";
		}
		return rt;
	}
	public String getEncodedPassword() {
		String rt = decrypt(certPasswd_enc);
		if (Util.isEmpty(rt)){
			Log.e("lcw", "getEncodedPassword() is empty!!!");
			rt = "";
		}
		return rt;
	}

	@Override
	public String getCertificationIssuerName() {
		return cert.getIssuerName();
	}

	public void setUserId(String userId, TelephonyManager tm) {
		this.userId = userId;
		// The phone number is the session's device ID.
		this.phoneNo = TradeSession.getInstance().deviceID;
	}
	
	@Override
	public String getPhoneNo() { return this.phoneNo; }

	/**
	 * Empty input returns "" without loading the key; otherwise a fresh ZCrypto is built with the
	 * cached key.
	 */
	private String encrypt(String raw){
		if (Util.isEmpty(raw))
			return "";
		setCK();
		ZCrypto zc = new ZCrypto(ck);
		return zc.encrypt(raw);
	}

	// Loads the crypto key on first use.
	private void setCK(){
		// The key is fetched only while ck is empty, then reused by every later encrypt and
		// decrypt.
		if (Util.isEmpty(ck)){
			ck = TradeApp.getTK("kiwoom");	
		}
	}
	public String decrypt(String enc){
		if (Util.isEmpty(enc))
			return "";
		setCK();
		ZCrypto zc = new ZCrypto(ck);
		return zc.decrypt(enc);
	}

}

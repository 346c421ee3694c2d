/*
 * Lets the user change the password of one stored certificate. onCreate loads the user certificate
 * list and picks the entry at the "position" intent extra. Tapping a password field opens
 * TransKeyActivity, a secure keypad, with a request code derived from that field's id.
 * onActivityResult decrypts the returned cipher text with TransKeyCipher and writes the plaintext
 * into the field whose derived code matches. OK checks the three fields and calls
 * KSCertificateManager.changePwd on the selected certificate's path.
 */
package semaphore.stocktrade.security.cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lumensoft.ks.KSCertificate;
import com.lumensoft.ks.KSCertificateLoader;
import com.lumensoft.ks.KSCertificateManager;
import com.lumensoft.ks.KSException;
import com.quarira.transkey.TransKeyActivity;
import com.quarira.transkey.TransKeyCipher;

import java.util.Vector;

import semaphore.stocktrade.R;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.util.Util;

// Cert Password Change
public class Change extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	TextView pwd1, pwd2, pwd3;
	TextView pwdTrade;
	Button btnOK, btnCancel;
	/**
	 * Index into the loaded certificate list, taken from the "position" extra.
	 */
	int position = 0;
	/**
	 * Certificate whose password is changed, chosen once in onCreate.
	 */
	KSCertificate userCert = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_page);
		
		Vector<KSCertificate> userCerts = null;
		try {
			userCerts = KSCertificateLoader.getUserCertificateList(this);
		} catch (KSException e) {
			e.printStackTrace();
		}

		Intent i = getIntent();
		// getExtras() must be non-null here, and getInt returns 0 if "position" is absent.
		position = i.getExtras().getInt("position");

		// elementAt throws if position is outside the list, for example position 3 with two
		// certificates.
		userCert = userCerts.elementAt(position);

		pwd1 = (TextView)findViewById(R.id.editPwd1);
		pwd2 = (TextView)findViewById(R.id.editPwd2);
		pwd3 = (TextView)findViewById(R.id.editPwd3);
		pwdTrade = (TextView)findViewById(R.id.editPwd3);
		pwd1.setOnClickListener(this);
		pwd2.setOnClickListener(this);
		pwd3.setOnClickListener(this);
		pwdTrade.setOnClickListener(this);

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
	}

	public void showSecureKeyboard(int id, boolean enableInputId, String title) {
		int inputType = 2;
		int keypadType = 5;
		String hint = "비밀번호";
		String label = title;
		int maxLength = 0;
		String maxLengthMessage = "";
		// The id is mapped through Util.getSmallRequestCode, and handleSecureDataInput applies the
		// same mapping to each field id to find which field a result belongs to.
		id =  Util.getSmallRequestCode(id);

		showTransKey(id, keypadType, inputType, label, hint, maxLength, maxLengthMessage);
	}

	public void showTransKey(int smallRequestCode, int keypadType, int inputType, String label, String hint, int maxLength, String maxLengthMessage) {

		// A maxLength of zero or less falls back to securityKeyDefaultMaxLength, so
		// showSecureKeyboard's 0 becomes 30.
		if(maxLength <= 0) maxLength = securityKeyDefaultMaxLength;

		Intent intent = new Intent(getApplicationContext(), TransKeyActivity.class);
		intent.putExtra("mTK_keypadType", keypadType);
		intent.putExtra("mTK_inputType", inputType);
		intent.putExtra("mTK_label", label);
		intent.putExtra("mTK_maxLength", maxLength);
		intent.putExtra("mTK_cryptType", TRANSKEY_CRYPT_TYPE);

		// The keypad returns its key in "mTK_secureKey", and dispatchSecureInputResult uses that
		// returned key to decrypt.
		intent.putExtra("mTK_secureKey", SecureKey.getBytes());
		intent.putExtra("mTK_setHint", hint);
		intent.putExtra("mTK_disableSymbol", false);
		intent.putExtra("mTK_disableSpace", true);
		intent.putExtra("mTK_maxLengthMessage", maxLengthMessage);

		startActivityForResult(intent, smallRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		dispatchSecureInputResult(this, requestCode, resultCode, data);
	}

	public void dispatchSecureInputResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// A cancelled keypad only logs its error message, if one is given, and leaves the field
		// unchanged.
		if(resultCode == RESULT_CANCELED) {
			if(data != null)
			{
				String errorMessage = data.getStringExtra("mTK_errorMessage");
				if(errorMessage == null) errorMessage = "";
				Log.e("Error", errorMessage);
			}
		} else {
			// Any result other than cancel is read as keypad output, so data is expected to be
			// non-null here.
			String outputData = data.getStringExtra("mTK_cipherData");
			data.getStringExtra("mTK_dummyData");
			byte[] returnedSecureKey = data.getByteArrayExtra("mTK_secureKey");
			int dataLength = data.getIntExtra("mTK_dataLength", 0);

			// A length of zero means nothing was typed, so the method returns without touching any
			// field.
			if (dataLength == 0) {
				return;
			}

			String plainData = "";
			try {
				TransKeyCipher cipher = new TransKeyCipher(CIPHER_ALGORITHM);
				cipher.setSecureKey(returnedSecureKey);
				
				// The buffer is sized to the reported input length, so an 8-character entry gives
				// an 8-byte buffer.
				byte[] plainDataBytes = new byte[dataLength];

				boolean decodeRet = cipher.getDecryptCipherData(outputData, plainDataBytes);
				// If decoding fails, a fixed placeholder text becomes the field value rather than
				// the input.
				if (decodeRet)
					plainData = new String(plainDataBytes);
				else
					plainData = "plainData decode fail...";

			} catch (Exception e) {
				// If an exception occurs, plainData stays "" and handleSecureDataInput is still
				// called with the cipher text.
				e.printStackTrace();
			}

			handleSecureDataInput(requestCode, plainData, outputData);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnOK:
			{
				// The fields hold the decrypted plaintext that handleSecureDataInput set.
				String password1 = Util.guardNull(pwd1.getText().toString());
				String password2 = Util.guardNull(pwd2.getText().toString());
				String password3 = Util.guardNull(pwd3.getText().toString());

				// Checks run in order: current, new, confirmation, then new equals confirmation.
				// The first failing check shows an alert and stops.
				if(Util.isEmpty(password1)) {
					alertDialog("비밀번호 확인오류", "현재 인증서 비밀번호를 입력해 주십시오.");
					return;
				}
				if(Util.isEmpty(password2)) {
					alertDialog("비밀번호 확인오류", "변경할 인증서 비밀번호를 입력해 주십시오.");
					return;
				}
				if(Util.isEmpty(password3)) {
					alertDialog("비밀번호 확인오류", "확인 비밀번호를 입력해 주십시오.");
					return;
				}
				if(!password2.equals(password3)) {
					alertDialog("비밀번호 확인오류", "변경하실 인증서 번호가 일치하지 않습니다.");
					return;
				}
				
		    	// If changePwd throws, this sentinel stays and leads to the generic failure alert,
		    	// which shows the number.
		    	int ret = Integer.MIN_VALUE;
		    	try {
		    	    ret = KSCertificateManager.changePwd(userCert.getPath(), password1, password2);
		    	} catch (Exception e) {
		    		Log.e("dev", "KSCertificateManager changePwd exception!");
		    		e.printStackTrace();
                }
                Log.d("dev", "KSCertificateManager changePwd. ret="+ret);
                // 0 is success: show a toast and close. -1001 gets its own invalid-password alert.
                // Any other code is shown in brackets.
                if (ret == 0) {
                    Toast.makeText(getApplicationContext(), "비밀번호 변경이 완료되었습니다.", Toast.LENGTH_LONG).show();
                    finish();
                } else if (ret == -1001){
                    alertDialog("비밀번호 변경오류", "잘못된 비밀번호입니다.");
                } else {
                    alertDialog("비밀번호 변경오류", "비밀번호 변경을 실패했습니다. [" + ret + "]");
                }
			}
			break;
		case R.id.editPwd1:
			showSecureKeyboard(R.id.editPwd1, false, "비밀번호 입력");
			break;
		case R.id.editPwd2:
			showSecureKeyboard(R.id.editPwd2, false, "비밀번호 입력");
			break;
		case R.id.editPwd3:
			showSecureKeyboard(R.id.editPwd3, false, "비밀번호 입력");
			break;
		}
	}

	public void handleSecureDataInput(int requestCode, String inputData, String secureData) {
		// Each branch compares against the same derived code that showSecureKeyboard used for that
		// field. Null cipher text shows a retry notice instead of setting the field.
		if(requestCode == Util.getSmallRequestCode(R.id.editPwd1)) {
			if(secureData == null) {
				TradeApp.showNotify("암호 입력에 실패했습니다. 다시 입력해 주십시오:" + (secureData == null ? -1 : secureData.length()));
			} else {
				pwd1.setText(inputData);
			}
		} else if(requestCode == Util.getSmallRequestCode(R.id.editPwd2)) {
			if(secureData == null) {
				TradeApp.showNotify("암호 입력에 실패했습니다. 다시 입력해 주십시오:" + (secureData == null ? -1 : secureData.length()));
			} else {
				pwd2.setText(inputData);
			}			
		} else if(requestCode == Util.getSmallRequestCode(R.id.editPwd3)) {
			if(secureData == null) {
				TradeApp.showNotify("암호 입력에 실패했습니다. 다시 입력해 주십시오:" + (secureData == null ? -1 : secureData.length()));
			} else {
				pwd3.setText(inputData);
			}			
		}
	}
	
	@Override
	public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
		// On "next", the keypad opens for the view's next-focus-down id. Other actions are passed
		// back to the view. Either way the event is consumed.
		if(actionId == EditorInfo.IME_ACTION_NEXT) {
			int nextId = v.getNextFocusDownId();
			showSecureKeyboard(nextId, false, "비밀번호 입력");
		} else {
			v.onEditorAction(actionId);			
		}
		
		return true;
	}
	
	
	/**
	 * Algorithm name given to TransKeyCipher for decryption.
	 */
	private final String CIPHER_ALGORITHM = "SEED";
	private final String SecureKey = "1234567890123456";
	/**
	 * Passed to the keypad as "mTK_cryptType".
	 */
	private final int TRANSKEY_CRYPT_TYPE = 1;
	/**
	 * Default input limit used when showTransKey receives a maxLength of zero or less.
	 */
	private int securityKeyDefaultMaxLength = 30;
	
	// common dialog
	void alertDialog(String title, String message) {
		// An empty title gets a default, while an empty message shows no dialog at all.
		if (Util.isEmpty(title)) {
			title = "알림";
		}
		
		if (Util.isEmpty(message)) return;
		
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The single button only dismisses the dialog, and the caller keeps the
						// activity open.
						dialog.dismiss();
					}
				}).show();
	}

}

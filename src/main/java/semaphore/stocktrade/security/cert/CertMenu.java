/*
 * Shows the details of the certificate chosen in CertListForm. It reloads the certificate list and
 * indexes it by the "position" extra. The delete button asks for confirmation and deletes the
 * certificate by path; a return of 0 counts as success, then a notice is shown and the activity
 * finishes. The change button opens Change with the same position.
 */
package semaphore.stocktrade.security.cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lumensoft.ks.KSCertificate;
import com.lumensoft.ks.KSCertificateLoader;
import com.lumensoft.ks.KSCertificateManager;
import com.lumensoft.ks.KSException;

import java.util.Vector;

import semaphore.stocktrade.R;
import semaphore.stocktrade.TradeApp;

public class CertMenu extends Activity {

	Button btnDelete;
	Button btnChange;

	int position;
	KSCertificate userCert;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.menu_page);

		Vector<KSCertificate> certs = null;
		try {
			// Reloaded here rather than passed in, so its order must match the list CertListForm
			// displayed.
			certs = KSCertificateLoader.getUserCertificateList(this);
		} catch (KSException e){
			e.printStackTrace();
		}
		Bundle bundle = this.getIntent().getExtras();
		position = bundle.getInt("position");
		// position is the row tapped in CertListForm.
		userCert = certs.elementAt(position);
		((TextView) this.findViewById(R.id.txtVer)).setText(userCert.getVersion());
		((TextView) this.findViewById(R.id.txtSerial)).setText(userCert.getSerialNumberInt());
		((TextView) this.findViewById(R.id.txtAlg)).setText(userCert.getSignatureAlgorithm());
		((TextView) this.findViewById(R.id.txtIssuer)).setText(userCert.getIssuerDn());
		((TextView) this.findViewById(R.id.txtSubject)).setText(userCert.getSubjectDn());
		((TextView) this.findViewById(R.id.txtBefore)).setText(userCert.getNotBefore());
		((TextView) this.findViewById(R.id.txtAfter)).setText(userCert.getNotAfter());

		btnDelete = (Button) this.findViewById(R.id.btnDelete);
		btnChange = (Button) this.findViewById(R.id.btnChange);

		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One listener serves both dialog buttons and tells them apart by which.
				DialogInterface.OnClickListener listenerInit = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						// BUTTON1 is the positive ("yes") button; BUTTON2, the negative one, only
						// lets the dialog close.
						case DialogInterface.BUTTON1:
							if (KSCertificateManager.deleteCert(userCert.getPath()) == 0) {
								TradeApp.showNotify("인증서를 성공적으로 삭제하였습니다.");
								// Finishing returns to CertListForm, whose refresh drops the
								// deleted certificate.
								finish();
							} else {
								TradeApp.showAlert("인증서 삭제 오류", "인증서 삭제를 실패하였습니다.");
							}
							break;
						case DialogInterface.BUTTON2:
							break;
						}
					}
				};
				AlertDialog.Builder alert = new AlertDialog.Builder(CertMenu.this);
				alert.setTitle("인증서 삭제");
				alert.setMessage("인증서를 삭제하시겠습니까?").setPositiveButton("예", listenerInit);
				alert.setNegativeButton("아니오", listenerInit).show();
			}
		});

		btnChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplication(), Change.class);
				// Passes the same list index on, so Change depends on the same certificate
				// ordering.
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});

	}
}

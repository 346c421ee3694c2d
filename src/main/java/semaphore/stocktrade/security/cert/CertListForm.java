/*
 * Loads the user's certificates into CertItem maps and shows them through CertItemAdapter, which
 * wraps the same userCertItem list. The handler reloads that list in place, clearing and refilling
 * it and then notifying the adapter. onResume and onRestart send it a message, so the list is
 * refreshed on first display and after returning from CertMenu, for example after a deletion. A
 * certificate that fails to convert into a CertItem is left out of the list.
 */
package semaphore.stocktrade.security.cert;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lumensoft.ks.KSCertificate;
import com.lumensoft.ks.KSCertificateLoader;
import com.lumensoft.ks.KSException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import semaphore.stocktrade.R;

/**
 * Lists the user's certificates. With selectOnly, the tapped position is returned with RESULT_OK
 * in the "position" extra. Otherwise it opens CertMenu, which reloads the certificate list and
 * indexes it by that position, so both lists must keep the same order.
 */
public class CertListForm extends ListActivity {

	/**
	 * The adapter holds this same instance, so the handler's clear-and-refill changes what is
	 * displayed.
	 */
	ArrayList<CertItem> userCertItem;
	CertItemAdapter userCertAdapter;
	Handler handler;
	ListView userCertList;

	boolean selectOnly;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		userCertList = this.getListView();

		selectOnly = getIntent().getBooleanExtra("selectOnly", false);

		userCertItem = new ArrayList<CertItem>();

		// If loading throws, certs stays null and the list starts empty.
		Vector<KSCertificate> certs = null;
		try {
			certs = KSCertificateLoader.getUserCertificateList(this);
		} catch (KSException e){
			e.printStackTrace();
		}

		if (certs != null) {
			for (int i = 0; i < certs.size(); i++) {
				try {
					// A certificate whose CertItem constructor throws UnsupportedEncodingException
					// is skipped.
					userCertItem.add(new CertItem(certs.elementAt(i)));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
		}
		userCertAdapter = new CertItemAdapter(this, R.layout.certitem, userCertItem);
		userCertList.setAdapter(userCertAdapter);

		userCertList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (selectOnly) {
					setResult(RESULT_OK, new Intent().putExtra("position", position));
					finish();
				} else {
					Intent intent = new Intent(getApplication(), semaphore.stocktrade.security.cert.CertMenu.class);
					intent.putExtra("position", position);
					// Request code 0; when CertMenu finishes, onRestart and onResume here reload
					// the list.
					startActivityForResult(intent, 0);
				}
			}
		});

		// Created in onCreate, so the handler runs its messages on the UI thread, where touching
		// the adapter is allowed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Clearing first makes each reload replace the entries rather than append
				// duplicates.
				userCertItem.clear();

				Vector<KSCertificate> certs = null;
				try {
					certs = KSCertificateLoader.getUserCertificateList(getApplication());
				} catch (KSException e){
					e.printStackTrace();
				}

				if (certs != null) {
					for (int i = 0; i < certs.size(); i++) {
						try {
							userCertItem.add(new CertItem(certs.elementAt(i)));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}
				}
				userCertAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A stopped activity coming back gets onRestart and then onResume, so the list is reloaded
		// twice in that case.
		handler.sendMessage(handler.obtainMessage());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		handler.sendMessage(handler.obtainMessage());
	}

	public class CertItemAdapter extends ArrayAdapter<CertItem> {

		/**
		 * Same list as userCertItem, so positions here match the clicked positions.
		 */
		ArrayList<CertItem> certItem;


		public CertItemAdapter(Context context, int textViewResourceId, ArrayList<CertItem> objects) {
			super(context, textViewResourceId, objects);
			certItem = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates a row only when there is no recycled view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.certitem, null);
			}
			CertItem item = certItem.get(position);
			if (item != null) {
				TextView policy = (TextView)v.findViewById(R.id.policy);
				TextView subject = (TextView)v.findViewById(R.id.subject);
				TextView issuer = (TextView)v.findViewById(R.id.issuer);
				TextView expire = (TextView)v.findViewById(R.id.expire);
				ImageView image = (ImageView)v.findViewById(R.id.imgCert);
				if (policy != null) {
					policy.setText( (String) item.get(CertItem.POLICY));
				}
				if (subject != null) {
					subject.setText( (String) item.get(CertItem.SUBJECTNAME));
				}
				if (issuer != null) {
					issuer.setText( (String) item.get(CertItem.ISSUERNAME));
				}
				if (expire != null) {
					expire.setText( (String) item.get(CertItem.EXPIREDTIME));
				}
				if (image != null) {
					// EXPIREDIMG holds the isExpiredTime result: 0 shows icon_expire, a negative
					// value such as -1 shows icon_expired, and a positive value shows icon_normal.
					int imageId = ((Integer)item.get(CertItem.EXPIREDIMG)).intValue();
					if (imageId == 0) {
						image.setBackgroundResource(R.drawable.icon_expire);
					}
					else if (imageId < 0) {
						image.setBackgroundResource(R.drawable.icon_expired);
					}
					else if (imageId > 0) {
						image.setBackgroundResource(R.drawable.icon_normal);
					}
				}
			}
			return v;
		}
	}

	/**
	 * One list row: a map from the key constants to display values, plus the certificate itself.
	 */
	public class CertItem extends HashMap<String, Object> {

		private static final long serialVersionUID = 1L;
		boolean selectable = true;
		public KSCertificate userCert;
		public String userCertPath;

		public static final String POLICY = "policy";
		public static final String SUBJECTNAME = "subjectName";
		public static final String EXPIREDTIME = "expiredTime";
		public static final String EXPIREDIMG = "expiredImg";
		public static final String ISSUERNAME = "issuerName";

		public CertItem(KSCertificate usercert) throws UnsupportedEncodingException {
			super();

			this.userCert = usercert;
			
			// Policy, expiry and issuer are stored with a Korean label prefix; the subject DN is
			// stored bare.
			put(POLICY, "구분 : " + usercert.getPolicy());
			put(SUBJECTNAME, usercert.getSubjectDn());
			put(EXPIREDTIME, "만료일 : " + usercert.getExpiredTime());
			put(ISSUERNAME, "발급자 : " + usercert.getIssuerName());
			
			int temp = usercert.isExpiredTime();
			// Boxed as an Integer because getView casts this entry back to Integer.
			Integer imageId = new Integer(temp);
			put(EXPIREDIMG, imageId);
		}
		
		public KSCertificate getCertItem(){
			return userCert;
		}
	}
}

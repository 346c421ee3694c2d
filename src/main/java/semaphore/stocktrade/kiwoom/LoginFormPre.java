/*
 * Keeps the user on a permission notice screen until phone-state and storage permissions are
 * granted, then forwards the launching intent to LoginForm and closes itself. onCreate skips the
 * wait when phone-state, write-storage and read-storage are already granted; otherwise the
 * settings button starts the check. checkPermission either forwards or requests the missing
 * permissions under MY_PERMISSIONS_REQUEST, and on API R and above it also requires
 * READ_PHONE_NUMBERS. onRequestPermissionsResult forwards on full success or shows a dialog that
 * cannot be cancelled. onActivityResult runs the check again when the returned request code is
 * REQUEST_CODE_SETTING_ACTIVITY.
 */
package semaphore.stocktrade.kiwoom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import semaphore.stocktrade.R;

public class LoginFormPre extends Activity {

    /**
     * Matched in onActivityResult, where it triggers another call to checkPermission.
     */
    public final static int REQUEST_CODE_SETTING_ACTIVITY = 20170209;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so both must use
     * this same constant.
     */
    public final static int MY_PERMISSIONS_REQUEST = 20170206;
    Activity mContext;
    /**
     * The intent that launched this activity; it is retargeted to LoginForm rather than copied, so
     * its extras reach the login screen.
     */
    Intent stockintent;
    TextView notice, personalData;

    /**
     * Used only by the denial dialog, so dismissing that dialog closes this activity.
     */
    DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    boolean bIsException = false;
                    // A single denial fails the whole request; for example, {GRANTED, DENIED,
                    // GRANTED} shows the dialog and does not forward.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            bIsException = true;
                        }
                    }

                    if (bIsException) {
                        new AlertDialog.Builder(this)
                                .setTitle("확인")
                                .setCancelable(false)
                                .setMessage("사용권한이 없어 어플을 시작할 수 없습니다.")
                                .setPositiveButton("확인", positiveClickListener)
                                .show();
                    } else {
                        // Each requested permission was granted, so the original intent goes to
                        // LoginForm and this screen is removed from the back stack.
                        stockintent.setClass(this, LoginForm.class);
                        startActivity(stockintent);
                        finish();
                    }

                } else {
                    // An empty result array means the request was cancelled; the null button
                    // listener leaves the activity open so the user can press the settings button
                    // again.
                    new AlertDialog.Builder(this)
                            .setTitle("확인")
                            .setCancelable(false)
                            .setMessage("사용권한이 없어 어플을 시작할 수 없습니다.")
                            .setPositiveButton("확인", null)
                            .show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_core);
        mContext = this;
        // Kept for checkPermission and onRequestPermissionsResult, which reuse it to start
        // LoginForm.
        stockintent = getIntent();

        notice = (TextView) findViewById(R.id.textview_notice);
        notice.setText("고객님의 안전하고 편리한\n키움증권 거래모듈 이용을 위해\n다음 권한의 허용이 필요합니다.");

        personalData = (TextView) findViewById(R.id.personal_data);
        // ORing in the underline flag keeps the view's existing paint flags.
        personalData.setPaintFlags(personalData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ((Button) findViewById(R.id.btnSetting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermission();
            }
        });
        // Opens the privacy policy in WebViewActivity, passing the address through the "url"
        // extra.
        personalData.setOnClickListener(v->{
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("url", "http://policy.example/Web/Policy/PrivatePolicy.aspx?p=2");
            startActivity(intent);
        });
        // Only the three basic permissions are tested here; on API R and above, checkPermission
        // can still prompt for READ_PHONE_NUMBERS right at launch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            checkPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes fall through with no action.
        switch (requestCode) {
            case REQUEST_CODE_SETTING_ACTIVITY:
                checkPermission();
                break;
        }
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    private void checkPermission() {
        // From API R, READ_PHONE_NUMBERS is added to both the check and the request list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
                    == PackageManager.PERMISSION_GRANTED) {
                // finish() does not stop this method, so startActivity still runs afterwards.
                finish();
                stockintent.setClass(mContext, LoginForm.class);
                startActivity(stockintent);
            } else {
                // All permissions are requested, including ones already granted; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(mContext, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_PHONE_NUMBERS
                }, MY_PERMISSIONS_REQUEST);
            }

        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                finish();
                stockintent.setClass(mContext, LoginForm.class);
                startActivity(stockintent);
            } else {
                ActivityCompat.requestPermissions(mContext, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                }, MY_PERMISSIONS_REQUEST);
            }
        }
    }
}

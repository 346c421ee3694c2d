/*
 * Base activity for screens that need a trading account and its password. It shows the session's
 * accounts in a spinner and a password field, which is filled from the account's stored plain
 * password or through the secure keypad. Selection changes update TradeSession's selected account
 * and then call the overridable hooks resetResultData and onAccountChanged. SecureAccountHandler
 * lets other code clear, fill or enable the password field, or show a notice, through messages.
 * initAccountPanel must run before getSelectedAccount, onClick or the handler touch accountList or
 * pwdAccount.
 */
package semaphore.stocktrade.core;

import android.app.Activity;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import semaphore.stocktrade.AppHandler;
import semaphore.stocktrade.SecureActivity;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public class SecureAccountActivity extends SecureActivity implements View.OnClickListener
{
    /**
     * Message.what codes: CLEAR, ENABLE, FILL and SHOW_DELAY_MSG are handled in
     * SecureAccountHandler, and every other code goes straight to AppHandler.
     */
    public static final int CLEAR_ACCOUNT_PASSWORD = 97;
    public static final int ENABLE_ACCOUNT_PASSWORD = 98;
    public static final int FILL_ACCOUNT_PASSWORD = 99;
    public static final int SHOW_DELAY_MSG = 100;
    public static final int RESET_RESULT_DATA = 101;
    
    private Spinner accountList;    
    
    protected TextView pwdAccount;   
    
    @Override
    protected AppHandler createHandler() {
        return new SecureAccountHandler(this);
    }
    
    /**
     * CLEAR, FILL and SHOW_DELAY_MSG are processed and then still passed to
     * AppHandler.handleMessage, while ENABLE_ACCOUNT_PASSWORD returns early without reaching it.
     */
    static class SecureAccountHandler extends AppHandler {
        
        SecureAccountHandler(Activity activity) {
            super(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CLEAR_ACCOUNT_PASSWORD) {              
                SecureAccountActivity sa = (SecureAccountActivity) super.getActivity();
                sa.pwdAccount.setText(null);
                sa.getSelectedAccount().setPassword(null, null);                                
            }
            else if (msg.what == FILL_ACCOUNT_PASSWORD) {
                if (msg.obj != null) {
                    SecureAccountActivity sa = (SecureAccountActivity) super.getActivity();
                    // Expects the plain password at index 0 and the encrypted one at index 1; an
                    // array shorter than 2 is ignored.
                    String[] pwds = (String[]) msg.obj;
                    if (pwds.length > 1) {
                        sa.pwdAccount.setText(pwds[0]);
                        sa.getSelectedAccount().setPassword(pwds[0], pwds[1]);                                
                    }
                }
            }
            else if (msg.what == SHOW_DELAY_MSG) {
                if (msg.obj != null) {
                    TradeApp.showNotify(msg.obj.toString());
                }
            }
                
            if (msg.what == ENABLE_ACCOUNT_PASSWORD) {
                SecureAccountActivity sa = (SecureAccountActivity) super.getActivity();
                // arg1 equal to 1 enables the field, and any other value disables it.
                sa.pwdAccount.setEnabled(msg.arg1 == 1);                
                return;
            }
            
            super.handleMessage(msg);                   
        }
    }

    /**
     * With no session the activity finishes. With a session but no accounts it logs out and then
     * finishes. Otherwise it binds the spinner and the password field, so the layout holding
     * R.id.accountList and R.id.pwdAccount must already be set.
     */
    protected void initAccountPanel() {
        TradeSession session = TradeSession.getInstance();
        if (session == null) {
            Log.d("lcw", "SecureAccountActivity, initAccountPanel, finish() 1");
            finish();
            return;
        }
        ArrayList<TradeAccount> accounts = session.getAccounts();
        if (accounts == null || accounts.size() == 0) {
            Log.d("lcw", "SecureAccountActivity, initAccountPanel, accounts == null or size = 0");
            Log.d("lcw", "SecureAccountActivity, initAccountPanel, finish() 2");
            TradeSession.getInstance().doLogout(true);
            finish();
            return;
        }
        
        accountList = (Spinner) findViewById(R.id.accountList);
        accountList.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                openOptionsMenu();
                return true;
            }
        });
        ArrayAdapter<TradeAccount> accountAdapter = new ArrayAdapter<TradeAccount>(this, android.R.layout.simple_spinner_item, accounts);
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountList.setAdapter(accountAdapter);                   
                        
        
        accountList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                TradeSession session = TradeSession.getInstance();
                // Reselecting the current index re-notifies only when a plain password is already
                // stored, so the keypad is not reopened.
                if (session.getSelectedAccountIndex() == position) {
                    TradeAccount account = session.getSelectedAccount();
                    if (account != null && !Util.isEmpty(account.getPlainPassword())) {
                        onAccountChanged(account);                           
                    }
                } else {
                    // For a new index the session is updated first and the result data is reset.
                    // With no stored password the partial password is wiped and the keypad is
                    // shown; with a stored password it is displayed and the change is reported.
                    TradeAccount account = session.setSelectedAccount(position);
                    resetResultData();
                    if (Util.isEmpty(account.getPlainPassword())) {
                        account.setPassword(null, null);                    
                        pwdAccount.setText(null);
                        showTransKey(position);
                    }
                    else {
                        pwdAccount.setText(account.getPlainPassword());
                        onAccountChanged(account);
                    }
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
                                    
        pwdAccount = (TextView)findViewById(R.id.pwdAccount);
        pwdAccount.setOnClickListener(this);
        pwdAccount.setHint(TradeApp.msgAccountPasswordInputHint);
    }        
       
    /**
     * Re-selects the current index in the session to get its account, then wipes both passwords
     * and the field.
     */
    protected void clearAccountPassword () {
        TradeSession session = TradeSession.getInstance();
        TradeAccount account = session.setSelectedAccount(session.getSelectedAccountIndex());
        account.setPassword(null, null);
        pwdAccount.setText(null);        
    }
              
    private void showTransKey(int position) {
        TradeSession.getInstance().showSecureKeyboard(this, position, true, TradeApp.msgAccountPasswordKeypadTitle);    
    }
       
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pwdAccount) {
            showTransKey(accountList.getSelectedItemPosition());
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();        
        // accountList is null when initAccountPanel never ran or ended early. Otherwise the
        // spinner is resynced to the session's index and the stored plain password is shown.
        if (accountList != null) {
            accountList.setSelection(TradeSession.getInstance().getSelectedAccountIndex());
            pwdAccount.setText(getSelectedAccount().getPlainPassword());
        }                
    }
    
    @Override
    public final void handleSecureDataInput(int resultCode, String pwd, String epwd) {
        if (epwd != null && epwd.length() != 0) {
            TradeAccount account = getSelectedAccount();
            account.setPassword(pwd, epwd);
            pwdAccount.setText(pwd);
            onAccountChanged(account);
        }
    }
    
    /**
     * Hook called on account switches; subclasses override it to clear screen data.
     */
    protected boolean resetResultData() { 
        return true;
    }
    
    protected boolean onAccountChanged(TradeAccount account) {
        // Default reaction: sends the "onAccountChanged" transaction with empty data through the
        // session.
        TradeSession.getInstance().sendTR("onAccountChanged", "");
        return true;
    }
        
    /**
     * Returns the spinner's current item, which initAccountPanel must have set up.
     */
    public final TradeAccount getSelectedAccount() {
        return (TradeAccount)accountList.getSelectedItem();
    }
    
    /**
     * Fails with an alert when there is no account or no encrypted password. When TradeMain's
     * package check is true, the confirmed passwords are also copied into TradeApp.tradeAccount.
     */
    public boolean confirmAccount() {
        TradeAccount account = getSelectedAccount();
        
        if (account == null || Util.isEmpty(account.getEncryptedPassword())) {
            TradeApp.showAlert(null, TradeApp.msgPasswordRequest);
            return false;
        }
        
        if(TradeMain.isShinhanPackage(this) == true)
        {
            TradeApp.trigger = -1;
            // The first call builds TradeApp.tradeAccount from every session account, setting the
            // password on the one with the same account number. It returns false when the plain
            // password is null.
            if(TradeApp.tradeAccount == null) {
                if( account.getPlainPassword() == null ) return false;
                
                TradeApp.currentAccount = account;
                TradeApp.tradeAccount = new ArrayList<TradeAccount>();
                
                for (TradeAccount ta : TradeSession.getInstance().getAccounts()) {
                    if( ta.getAccountNo().equals(account.getAccountNo()) ) {
                        ta.setPassword(account.getPlainPassword(), account.getEncryptedPassword());                
                    }
                    TradeApp.tradeAccount.add(ta);
                }
            } else {
                // Later calls rebuild the list in the same order. The password is overwritten only
                // on the matching account whose plain password is null or "error", so a stored
                // valid password is kept.
                ArrayList<TradeAccount> temps = new ArrayList<TradeAccount>();
                for (TradeAccount ta : TradeApp.tradeAccount) {
                    if( ta.getAccountNo().equals(account.getAccountNo()) ) {
                        if( ta.getPlainPassword() == null || ta.getPlainPassword().equals("error") ) {
                            ta.setPassword(account.getPlainPassword(), account.getEncryptedPassword());                
                        }
                    }
                    temps.add(ta);
                }
                TradeApp.tradeAccount = temps;
            }
        }
        return true;
    }
}

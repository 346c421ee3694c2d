/*
 * Implements the broker-specific trade session: it builds request bodies in one shared encoder,
 * queues each request on a linked list, frames it with a header, signature and public key, and
 * dispatches each response by its TR code. Login is a chain of exchanges. doLogin sends the
 * session-key request, and its reply runs keyFinal and then sendLoginReq. The user-auth reply
 * fills accList and calls sendCertData, and the certificate-check reply installs the accounts and
 * starts trading. Every body builder locks enc, and the pending queue is guarded by its own lock.
 * Search replies reach the UI handler only while their session id and the visible tab match the
 * request.
 */
package semaphore.stocktrade.kiwoom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.Main;

import com.lumensoft.ks.KSClient;
import com.lumensoft.ks.KSException;
import com.quarira.transkey.TransKeyActivity;
import com.quarira.transkey.TransKeyCipher;
import com.wise.net.AbstractPacket;
import com.wise.net.PacketConnection;
import com.wise.net.PacketDecoder;
import com.wise.net.PacketEncoder;
import com.wise.net.PacketOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import semaphore.stocktrade.Globals;
import semaphore.stocktrade.R;
import semaphore.stocktrade.SecureActivity;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.OrderOption;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.SecureAccountActivity;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradePassport;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.core.WarningChecker;
import semaphore.stocktrade.ui.BaseTradeForm;
import semaphore.stocktrade.ui.SearchResultForm;
import semaphore.stocktrade.ui.TradeHandler;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.ui.YesookumForm;
import semaphore.stocktrade.util.Base64;
import semaphore.stocktrade.util.Util;

/**
 * 증권사 중계서버와 거래프로토콜을 처리한다.
 */
public class XSession extends TradeSession {
    /**
     * Fixed width of the encoded password field in the login and certificate packets, and the data
     * length requested from the secure keypad.
     */
    public static final int transkeyDataSize = 256;
    /**
     * Written into every request header as a 10-byte MBCS field.
     */
    public static final String appVersion = "1.3.10";

    /**
     * 증권사 서버로 보낸 요청들의 현재 상태를 가진다.
     * 요청한 데이터의 증권사응답이 와서 처리할때는 이것을 참조해서 조회/주문 요청/응답을 상관시켜 준다.
     */
    private final TradeRequest reqQueue = new TradeRequest();

    /**
     * Zero-length placeholder used when there is no signature or public key; writeFill then pads
     * the fixed-width field.
     */
    private final byte[] emptyData = new byte[0];
    /**
     * Set by calcMaxOrderAmount and replaced on each call, so only the latest caller receives the
     * what=2 result message.
     */
    private Handler maxBuyAmountHandler;
    /**
     * Set by the public sendSearchQuery; receives what=1 (rows), 3 (deposit columns), 5 (re-enable
     * refresh) and 6 (top summary) messages.
     */
    private Handler searchResultHandler;

    /**
     * 전송 실패 시 재전송 여부를 묻는 리스너.
     */
    private TradeApp.ConfirmListener retryListener = new TradeApp.ConfirmListener();

    // 증권사별 기능 구현 부분 start///////////////////////////////////////////
    public XSession() {
        super(XSearchIntent.getSearchItems(TradeApp.getInstance(), SearchResultForm.class, YesookumForm.class), true);
        // Both are set to 1; handleResponse likewise ignores trade packets whose leading company
        // field is not 1.
        agentCode = 1;
        agentProtocol = 1;

        // Turns on the loan-possibility check and gives it an information page address.
        TradeApp.setPossLoanCheck(true, "http://mstock.example/pr_infoMain.aspx?Seq=14");

        WarningChecker.setWaringOrderNoti(true, true, false, true);
        // Replaces the text SearchResultForm shows for the buy-info menu with a notice that the
        // function is no longer offered.
        SearchResultForm.replaceBuyInfoToTongMenu = "해당 기능은 예시증권사 요청으로 더 이상 지원하지 않습니다.\n양해 바랍니다.\n\n※ 문의/예시증권 0000-0000";
    }

    /**
     * Order-entry handlers come from XOrderType for the given command.
     */
    @Override
    public ArrayList getTradeHandlers(int command) {
        return XOrderType.getTradeHandlers(command);
    }

    /**
     * Returns an empty array when there is no key-sharing client, but null when the client throws,
     * so callers see two different failure values.
     */
    final byte[] decrypt(byte[] Src) {
        byte[] dec = null;

        if (ksc == null) {
            Log.e("trade", "KWSession decrypt : ksc is null");
            return new byte[0];
        }

        try {
            dec = ksc.decrypt(Src);
        } catch (KSException e) {
            e.printStackTrace();
        }

        return dec;
    }

    /**
     * Used by writePacket for requests flagged for encryption. A KSException yields null, and
     * writePacket then writes a zero-length body.
     */
    final byte[] encrypt(byte[] Src) {
        byte[] encrypted = null;

        if (ksc == null) {
            Log.e("trade", "KWSession encrypt : ksc is null");
            return new byte[0];
        }

        try {
            encrypted = ksc.encrypt(Src);
        } catch (KSException e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Takes the number from the field that matches the row's TR: 주문번호 for unfilled-order rows,
     * 예약번호 for reserved-order rows, and 0 for any other TR.
     */
    @Override
    public int getOrderNo(StockData stockData) {
        int tr = Util.tryParseInt0(stockData.getTrCode());
        switch(tr){
            case XPacket.TR_미체결내역조회:
                return stockData.getIntValue("주문번호", 0);
            case XPacket.TR_예약주문조회:
                return stockData.getIntValue("예약번호", 0);
        }
        return 0;
    }

    @Override
    public void doLogin(TradePassport passport) {
        // The base login runs first, then the key exchange starts the chain that ends in
        // sendLoginReq.
        super.doLogin(passport);
        sendSessionKeyReq();
    }

    @Override
    public void doLogout(boolean finishView) {
        try {
            // Locked on enc because every request builder shares that single encoder.
            synchronized (enc) {
                // When not logged in, no packet is sent, but the finally block still runs the base
                // logout.
                if (!isLogedin()) {
                    return;
                }

                enc.reset();
                // The user id is padded with spaces to 12 bytes, the same id field used in the
                // login packets.
                enc.writeBytes(passport.getUserId(), ' ', 12);
                byte[] data = enc.getData();

                PacketConnection.PacketBuffer pktBuf = new PacketConnection.PacketBuffer();

                // 로그아웃 패킷은 대기열을 거치지 않고 바로 인코딩하여 송신한다.
                TradeRequest packet = new TradeRequest(
                        XPacket.TR_로그아웃, true, data, 0, 0,false);
                pktBuf.reset();
                // writeInto returns false when the session is no longer active; in that case
                // nothing is written to the connection.
                if (packet.writeInto(pktBuf) && pktBuf.size() > 0)
                    writePacket(pktBuf.getBuffer(), 0, pktBuf.size());
            }
        } catch (Exception e) {
            // Any failure while sending goes through the common exception path before the base
            // logout in finally.
            handleException(-1, e);
        } finally {
            super.doLogout(finishView);
        }
    }
    // 증권사별 기능 구현 부분 end ////////////////////////////////////////

    /**
     * 로그인 응답으로 받은 계좌 목록.
     */
    ArrayList<TradeAccount> accList = new ArrayList<TradeAccount>();
    /**
     * Set when any page of the current query returns rows. postProcessSearchResult reads it on the
     * last page to decide whether to show the completion notice.
     */
    boolean existSearchData = false;
    /**
     * Key-sharing client. keyInit makes the token sent in the session-key request, keyFinal
     * consumes the server's reply, and encrypt/decrypt then use the shared key.
     */
    private final KSClient ksc = new KSClient();
    /**
     * Shared body encoder; each builder resets it, writes fields and takes getData while holding
     * its lock.
     */
    private final XEncoder enc = new XEncoder();

    /**
     * Serves both as a queued request and as the packet posted for writing. The reqQueue instance
     * is an empty head whose next field points to the oldest pending request.
     */
    static class TradeRequest extends AbstractPacket {
        /**
         * TR code, used as the key when a response is matched to the pending request.
         */
        int trCode;
        boolean doEncrypt;
        byte[] dataSource;
        /**
         * arg1 and arg2 are written into the header; responses bring back packet.arg1/arg2
         * carrying values such as the unit price or the search session id.
         */
        int arg1;
        int arg2;
        /**
         * Continuation flag, written as Y/N in the header and reused when a failed request is
         * resent.
         */
        boolean bContinued;
        public TradeRequest next;

        TradeRequest() {
        }

        /**
         * Keeps the raw, unencrypted body so that writePacket can sign the original data and a
         * retry can re-encrypt it.
         */
        TradeRequest(int trCode, boolean doEnc, byte[] data, int arg1, int arg2,boolean isContinue) {
            this.trCode = trCode;
            this.doEncrypt = doEnc;
            this.dataSource = data;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.bContinued = isContinue;
        }

        /**
         * Writes the framed packet first and then calls writeTradeHeader with the encoder's size,
         * so the header is built from the finished length. Returns false for an inactive session
         * so that nothing goes out after a cancel.
         */
        @Override
        public boolean writeInto(PacketEncoder encoder) throws IOException {
            TradeSession session = TradeSession.getInstance();
            if (!session.isActive()) {
                return false;
            }

            Log.e("trade", "req trcode=" + trCode);
            ((XSession) session).writePacket(this, encoder);
            ((XSession) session).writeTradeHeader(encoder.size());
            return true;
        }

        /**
         * Reports the continuation flag passed to the constructor.
         */
        public boolean isContined(){
            return bContinued;
        }
    }

    /**
     * 세션키 교환이 끝나면 사용자 아이디와 암호화된 비밀번호로 로그인 사용자 인증을 요청한다.
     */
    private void sendLoginReq() throws IOException {
        // Called only after keyFinal succeeds. The body is a 12-byte id and a 256-byte encoded
        // password, sent encrypted.
        synchronized (enc) {
            enc.reset();
            enc.writeBytes(passport.getUserId(), ' ', 12);
            enc.writeBytes(passport.getEncodedUserPassword(), ' ', transkeyDataSize);

            sendPacket(XPacket.TR_로그인사용자인증, true, enc.getData(), 0, 0);
        }
    }

    /**
     * 모든 응답 처리 함수.
     * 공통 패킷은 TradeSession에서 처리하고, 증권사 프로토콜의 응답은 이곳에서 처리한다.
     */
    @Override
    public void handleResponse(int packetType, PacketDecoder decoder) throws IOException {
        // Trade packets start with a little-endian company value followed by an XPacket. Other
        // packet types are handled by the base session.
        Log.d("trade", "handleResponse, packetType=" + packetType);

        if (packetType != PACKET_TRADE) {
            //통신사별로 공통으로 전송되는 패킷 처리
            super.handleResponse(packetType, decoder);
            return;
        }

        //통신사별 상세 프로토콜 처리
        int tradeCompany = decoder.readInt_LE(); //어느 증권사인지 여부를 판단해서 해당 증권사 프로토콜을 처리한다.
        // Trade responses whose company field is not 1 are logged and ignored.
        if (tradeCompany != 1) {
            Log.i("trade", "handleResponse, tradeCompany=" + tradeCompany);
            return;
        }

        // 접속 취소등의 경우 아무 동작도 수행하지 않는다.
        if (!isActive()) {
            Log.e("trade", "Login canceled by user");
            TradeApp.hideProgress();
            return;
        }

        // XPacket reads the header fields (trCode, resultCode, args) and the body bytes; dec reads
        // only the body.
        XPacket packet = new XPacket(this, decoder);
        PacketDecoder dec = new PacketDecoder(packet.data);
        int trCode = packet.trCode;

        if (XApp.DEBUG_DUMP) {
            try {
                Log.e("trade", "Rcv: " + XPacket.getPacketType(trCode) + "(" + trCode + ")" + new String(packet.data, "euc-kr"));
                Log.e("trade", "Rcv: " + XPacket.getPacketType(trCode) + "(" + trCode + ")" + Util.toHexaString(packet.data));
            } catch (Exception ex) {
            }
        }

        // 대기열에서 수신한 응답의 trCode에 해당하는 요청을 찾아 제거한다.
        synchronized (reqQueue) {
            // Searches from the oldest request for the first one with the same TR. A match at the
            // head is popped. A match further back means an earlier reply was skipped: for
            // example, with [login, search] pending, a search reply empties the queue and
            // disconnects. When no request matches, as for a fill notice, the queue is left alone.
            // The response is still processed below in every case.
            TradeRequest req = reqQueue.next;
            if (req != null) {
                while (req != null) {
                    if (req.trCode == trCode) {
                        break;
                    }

                    req = req.next;
                }

                if (req != null) {
                    if (req == reqQueue.next) {
                        reqQueue.next = req.next;
                    } else {
                        // 가장 먼저 보낸 요청의 응답이 아니면 대기열을 비우고 연결을 끊는다.
                        Log.e("trade", "Request/Response 짝이 맞지 않는다. trCode=" + trCode);
                        clearPendingRequest();
                        disconnect();
                    }
                }
            }
        }

        Log.e("trade", "TR=" + trCode + ": " + packet.resultCode);

        // A non-zero result code is an error reply; the body, if any, is the server's message.
        if (packet.resultCode != 0) {
            byte[] data = packet.data;
            // An empty body produces a generic message that contains the code; otherwise the body
            // is decoded as EUC-KR text.
            String reason = (data.length == 0) ? "증권사 오류 응답입니다.(code:" + packet.resultCode + ")" : new String(data, "euc-kr");
            String title = packet.getPacketType();
            Log.e("trade", "packet result=" + packet.resultCode + "," + title + ":" + reason);

            // Code 9999 only shows a notice; it then falls through to the refresh-button step.
            if (packet.resultCode == 9999) {
                TradeApp.showNotify(title + ": " + reason);
            } else {
                // Failures of the login certificate steps end the session at once.
                if (XPacket.isCertRequest(trCode)) {
                    TradeApp.showAlert(title, reason);
                    doLogout(true);
                    return;
                } else if (packet.resultCode == 8886) {
                    if (trCode == XPacket.TR_로그인세션키설정) {
                        TradeApp.showAlert(title, reason);
                        doLogout(true);
                    } else {
                        // 서명 검증 실패 시 사용자가 확인하면 로그아웃 후 다시 로그인하도록 한다.
                        String alertmsg = "인증서검증 재요청(보안점검)으로 인하여 [" + title + "]를 처리하지 못하였습니다.\n\n다시 로그인 해주시기 바랍니다.";
                        Log.e("trade", "증권통 G/W 서명 검증 실패! 재로그인 실행함. 안내문구=" + alertmsg);
                        TradeApp.showConfirmOnly(title, alertmsg, new TradeApp.ConfirmListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                XSession.this.doLogoutWithViewFinish(true, false);
                            }
                        });
                    }
                    return;
                } else {
                    // 공통적으로 처리되는 오류가 아니면 각각의 호출한 동작별로 오류를 처리한다.
                    if (reason.contains("비밀번호")) {
                        // A reason mentioning the password also tells the account panel to clear
                        // the typed password.
                        TradeApp.showAlert(title, reason);
                        // The app handler can be absent, so the clear-password message is posted
                        // only when one exists.
                        Handler handler = TradeApp.getAppHandler();
                        if (handler != null) {
                            handler.sendEmptyMessage(SecureAccountActivity.CLEAR_ACCOUNT_PASSWORD);
                        }
                    }
                    else if (XPacket.isSearchReqest(trCode)) {
                        // Search failures use a non-modal notice instead of an alert.
                        TradeApp.showNotify(title + ": " + reason);
                    }
                    else {
                        TradeApp.showAlert(title, reason);
                    }
                }
            }

            // 조회 실패 시 새로고침 버튼을 다시 활성화한다.
            if (XPacket.isSearchReqest(trCode))
                sendEnableRefreshBtnMessage();

            return;
        }

        // Success path; each case reads the body layout specific to its TR.
        switch (trCode) {
            case XPacket.TR_현물매도매수:
                // The reply body begins with the 7-digit order number.
                TradeApp.showNotify("주문번호:" + dec.readDigits(7, false) + ", 정상 처리되었습니다.");
                break;
            // The body holds the amount and the quantity as 13-digit signed values. The message's
            // arg1 carries the unit price sent as the request's arg1, and obj holds the two
            // formatted strings plus a null third entry.
            case XPacket.TR_주문가능수량조회:
            case XPacket.TR_주문가능수량조회_매수최대량_NEW:
            case XPacket.TR_신용주문가능수량조회:
            case XPacket.TR_신용주문가능수량조회2:
                if (maxBuyAmountHandler != null) {
                    long maxAmount = dec.readLongDigits(13, true);
                    long maxQuantity = dec.readLongDigits(13, true);
                    if (trCode == XPacket.TR_신용주문가능수량조회 || trCode == XPacket.TR_신용주문가능수량조회2) {
                        // Credit TRs carry an extra 80-byte text field, which is read and not
                        // used.
                        dec.readMBCS(80);
                    }
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = packet.arg1;
                    msg.obj = new String[]{"" + BaseTradeForm.dfPrice.format(maxAmount),
                            "" + BaseTradeForm.dfPrice.format(maxQuantity), null};
                    maxBuyAmountHandler.sendMessage(msg);
                }
                break;
            case XPacket.TR_거래내역조회:
            case XPacket.TR_체결내역조회:
            case XPacket.TR_미체결내역조회:
            case XPacket.TR_예약주문조회:
            case XPacket.TR_보유신용잔고조회:
            case XPacket.TR_신용잔고평가손익조회: {
                // Rows are delivered only when the visible tab matches the TR. For example,
                // 보유신용잔고조회 is accepted on both the 보유잔고 and 신용보유잔고 tabs.
                String tabName = getCurrentSearchIntentLabel();
                if (searchResultHandler != null && (
                        tabName.equals("체결내역") && trCode == XPacket.TR_체결내역조회 ||
                        tabName.equals("미체결내역") && trCode == XPacket.TR_미체결내역조회 ||
                        tabName.equals("예약주문") && trCode == XPacket.TR_예약주문조회 ||
                        tabName.equals("보유잔고") && trCode == XPacket.TR_보유신용잔고조회 ||
                        tabName.equals("신용보유잔고") && (trCode == XPacket.TR_보유신용잔고조회 || trCode == XPacket.TR_신용잔고평가손익조회) ||
                        tabName.equals("거래내역") && trCode == XPacket.TR_거래내역조회
                        )) {
                    XSearchIntent si = XSearchIntent.findIntentByName(tabName);
                    // A session id that differs means the reply belongs to an earlier query; it is
                    // dropped, and the progress indicator is not hidden.
                    if (si.getSessionId() != packet.arg2)
                        return; //이전조회는 무시함.

                    // On the credit balance tab, every page of 평가손익 is parsed but not posted. The
                    // holdings query starts after those pages, and only its pages reach the form.
                    if (tabName.equals("신용보유잔고")) {
                        // 신용잔고평가손익을 모두 받은 뒤 보유잔고를 조회한다.
                        if (trCode == XPacket.TR_신용잔고평가손익조회) {
                            // While 평가손익 pages continue, the next page is requested with the same
                            // arg1. After the last page, the holdings query is sent with its TR as
                            // arg1.
                            if (si.parseResult(dec, trCode, XSearchIntent.신용잔고평가손익) != null && si.isContinued()) {
                                sendSearchQuery(si, packet.arg1, XPacket.TR_신용잔고평가손익조회);
                                return;
                            }
                            sendSearchQuery(si, XPacket.TR_보유신용잔고조회, XPacket.TR_보유신용잔고조회);
                            return;
                        }

                        // Holdings pages are posted, and a page counts as the last one when no
                        // continuation key follows.
                        postProcessSearchResult(0, si.parseResult(dec, trCode, XSearchIntent.보유잔고), si, !si.isContinued());
                        if (si.isContinued()) {
                            sendSearchQuery(si, packet.arg1, XPacket.TR_보유신용잔고조회);
                            return;
                        }
                        break;
                    }

                    // The other search tabs post each page and keep requesting while the server
                    // reports more pages.
                    postProcessSearchResult(0, si.parseResult(dec, trCode), si, !si.isContinued());
                    if (si.isContinued()) {
                        sendSearchQuery(si, packet.arg1);
                        return;
                    }
                }
                break;
            }
            case XPacket.TR_주문정정취소:
                // The correction/cancel reply also begins with a 7-digit order number.
                TradeApp.showNotify("주문번호:" + dec.readDigits(7, false) + ", 정상 접수되었습니다.");
                break;
            case XPacket.TR_신용매도매수: {
                TradeApp.showNotify("주문번호:" + dec.readDigits(7, false) + ", 정상 접수되었습니다.");
                // After a credit order, the serial number on the form of the third handler of the
                // sell tab is reset to -1.
                TradeHandler th = ((TradeHandler)TradeSession.getInstance().getTradeHandlers(TradeMain.getTabIndex_매도()).get(2));
                if (th.form != null)
                    th.form.setSerialNumber(-1);
                break;
            }
            case XPacket.TR_대주일련번호조회: {
                int orderBuddleNO = dec.readDigits(7, false);
                Log.d("order", "대주일련번호:" + orderBuddleNO);

                // On 4031, the returned serial number is stored on the form of the handler that
                // sent the serial order (대주매도 or 대주상환) and the order is submitted straight away.
                TradeHandler th = TradeHandler.serialOrderHandler;
                th.form.setSerialNumber(orderBuddleNO);
                th.processOrder(th.form);
                break;
            }
            case XPacket.TR_예약주문취소:
                // The reply is an 80-byte message, which is shown after trimming.
                TradeApp.showNotify(Util.tryTrim(dec.readMBCS(80)));
                break;
            case XPacket.TR_로그인인증서검증:
                // accList was filled by the earlier user-authentication reply.
                if (accList.isEmpty()) {
                    Log.e("trade", "계좌번호 empty!");
                    TradeApp.showAlert("증권계좌조회 오류", "증권통에서 사용할 수 있는 계좌정보가 없습니다.\n 증권통 예시증권에서는 [위탁] 또는 [저축]계좌만 조회 및 주문이 가능합니다.");
                    doLogout(false);
                }
                // Installs the accounts, saves the login state and sets the fixed warning
                // thresholds for individual ownership.
                super.setTradeAccounts(accList);
                passport.saveLoginState();
                WarningChecker.계좌소유구분 = "개인";
                WarningChecker.WPriceBase = 1500000000L;
                WarningChecker.SPriceBase = 3000000000L;
                // The display strings are derived from the numeric thresholds just set, so they
                // match.
                WarningChecker.StrWPriceBase = WarningChecker.getStrPriceBase(WarningChecker.WPriceBase);
                WarningChecker.StrSPriceBase = WarningChecker.getStrPriceBase(WarningChecker.SPriceBase);
                TradeApp.startTrading();
                break;
            case XPacket.TR_로그인사용자인증: { // 로그인 사용자 인증
                // At least 82 bytes are required: 80 skipped bytes plus the 2-digit account count.
                if (!Util.sizeAssert(dec.maxAvailable(), 82, true, "TR_로그인사용자인증")) {
                    TradeApp.showNotify("자료 수신에 실패 하였습니다. 다시 시도해 주십시오.");
                    doLogout(true);
                    return;
                }

                dec.skip(80);
                int accCount = dec.readDigits(2, false); // 계좌 수
                int recvCount = dec.maxAvailable();
                // Each account entry is 11+20+11 = 42 bytes. For example, a count of 3 needs 126
                // remaining bytes; with only 120 bytes the login is aborted.
                if (recvCount < accCount * 42) { // 계좌 한 개당 42바이트
                    Log.e("trade", "증권계좌조회(계좌수와 정보 사이즈 일치하지 않음. 계좌*데이터수=" + accCount * 42 + ", 스트림버퍼수=" + recvCount);
                    TradeApp.showAlert("증권계좌조회 오류", "수신 계좌정보 데이터 오류");
                    doLogout(true);
                    return;
                }
                // Cleared before parsing so that a repeated login does not append to old entries.
                accList.clear();
                for (int i = 0; i < accCount; i++) {
                    String accNo = dec.readByteString(11);
                    String name = Util.tryTrim(dec.readMBCS(20));
                    String dispAcc = dec.readByteString(11);
                    TradeApp.slog("accNo=", accNo + ", accName=" + name + ", dispNo=" + dispAcc);

                    TradeAccount ta = new TradeAccount(accNo, name, dispAcc);
                    accList.add(ta);
                }
                if (accList.isEmpty()) {
                    Log.e("trade", "계좌번호 empty!");
                    TradeApp.showAlert("증권계좌조회 오류", "증권통에서 사용할 수 있는 계좌정보가 없습니다.\n 증권통 예시증권에서는 [위탁] 또는 [저축]계좌만 조회 및 주문이 가능합니다. (" + accCount + ") ");
                    doLogout(true);
                    return;
                }
                // The next step is the certificate-signature check, answered as TR_로그인인증서검증.
                sendCertData();
                break;
            }
            case XPacket.TR_예수금조회: {
                String tabName = getCurrentSearchIntentLabel();
                if (searchResultHandler != null && tabName.equals("예수금")) {
                    // Deposit columns are read using the 예수금 page description; arg2=99 marks the
                    // message as final, as with the last search page.
                    HashMap<String, String> columns = XSearchIntent.예수금_page.readColumns(dec);
                    Message message = new Message();
                    message.what = 3;
                    message.obj = columns;
                    message.arg2 = 99;
                    searchResultHandler.sendMessage(message);
                }
                break;
            }
            // Version-check and logout replies need no handling.
            case XPacket.TR_버전체크:
            case XPacket.TR_로그아웃:
                break;
            case XPacket.TR_체결통보: {
                // The fields are read in body order: a 7-digit order number, 20-byte name, 11-byte
                // quantity, 11-byte price, then the 10-byte order type read inside the message
                // text. Moving that read would shift every field.
                int orderNo = dec.readDigits(7, true);
                String stockName = Util.tryTrim(dec.readMBCS(20));
                String execQuantity = Util.tryTrim(dec.readMBCS(11));
                String execPrice = Util.tryTrim(dec.readMBCS(11));
                TradeApp.showNotify("주문체결\n주문 번호 : " + orderNo
                        + "\n주문 유형 : " + Util.tryTrim(dec.readMBCS(10))
                        + "\n종목명 : " + stockName
                        + "\n체결 수량 : " + execQuantity
                        + "\n체결 가격 : " + execPrice);
                break;
            }
            // The body is the server's key token. keyFinal returns a negative value on failure,
            // and result stays -1 if it throws.
            case XPacket.TR_로그인세션키설정: // 세션키를 사용하기 위한 토큰을 해독.
                int result = -1;
                try {
                    result = ksc.keyFinal(packet.data);
                } catch (KSException e) {
                    e.printStackTrace();
                }

                if (result < 0) {
                    Log.e("keyshare", "KS_Decode_KeyFinal_Token result : " + result);

                    // -100 restarts the key exchange with a fresh keyInit token. Any other
                    // negative value raises an IOException to the caller of handleResponse.
                    if (result == -100) {
                        try {
                            ksc.keyInit();
                        } catch (KSException e) {
                            e.printStackTrace();
                        }
                        sendSessionKeyReq();
                        break;
                    } else {
                        throw new IOException("2. 키 공유 에러 : " + result);
                    }
                }

                // Once the shared key exists, the encrypted login request can be sent.
                sendLoginReq();
                break;
            default:
                // Unknown TRs are only logged, but still reach the progress-hiding step below.
                Log.e("semaphore.stocktrade", "unknownpacket:" + packet.trCode);
                break;
        }

        // The progress indicator stays up through the certificate and key-exchange steps of login,
        // until the login ends in doLogout, startTrading or handleException. Other early returns above
        // leave it shown.
        if (!XPacket.isCertRequest(trCode) && trCode != XPacket.TR_로그인세션키설정)
            TradeApp.hideProgress();
    }

    // 대기 중인 요청을 모두 비우고, 주문 요청이 있으면 그것을, 없으면 첫 요청을 리턴한다.
    private TradeRequest clearPendingRequest() {
        // The whole pending chain is detached at once. The returned node keeps its next links,
        // which lets handleException tell whether other requests were pending. For example,
        // [searchA, orderB, searchC] returns orderB, and orderB.next is searchC.
        synchronized(reqQueue){
            TradeRequest first = reqQueue.next;
            reqQueue.next = null;
            TradeRequest req = first;
            while (req != null) {
                if (XPacket.isOrderReqest(req.trCode))
                    return req;

                req = req.next;
            }
            return first;
        }
    }

    /**
     * Recovery after a send or receive failure: it empties the queue and chooses between an alert,
     * a notice and an offered resend, based on the login state and the oldest order or pending
     * request.
     */
    @Override
    public void handleException(int step, Exception e) {
        Log.d("trade", "handleException : step1, state=" + step);
        Log.e("trade", "handleException : step1-1 m=" + (Util.guardNull(e.getMessage()) + ", exception is"));

        if (e != null)
            e.printStackTrace();

        try {
            if (!(e instanceof IOException)) {
                throw new RuntimeException(e);
            }
        } catch(Exception err) {
            Log.e("trade", "Execption! handleException : throw new RuntimeException");
        }

        Log.d("trade", "handleException : req check!");

        TradeRequest pendingReq = clearPendingRequest();
        TradeApp.hideProgress();
        // Before login, an active session has failed to connect; an inactive one was canceled by
        // the user.
        if (!isLogedin()) {
            if (isActive()) {
                TradeApp.showAlert("로그인", "네트웍 접속에 실패하였습니다.\n잠시 후 다시 시도해 주십시오.");
            } else {
                Log.e("Login", "접속취소");
                TradeApp.hideProgress();
            }
        } else {
            // An empty queue means nothing was lost, so only the reconnect notice is shown.
            if (pendingReq == null) {
                TradeApp.showNotify("네트웍 상태가 변경되었습니다.\n재접속을 시도합니다.");
                return;
            }

            String title = XPacket.getPacketType(pendingReq.trCode);
            // A lost order reply is never resent; the user is sent to the search tab to check the
            // outcome.
            if (XPacket.isOrderReqest(pendingReq.trCode)) {
                TradeApp.showAlert(title, "네트웍 오류로 인하여 처리 결과를\n수신하지 못하였습니다.\n[조회]탭에서 처리 결과를 확인하십시오");
            } else if (pendingReq.next != null) {
                // With more than one request lost, only an alert is shown.
                TradeApp.showAlert(title, "네트웍 오류로 데이터를 정상적으로 수신하지 못하였습니다.");
            } else {
                // A single lost non-order request can be resent. The lock on retryListener lets
                // only one prompt wait at a time, an interrupt counts as -1, and a result of 0 or
                // more resends the same TR, raw body, args and continuation flag.
                synchronized (retryListener) {
                    TradeApp.showConfirm(title, "자료전송에 실패하였습니다.\n재전송 하시겠습니까?", retryListener);
                    int result;
                    try {
                        result = retryListener.waitResult();
                    } catch (InterruptedException e1) {
                        result = -1;
                    }
                    if (result >= 0) {
                        if (pendingReq.isContined()) {
                            sendPacket(pendingReq.trCode, pendingReq.doEncrypt, pendingReq.dataSource, pendingReq.arg1, pendingReq.arg2, true);
                        } else {
                            sendPacket(pendingReq.trCode, pendingReq.doEncrypt, pendingReq.dataSource, pendingReq.arg1, pendingReq.arg2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts a page of rows as what=1, with arg2 99 on the last page and 0 otherwise, and hides
     * progress after the last non-empty page. An empty last page enables refresh instead, and
     * shows the completion notice only when the whole query returned no rows.
     */
    private void postProcessSearchResult(int arg1, StockData[] datas, XSearchIntent si, boolean isLastPkt) {
        if (datas != null && datas.length > 0) {
            existSearchData = true;
        }

        if (datas != null && datas.length > 0) {
            if (searchResultHandler == null) {
                return;
            }
            Log.e("trade", "tr=" + arg1 + ", cnt=" + datas.length);
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = arg1;
            if (isLastPkt) {
                msg.arg2 = 99;
            } else {
                msg.arg2 = 0;
            }
            msg.obj = datas;
            searchResultHandler.sendMessage(msg);
            if (isLastPkt) {
                TradeApp.hideProgress();
            }
            return;
        }

        if (isLastPkt) {
            if (!existSearchData) {
                TradeApp.showNotify("조회가 완료되었습니다.");
            }
            sendEnableRefreshBtnMessage();
        }
    }

    /**
     * Copies only the listed keys, each with its optional "KeyShowUDColor" companion, into a new
     * map posted as what=6. For example, keys ["평가금액"] copy 평가금액 and, if present and non-empty,
     * 평가금액KeyShowUDColor.
     */
    public void postProcessSearchResultTopData(HashMap<String, String> map, String[] keys) {
        if (searchResultHandler == null) {
            return;
        }

        if (map != null && map.size() > 0) {
            HashMap<String, String> topData = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                topData.put(key, map.get(key));
                String colorKey = key + "KeyShowUDColor";
                String color = map.get(colorKey);
                if (!Util.isEmpty(color)) {
                    topData.put(colorKey, color);
                }
            }
            Message msg = new Message();
            msg.what = 6;
            msg.obj = topData;
            msg.arg2 = 0;
            searchResultHandler.sendMessage(msg);
        }
    }

    /**
     * Tells the search form to re-enable its refresh button (what=5).
     */
    private void sendEnableRefreshBtnMessage() {
        if (searchResultHandler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = 5;
        searchResultHandler.sendMessage(msg);
    }

    /**
     * The keyInit token is sent unencrypted because no shared key exists yet; any failure goes to
     * handleException.
     */
    private void sendSessionKeyReq() {
        try {
            synchronized (enc) {
                sendPacket(XPacket.TR_로그인세션키설정, false, ksc.keyInit(), 0, 0);
            }
        } catch (Exception e) {
            handleException(-1, e);
        }
    }

    /**
     * Sends the signed user id. Layout: 12-byte id, 256-byte password, '1', a 16-byte fixed field,
     * an issuer flag, the 4-digit length of the Base64 signature, then the signature. For example,
     * a 256-byte signature becomes 344 Base64 characters, written as "0344".
     */
    private void sendCertData() throws IOException {
        synchronized (enc) {
            byte[] certSignData = passport.performCertSign(passport.getUserId().getBytes(), false);
            // A null signature is taken as a wrong certificate password; only the base logout
            // runs, so no logout packet is sent.
            if (certSignData == null) {
                TradeApp.showAlert("인증서 암호 오류", "공인 인증서 암호가 잘못되었습니다");
                super.doLogout(false);
                return;
            }

            enc.reset();
            enc.writeBytes(passport.getUserId(), ' ', 12);
            enc.writeBytes(passport.getEncodedUserPassword(), ' ', transkeyDataSize);
            enc.write('1');
            enc.writeBytes("1234567890123456");
            // The issuer flag is '1' when the issuer name matches the tested name, ignoring case,
            // and '2' for any other issuer.
            if (passport.getCertificationIssuerName().equalsIgnoreCase("SignKorea")) {
                enc.write('1');
            } else {
                enc.write('2');
            }

            String b64Sign = Base64.encodeBytes(certSignData);
            enc.writeDigits(b64Sign.length(), 4, true);
            enc.writeBytes(b64Sign);
            sendPacket(XPacket.TR_로그인인증서검증, true, enc.getData(), 0, 0);
        }
    }

    /**
     * The encoder builds the request and returns the TR to use. The unit price travels as arg1 and
     * comes back in the result message.
     */
    @Override
    public void calcMaxOrderAmount(int unitPrice, OrderOption option, OrderType type, Handler handler) {
        synchronized(enc) {
            TradeAccount account = getSelectedAccount();
            String stockCode = TradeMain.getSelectedStockNo();
            maxBuyAmountHandler = handler;

            try {
                int trCode = enc.encodeMaxAmountCalcRequest(stockCode, unitPrice, (XOrderType)type, account, (XOrderOption)option);
                sendPacket(trCode, true, enc.getData(), unitPrice, 0);
            } catch (IOException e) {
                handleException(-1, e);
            }
        }
    }

    /**
     * A null orderArgs is ignored. extraArg must be an XOrderType, which encodes the order body
     * and picks its TR.
     */
    @Override
    public void sendOrderRequest(OrderArgs orderArgs, Object extraArg) {
        if (orderArgs == null) {
            return;
        }

        XOrderType orderType = (XOrderType)extraArg;
        synchronized (enc) {
            try {
                enc.reset();

                int trCode = orderType.encodeOrderData(enc, orderArgs);

                sendPacket(trCode, true, enc.getData(), 0, 0);
            } catch (IOException e) {
                handleException(-1, e);
            }
        }
    }

    /**
     * Uses the intent's own TR string; an override of 0 means none.
     */
    private void sendSearchQuery(XSearchIntent si, int arg1) {
        sendSearchQuery(si, arg1, 0);
    }

    /**
     * Body order: the account, TR-specific fields, then the 40-byte continuation key. It is sent
     * with the search session id as arg2 so that stale replies can be dropped.
     */
    private void sendSearchQuery(XSearchIntent si, int arg1, int overrideTR) {
        synchronized (enc) {
            try {
                enc.reset();
                TradeAccount tad = getSelectedAccount();
                enc.write(tad);

                // A positive override wins. This is how the credit balance chain switches between
                // its two TRs under one intent.
                int ttr = (overrideTR>0) ? overrideTR : Util.tryParseInt0(si.getTrCode());
                switch (ttr) {
                    // The history body is 8+8+1+12 = 29 bytes: start date, end date, type code and
                    // stock code. Without options, 29 spaces keep the same width.
                    case XPacket.TR_거래내역조회: {
                        if (si.topInputOption != null) {
                            enc.writeBytes(si.topInputOption.getStartDate(), ' ', 8);
                            enc.writeBytes(si.topInputOption.getEndDate(), ' ', 8);
                            String selectedL2 = Util.guardNull(si.topInputOption.getType());
                            // A type outside the five listed names is sent as '0', the same as 전체.
                            if (selectedL2.equals("전체")) {
                                enc.write('0');
                            } else if (selectedL2.equals("입출금")) {
                                enc.write('1');
                            } else if (selectedL2.equals("입출고")) {
                                enc.write('2');
                            } else if (selectedL2.equals("매매")) {
                                enc.write('3');
                            } else if (selectedL2.equals("매수")) {
                                enc.write('4');
                            } else if (selectedL2.equals("매도")) {
                                enc.write('5');
                            } else {
                                enc.write('0');
                            }

                            if (si.topInputOption.isUseJongmokChoice()) {
                                enc.writeBytes(si.topInputOption.getJongmokCode(), ' ', 12);
                            } else {
                                enc.fill(' ', 12);
                            }
                        } else {
                            enc.fill(' ', 29);
                        }

                        break;
                    }
                    case XPacket.TR_보유신용잔고조회:
                        // The holdings query carries one extra '2' byte before the continuation
                        // key.
                        enc.write('2');
                        break;
                }

                // 연속조회 키 40바이트
                switch (ttr) {
                    case XPacket.TR_거래내역조회:
                    case XPacket.TR_체결내역조회:
                    case XPacket.TR_미체결내역조회:
                    case XPacket.TR_예약주문조회:
                    case XPacket.TR_보유신용잔고조회:
                    case XPacket.TR_신용잔고평가손익조회:
                        // A key shorter than 40 bytes is padded with spaces, for example 25 bytes
                        // plus 15. A key of 40 bytes or more is written whole, without truncation.
                        if (si.isContinued()) {
                            byte[] buff = si.getSeqCode();
                            if (buff.length < 40) {
                                enc.write(buff);
                                enc.fill(' ', 40 - buff.length);
                            } else {
                                enc.write(buff);
                            }
                        } else {
                            enc.fill(' ', 40);
                        }
                        break;
                    // The deposit query has no continuation key.
                    case XPacket.TR_예수금조회: // 예수금 상세 정보
                        break;
                    default:
                        // Any other TR is flagged by shouldNotBeHere, but the packet is still
                        // sent.
                        Main.shouldNotBeHere();
                        break;
                }

                // The 잔고 extension state is reset only on the first 평가손익 page, so continuation
                // pages keep it.
                if (ttr == XPacket.TR_신용잔고평가손익조회 && !si.isContinued()) {
                    XPacket.resetJangoExt();
                }
                // existSearchData is cleared before the first page of a query is queued, and kept for
                // its continuation pages. It is set again by the first non-empty page of this query.
                if (!si.isContinued()) {
                    existSearchData = false;
                }
                sendPacket(ttr, true, enc.getData(), arg1, si.getSessionId(), si.isContinued());
            } catch (IOException e) {
                handleException(-1, e);
            }
        }
    }

    private void sendPacket(int trCode, boolean doEncrypt, byte[] data, int arg1, int arg2) {
        sendPacket(trCode, doEncrypt, data, arg1, arg2, false);
    }

    /**
     * Login TRs skip the connecting notice, since they run while the connection is being set up.
     */
    private void sendPacket(int trCode, boolean doEncrypt, byte[] data, int arg1, int arg2, boolean isContinue) {
        if (XApp.DEBUG_DUMP) {
            try {
                Log.e("trade", "Snd: " + XPacket.getPacketType(trCode) + "(" + trCode + ")" + new String(data, "euc-kr") + "\n"
                        + Util.toHexaString(data));
            } catch (Exception ex) {
            }
        }

        if (trCode != XPacket.TR_로그인인증서검증 && trCode != XPacket.TR_로그인사용자인증 && trCode != XPacket.TR_로그인세션키설정 && !super.isConnected()) {
            notifyConnecting();
        }

        // The request is appended to the queue before it is posted, so a fast reply always finds
        // it to match.
        TradeRequest req = new TradeRequest(trCode, doEncrypt, data, arg1, arg2, isContinue);
        synchronized (reqQueue) {
            // Walks from the head to the last node and appends there, keeping send order.
            TradeRequest last = reqQueue;
            while (last.next != null) {
                last = last.next;
            }
            last.next = req;
        }
        super.postPacket(req);
    }

    /**
     * Frames one request. The length field, the header, the signature block and the public key
     * block all have fixed widths, followed by the body. The length field counts the body plus
     * HEADER_SIZE in 5 digits.
     */
    private void writePacket(TradeRequest req, PacketOutputStream out) throws IOException {
        if (passport == null) {
            throw new IOException("invalid connection");
        }

        byte[] body = req.dataSource;
        if (req.doEncrypt) {
            // An encrypted request with no body sends the encrypted UTF-8 user id instead.
            if (body == null) {
                body = passport.getUserId().getBytes("utf-8");
            }
            body = encrypt(body);
        }

        // A failed encryption leaves body null, which yields a length of only HEADER_SIZE and no
        // body bytes.
        out.writeDigits((body == null ? 0 : body.length) + XPacket.HEADER_SIZE, 5, true);
        out.writeDigits(req.trCode, 4, true);
        out.writeBytes("050");
        out.writeMBCS(passport.getPhoneNo(), 16);
        out.writeMBCS(passport.getUserId(), 20);
        out.writeBytes("W");
        out.writeMBCS("android", 20);
        out.writeMBCS(super.getServerIP(), 15);
        out.writeMBCS(super.getClientIP(), 15);
        out.writeMBCS(appVersion, 10);
        out.writeMBCS("android", 20);
        out.writeBytes(req.doEncrypt ? "Y" : "N");
        out.writeBytes("0000");
        out.writeBytes("000");
        out.writeBytes(req.isContined() ? "Y" : "N");
        out.writeBytes("N");
        out.writeBytes("1");

        byte[] signature = null;
        String macAddress = Util.getMACAddress(null, true);
        // An empty MAC, or one that starts with the excluded constant, is replaced by twelve '0'
        // characters.
        if (!Util.isEmpty(macAddress) && !macAddress.startsWith("020000000000") && !macAddress.equals("020000000000")) {
            out.writeBytes(macAddress, '0', 12);
        } else {
            out.fill('0', 12);
        }
        out.fill(' ', 4);
        // arg1 and arg2 are written as 8-digit signed fields; the response brings them back.
        out.writeDigits(req.arg1, 8, true);
        out.writeDigits(req.arg2, 8, true);
        out.fill(' ', 64);

        Log.i("trade", "writePacket, getCertLevel=" + passport.getCertLevel());
        // The signature covers the raw body before encryption, or the user id when there is no
        // body. Before login, or when signing fails, an empty signature is padded to the field
        // width.
        if (super.isLogedin()) {
            // 로그인 후에는 원본 데이터에 인증서 서명을 붙인다.
            byte[] signSource = req.dataSource == null ? passport.getUserId().getBytes("utf-8") : req.dataSource;
            try {
                signature = passport.performCertSign(signSource, true);
            } catch (Exception e) {
                Log.e("trade", "call performCertSign exception!");
            }
            if (signature == null) {
                Log.e("trade", "signature is null. force fill emptyData!!!");
                signature = emptyData;
            }
        } else {
            signature = emptyData;
        }

        // Certificate level 2 uses a 256-byte signature field; any other level uses a 128-byte
        // field.
        if (passport.getCertLevel() == 2) {
            out.writeFill(signature, 256);
        } else {
            out.writeFill(signature, 128);
        }

        // A 4-digit key length followed by a 300-byte field; a missing key is written with length
        // 0.
        byte[] publicKey = passport.getPublicKey();
        if (publicKey == null) {
            Log.e("trade", "pubCertKey is null");
            publicKey = emptyData;
        }
        out.writeDigits(publicKey.length, 4, true);
        out.writeFill(publicKey, 300);

        if (body != null) {
            out.write(body);
        }
    }

    /**
     * The progress indicator is hidden on connect only when already logged in; during login it
     * stays up for the next step.
     */
    @Override
    public void onConnected() throws IOException {
        super.onConnected();
        if(isLogedin())
            TradeApp.hideProgress();
    }

    /**
     * Returns the current XSearchIntent's toString, or "" when there is none or it is another
     * type. Callers compare this value with the tab names.
     */
    private String getCurrentSearchIntentLabel() {
        Intent si = getCurrentSearchIntent();
        if (si == null || !(si instanceof XSearchIntent)) {
            Log.e("trade", "current search intent invalid!");
            return "";
        }

        String name = si.toString();
        return Util.isEmpty(name) ? "" : name;
    }

    @Override
    public int getOrderPrice(StockData pdata) {
        // The order price is read from the row's 주문가격 field, defaulting to 0.
        return pdata.getIntValue("주문가격", 0);
    }

    @Override
    public String getPriceType(StockData sd) {
        return "";
    }

    @Override
    public void sendTR(int onOff, String trCode) {

    }

    /**
     * Passed to the keypad as bytes in mTK_secureKey.
     */
    public String getCompanyKeypadSecureKey() {
        return "KEYPAD_SECUREKEY";
    }

    /**
     * 현재 보이고 있는 조회 tab에 대해 조회를 요청한다.
     *
     * @param trCode    조회 TR코드 문자열
     * @param handler   조회결과 화면의 handler
     * @return          조회세션 유지용 객체. 현재 조회 화면이 없으면 {@code null}
     */
    @Override
    public SearchIntent sendSearchQuery(String trCode, Handler handler) {
        // Finds the intent for the visible tab and gives it a new session id, so replies to the
        // previous query are dropped. The TR string is then passed as arg1.
        int trc = Util.tryParseInt0(trCode);

        String curIntentName = getCurrentSearchIntentLabel();
        if (Util.isEmpty(curIntentName)) {
            Log.e("trade", "now search form label is empty!");
            return null;
        }

        XSearchIntent si = XSearchIntent.findIntentByName(curIntentName);
        si.makeNewSessionId();

        // The handler is set before the send, so the first page cannot reach the previous page's.
        searchResultHandler = handler;

        sendSearchQuery(si, trc);
        return si;
    }

    /**
     * The trade password field gets keypad 5, input 2 and a maximum of 8. Numeric fields get 4/1
     * only when the numeric keyset is both enabled and in use; every other field gets 5/2 with a
     * maximum of 30.
     */
    @Override
    public void showSecureKeyboard(SecureActivity activity, int viewId, boolean isNumeric, String label) {
        if (viewId == R.id.pwdTrade) {
            showTransKey(activity, Util.getSmallRequestCode(viewId), 5, 2, label, 8);
            return;
        }

        if (isNumeric && Globals.enableNumKeyset && Globals.useNumKeyset) {
            showTransKey(activity, Util.getSmallRequestCode(viewId), 4, 1, label, 30);
        } else {
            showTransKey(activity, Util.getSmallRequestCode(viewId), 5, 2, label, 30);
        }
    }

    /**
     * The keypad's result returns through dispatchSecureInputResult with the same request code.
     */
    private void showTransKey(Activity activity, int requestCode, int keypadType, int inputType, String label, int maxLength) {
        Intent intent = new Intent(activity, TransKeyActivity.class);
        intent.putExtra("mTK_keypadType", keypadType);
        intent.putExtra("mTK_inputType", inputType);
        intent.putExtra("mTK_label", label);
        intent.putExtra("mTK_cryptType", 1);
        intent.putExtra("mTK_secureKey", getCompanyKeypadSecureKey().getBytes());
        intent.putExtra("mTK_dataLength", transkeyDataSize);
        intent.putExtra("mTK_maxLength", maxLength);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A successful result is decrypted with the returned key using the SEED cipher into a
     * 4096-byte buffer, then trimmed. If decryption fails, the plain text is "" but the cipher
     * text is still passed on.
     */
    @Override
    public void dispatchSecureInputResult(SecureActivity activity, int requestCode, int resultCode, Intent data) {
        // Only the keypad's error message is passed on, with no cipher data.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (data != null) {
                String errorMessage = data.getStringExtra("mTK_errorMessage");
                activity.handleSecureDataInput(requestCode, errorMessage == null ? "" : errorMessage, null);
            }
        } else {
            String cipherData = data.getStringExtra("mTK_cipherData");
            byte[] secureKey = data.getByteArrayExtra("mTK_secureKey");
            String plainText = "";
            try {
                TransKeyCipher cipher = new TransKeyCipher("SEED");
                cipher.setSecureKey(secureKey);
                byte[] plainBuf = new byte[4096];
                if (cipher.getDecryptCipherData(cipherData, plainBuf)) {
                    plainText = Util.tryTrim(new String(plainBuf));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.handleSecureDataInput(requestCode, plainText, cipherData);
        }
    }

    /**
     * Order options come from XOrderOption.
     */
    @Override
    public ArrayList<OrderOption> getOptionList() {
        return XOrderOption.getOptionList();
    }
}

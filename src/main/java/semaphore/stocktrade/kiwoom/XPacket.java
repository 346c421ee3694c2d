/*
 * Parses the fixed 668-byte header of a received packet and decrypts the body when the header's
 * flag asks for it. It also maps transaction codes to display names and groups them into
 * certificate, order and search sets. A class-wide map holds credit holding rows under keys built
 * from stock code, loan kind and loan date. makeInnerMergeKey builds the key, setJangoExt stores
 * under it, getJangoExt reads it back and resetJangoExt clears everything. Because the map is
 * static, its entries are shared by every packet and session until reset.
 */
package semaphore.stocktrade.kiwoom;

import android.util.Log;

import app.Main;

import com.wise.net.PacketDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.util.Util;

public class XPacket {
    static int HEADER_SIZE = 668;
    static HashMap<String, StockData> jangoExtMap=new HashMap<String, StockData>();

    public static final int TR_로그인세션키설정 = 9000;
    public static final int TR_로그아웃 = 9100;

    public static final int TR_로그인인증서검증 = 4125;
    public static final int TR_로그인사용자인증 = 4150;
    public static final int TR_버전체크 = 5500;

    public static final int TR_주문가능수량조회 = 4011;
    public static final int TR_주문가능수량조회_매수최대량_NEW = 4012;
    public static final int TR_주문정정취소 = 4020;
    public static final int TR_현물매도매수 = 4010;

    public static final int TR_신용주문가능수량조회 = 4041;
    public static final int TR_신용주문가능수량조회2 = 4042;
    public static final int TR_대주일련번호조회 = 4031;
    public static final int TR_보유신용잔고조회 = 4580;
    public static final int TR_신용잔고평가손익조회 = 4590;

    public static final int TR_신용매도매수 = 4030;
    public static final int TR_예약주문취소 = 4040;

    public static final int TR_거래내역조회 = 4015;
    public static final int TR_체결내역조회 = 4520;
    public static final int TR_미체결내역조회 = 4530;
    public static final int TR_예약주문조회 = 4540;

    public static final int TR_예수금조회 = 4570;


    public static final int TR_체결통보 = 6101;



    /**
     * On receive, trCode and packetSize come from the header and data holds the possibly decrypted
     * body.
     */
    public int trCode;
    public int packetSize;
    public byte[] data;

    int resultCode;
    String sStockCode;
    String sPhoneNo;
    String sUserID;
    String sClientType;
    String sClientAppID;
    String sServerIP;
    String sClientIP;
    String sClientAppVer;
    String sPhoneModel;
    boolean encripted;

    int arg1;
    int arg2;

    String sSignature;
    String sPublicKeyLength;
    String sPublicKey;
    String sSeqMethod;
    String arg_reserved;
    TradeSession session;

    String sOrigSrc;
    String sDreamInt;
    String sNextPageFlag;
    String sPageNum;
    String sServerInfo;
    String sFiller;
    String sClientSendFlag;

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Constructor for outgoing packets. It fills the client identification fields with fixed
     * values and keeps the session; trCode, packetSize and data keep their defaults.
     */
    XPacket(TradeSession session) {
        sPhoneNo = "01000000000";
        sUserID = "test";
        sClientType = "W";
        sClientAppID = "zPhone";
        sClientIP = "192.168.123.141";
        sClientAppVer = "zPhone0.1";
        sPhoneModel = "zPhone";
        this.session = session;
    }

    /**
     * Field widths are byte counts in the order the server sends them. Each read advances the
     * decoder, so resizing or reordering any read shifts every later field.
     */
    public XPacket(XSession session, PacketDecoder in) throws IOException {
        int size = in.maxAvailable();
        this.packetSize = in.readDigits(5, false);
        // packetSize includes its own five digits, because size was taken before they were read.
        // The second assert rejects packets shorter than the header.
        Main.debugAssert(packetSize == size);
        Main.Assert(this.packetSize >= HEADER_SIZE);

        this.trCode = in.readDigits(4, false); // 주의: 암호화 안됨!
        sStockCode = in.readByteString(3);
        sPhoneNo = in.readByteString(16);
        sUserID = in.readByteString(20);
        sClientType = in.readByteString(1);
        sClientAppID = in.readByteString(20);
        sServerIP = in.readByteString(15);
        sClientIP = in.readByteString(15);
        sClientAppVer = in.readByteString(10);
        sPhoneModel = in.readByteString(20);
        // The flag must be 'Y' or 'N'; any other byte is rejected as a protocol error.
        byte encFlag = in.readByte();
        boolean encrypted = encFlag == 'Y';
        if (!encrypted && encFlag != 'N') {
            throw new IOException("protocol error");
        }
        this.resultCode = in.readDigits(4, false);
        in.skipEnforce(22);
        arg1 = in.readDigits(8, false);
        arg2 = in.readDigits(8, false);
        // skip the rest of the header after the bytes read so far
        in.skipEnforce(HEADER_SIZE - ((5 + 4 + 3) + (16 + 20 + 1 + 20 + 15 + 15 + 10 + 20 + 1) + (4 + 22 + 8 + 8)));
        // The skip above is 668 - (12 + 118 + 42) = 496 bytes. data is therefore everything past
        // the header, which is packetSize - 668 bytes when the sizes matched.
        data = in.readBytes(in.maxAvailable());
        
        if (encrypted) {
            // Only the body is decrypted; every header field was read as sent.
            data = session.decrypt(data);
        }
    }

    public String getPacketType() {
        return getPacketType(trCode);
    }

    /**
     * Unlisted codes return 오류 followed by the number, so 1234 gives "오류(1234)".
     */
    public static String getPacketType(int trCode) {
        switch (trCode) {
            case TR_로그인세션키설정: return "로그인(세션키 설정)";
            case TR_로그아웃: return "로그아웃";
            case TR_로그인인증서검증: return "로그인(인증서 검증)";
            case TR_로그인사용자인증: return "로그인(사용자 인증)";
            case TR_버전체크: return "버전 체크";
            case TR_주문가능수량조회: return "주문가능수량 조회";
            case TR_주문가능수량조회_매수최대량_NEW: return "주문가능수량 조회2";
            case TR_주문정정취소: return "주문정정/취소";
            case TR_현물매도매수: return "현물 매도/매수";
            case TR_신용매도매수: return "신용매도/매수";
            case TR_신용주문가능수량조회: return "신용주문가능수량 조회";
            case TR_신용주문가능수량조회2: return "신용주문가능수량 조회2";
            case TR_대주일련번호조회: return "대주일련번호 조회";
            case TR_예약주문취소: return "예약주문취소";
            case TR_거래내역조회: return "거래내역 조회";
            case TR_체결내역조회: return "체결내역 조회";
            case TR_미체결내역조회: return "미체결내역 조회";
            case TR_예약주문조회: return "예약주문 조회";
            case TR_예수금조회: return "예수금 조회";
            case TR_보유신용잔고조회: return "보유잔고 조회";
            case TR_신용잔고평가손익조회: return "신용보유잔고 조회";
            case TR_체결통보: return "체결통보";
            default: return "오류(" + trCode + ")";
        }
    }

    /**
     * Returns "" when any part is empty or the loan date is not exactly 8 characters. setJangoExt
     * ignores empty keys, so such rows are never stored.
     */
    public static String makeInnerMergeKey(int trcode, String stockCode, String sCreditType, String sLoanDate){
        if(Util.isEmpty(stockCode) || Util.isEmpty(sCreditType) || Util.isEmpty(sLoanDate) || sLoanDate.length()!= 8){
            Log.e("lcw", "신용보유잔고 응답데이터 오류! 키생성 skip. stockCode="+ stockCode+ ", creditGubun="+ sCreditType+ ", loanDate="+ sLoanDate);
            return "";
        }

        String loanGubun= "기타";
        // For TR_보유신용잔고조회 the credit code is numeric and only its last digit counts. "13" gives 3
        // and 융자, and "05" gives 대주. A digit such as 2 keeps 기타, and zero or below means cash and
        // yields no key.
        if(trcode== TR_보유신용잔고조회) {
            int creditValue= Util.tryParseInt0(sCreditType)% 10;
            if(creditValue<= XOrderType.CREDIT_KIWOOMORG_현금) {
                Log.e("lcw", "신용 merge키 생성 skip. 현금보유잔고임. stockCode=" + stockCode + ", creditGubun=" + sCreditType + ", loanDate=" + sLoanDate);
                return "";
            }
            switch(creditValue) {
                case XOrderType.CREDIT_KIWOOMORG_유통융자:
                case XOrderType.CREDIT_KIWOOMORG_자기융자: loanGubun= "융자"; break;
                case XOrderType.CREDIT_KIWOOMORG_유통대주:
                case XOrderType.CREDIT_KIWOOMORG_자기대주: loanGubun= "대주"; break;
                case XOrderType.CREDIT_KIWOOMORG_예탁담보대출: loanGubun= "예탁"; break;
            }
        }
        else if(trcode== TR_신용잔고평가손익조회) {
            // For TR_신용잔고평가손익조회 the code is text and the checks run in order, so a later match
            // wins: text containing both 대주 and 융자 gives 융자. Any other trcode keeps 기타.
            if(sCreditType.contains("예탁")) {
                loanGubun= "예탁";
            }
            if(sCreditType.contains("대주")) {
                loanGubun= "대주";
            }
            if(sCreditType.contains("융자")) {
                loanGubun= "융자";
            }
        }

        // The key joins the simplified stock code, the loan kind and the 8-character date with "|"
        // separators.
        return Util.makeSimpleStockCode(stockCode)+ "|"+ loanGubun+ "|"+ sLoanDate;
    }
    public static void resetJangoExt(){
        jangoExtMap.clear();
    }
    public static void setJangoExt(String mergeKey, StockData data){
        if(Util.isEmpty(mergeKey) || data== null) return;
        try {
            jangoExtMap.put(mergeKey, data);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("lcw", "신용보유잔고SubTR: 종목키 입력 에러(try catch)!");
        }
    }

    /**
     * Lookup is an exact match on a key built by makeInnerMergeKey, so callers must pass that same
     * code|kind|date form. Returns null for an empty argument, an empty map or an absent key.
     */
    public static StockData getJangoExt(String stockCodeNonePrefix){
        if(Util.isEmpty(stockCodeNonePrefix) || jangoExtMap.isEmpty() || !jangoExtMap.containsKey(stockCodeNonePrefix)) return null;

        return jangoExtMap.get(stockCodeNonePrefix);
    }


    /**
     * Only the certificate check, user authentication and logout count; 세션키설정 and 버전체크 do not.
     */
    public static boolean isCertRequest(int trCode) {
        return trCode == TR_로그인인증서검증 || trCode == TR_로그인사용자인증 || trCode == TR_로그아웃;
    }

    /**
     * These four codes are the ones returned by the cash, credit, update and reservation-cancel
     * order kinds. TR_대주일련번호조회 from SerialNumberOrder belongs to neither this set nor the search
     * set.
     */
    public static boolean isOrderReqest(int trCode) {
        return trCode == TR_현물매도매수
                || trCode == TR_주문정정취소
                || trCode == TR_신용매도매수
                || trCode == TR_예약주문취소;
    }

    /**
     * The quantity queries (4011, 4012, 4041, 4042) are not in this set, but both credit holding
     * queries, 4580 and 4590, are.
     */
    public static boolean isSearchReqest(int trCode) {
        return trCode == TR_거래내역조회
                || trCode == TR_체결내역조회
                || trCode == TR_미체결내역조회
                || trCode == TR_예약주문조회
                || trCode == TR_예수금조회
                || trCode == TR_보유신용잔고조회
                || trCode == TR_신용잔고평가손익조회;
    }
}

/*
 * Describes the trade-query (TR) screens. Fixed-width column layouts for each query grid are built
 * once at class load, and getSearchItems turns them into a cached array of seven intents.
 * parseResult decodes a response: a header with a continuation flag, a row count and a 40-byte
 * continuation key, then an optional per-TR summary block that goes to the session, then rows that
 * are read, filtered and enriched. Rows from 신용잔고평가손익조회 are stored in XPacket so that later
 * 보유신용잔고조회 rows can append them. getSearchItems must run before the find methods or any top-block
 * parsing. makeNewSessionId resets the per-instance continuation state.
 */
package semaphore.stocktrade.kiwoom;

import android.app.Application;
import android.util.Log;

import com.wise.net.PacketDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

/**
 * 조회(TR) 데이터 인텐트.
 *
 */
public class XSearchIntent extends SearchIntent{


	/**
	 * Static handles to the intents, assigned only inside getSearchItems_full; parseResult reads
	 * 거래내역_page and 보유잔고_page for summary blocks, so they are null until getSearchItems has run.
	 */
	static XSearchIntent 체결내역_page, 미체결내역_page, 보유잔고_page, 예약주문_page, 예수금_page, 거래내역_page, 신용보유잔고_page;
	private static XSearchIntent[] _searchItems;
	/**
	 * Incremented by makeNewSessionId, starting from 0; only read back through getSessionId.
	 */
	private int sessionId; //조회연속/추가 조회 요청 ID
	/**
	 * Set by parseResult from each response header; null when the flag says no more data or when
	 * the 40 bytes are blank.
	 */
	private byte[] seqCode;	//연속조회에 쓸 요청키코드정보 (40bytes)
	
	
	static {
		//체결내역
		체결목록 = new ColumnInfo[] { Column("종목코드", 12), Column("종목명", 20), Column("체결수량", 11), Column("체결가격", 11)
				, Column("미체결수량", 11), Column("주문유형", 16), Column("주문수량", 11), Column("주문가격", 11), Column("주문번호", 7), Column("정정취소", 20)
		};
		// Header arrays are passed as columnNames to the superclass; every entry is a column name
		// from the matching layout, in display order, and layout columns missing here (e.g. 종목코드)
		// are not listed.
		체결목록_header = new String[] {"체결수량","체결가격","미체결수량","주문유형","주문수량","주문가격","주문번호","정정취소"};
		
		//미체결내역
		미체결목록= new ColumnInfo[] { Column("종목코드", 12), Column("종목명", 20), Column("미체결수량", 11)
				, Column("주문유형", 16), Column("체결수량", 11), Column("주문수량", 11), Column("주문가격", 11)
				, Column("주문번호", 7), Column("신용거래", 20), Column("정정취소", 20)
		};
		미체결목록_header = new String[] {"미체결수량","주문유형","체결수량","주문수량","주문가격","주문번호","신용거래","정정취소"};

		// Top summary block for 보유신용잔고조회; widths sum to 20*7+12 = 152, the fixed size parseResult
		// checks for. The header lists only items 01-04, so 11-14 are read but not passed on as
		// header entries.
		보유신용잔고TopData = new ColumnInfo[] { Column("11|계좌 총매입금액", 20), Column("01|계좌 총평가금액", 20), Column("02|계좌 총평가손익금액", 20, true)
				, PercentileDiv("03|계좌 총수익률", 12, true), Column("04|계좌 추정예탁자산", 20), Column("12|총대출금액", 20), Column("13|총융자금액", 20), Column("14|총대주금액", 20)
		};
		보유신용잔고TopData_header = new String[] {"01|계좌 총평가금액","02|계좌 총평가손익금액","03|계좌 총수익률","04|계좌 추정예탁자산"};

		
		보유잔고 = new ColumnInfo[] { Column("종목코드", 12), Column("종목명", 40), Column("평가손익", 20, true), PercentileDiv("수익률", 12, true)
				, Column("매입가", 20), Column("보유수량", 15), Column("매매가능수량", 15), Column("현재가", 13), Column("매입금액", 20), Column("매입수수료", 20)
				, Column("평가금액", 20), Column("평가수수료", 20), Column("세금", 20), Column("수수료합", 20), PercentileDiv("보유비중", 12)
				, Column("신용구분", 2), Column("신용구분명", 4), Column("대출일자", 8)
		};
		보유잔고_header = new String[] {"보유수량","평가손익","수익률","매입가","현재가","매입금액","평가금액","보유비중","매매가능수량","신용구분명","대출일자"};
		
		// Every column here that names a stock or key field is prefixed SCD_, so readStockData and
		// the merge-key code look up SCD_종목명, SCD_종목코드, SCD_신용구분 and SCD_대출일 for this TR.
		신용잔고평가손익 = new ColumnInfo[] { Column("SCD_신용구분", 10), Column("SCD_종목코드", 12), Column("SCD_대출일", 8)
				, Column("SCD_현재잔고", 20), Column("SCD_매입단가", 20), Column("SCD_매입금액", 20), Column("신용금액", 20), Column("상환수수료", 20)
				, Column("SCD_평가손익", 20, true), Column("SCD_종목명", 30), Column("만기일자", 8), Column("SCD_결제잔고", 20)
				, Column("SCD_현재가", 20), Column("SCD_평가금액", 20), Column("신용이자", 20), Column("상환정산금", 20)
				, PercentileDiv("SCD_수익률", 15)
		};
		신용잔고_header = new String[] {"보유수량","평가손익","수익률","매입가","현재가","신용구분명","대출일자","만기일자","매입금액","평가금액","보유비중","매매가능수량"};

		예약주문목록 = new ColumnInfo[] { Column("종목코드", 12), Column("종목명", 20), Column("예약번호", 7)
				, Column("주문수량", 13), Column("주문가격", 13)
				, Column("매도매수", 6), Column("주문유형", 12), Column("처리결과", 22), Column("예약일자", 8)
				, Column("신용구분", 12), Column("대출일자", 8), Column("매매구분", 1)
		};
		예약주문목록_header = new String[] {"예약번호","주문수량","주문가격","매도매수","주문유형","처리결과","예약일자","신용구분","대출일자"};

		// Twelve 20-byte fields, 240 bytes per record, with "NN|" prefixes that also appear
		// unchanged in 예수금_header.
		예수금 = new ColumnInfo[] {Column("01|추정예탁자산총액", 20), Column("02|D+1 예수금", 20), Column("03|D+2 예수금", 20),
				Column("04|예수금", 20), Column("05|현금미수금", 20), Column("06|출금가능금액", 20),
				Column("07|이자미납금", 20), Column("08|대용금", 20), Column("09|위탁증거금현금", 20),
				Column("10|위탁증거금대용", 20), Column("11|신용설정보증금", 20), Column("12|수표금액", 20)};
		예수금_header = new String[] {"01|추정예탁자산총액", "02|D+1 예수금", "03|D+2 예수금",
				"04|예수금", "05|현금미수금",	"06|출금가능금액", "07|이자미납금",
				"08|대용금",	"09|위탁증거금현금", "10|위탁증거금대용", "11|신용설정보증금",
				"12|수표금액"
		};

		
		// Summary block for 거래내역조회: two 15-byte digit fields. parseResult forwards it only when
		// one of them parses above zero.
		거래내역목록TopData = new ColumnInfo[] { Digits("01|매도합계", 15), Digits("02|매수합계", 15)
						};
		거래내역목록TopData_header = new String[] {"01|매도합계","02|매수합계"};
		
		// Row layout for 거래내역조회; these rows are exempt from the stock-code check in readStockData.
		거래내역목록 = new ColumnInfo[] { Column("거래일자", 8), Digits("거래번호", 9), Column("거래구분", 20)
				, Column("거래종류", 40), Column("거래수량", 30), Digits("거래세/농특세", 15)
				, Digits("정산금액", 15), Digits("대출금상환", 15), Digits("연체합", 15)
				, Digits("예수금잔고", 15), Column("매체구분명", 20), Digits("원거래번호", 9)
				, Column("종목명", 20), DigitsDivTrunc("거래단가", 15), Digits("수수료", 15)
				, Digits("상환차금", 15), Column("미수(원/주)", 30), Column("변제합", 30)
				, Column("유가금잔", 30), Column("처리시간", 20), Digits("출납번호", 9)
				, Column("종목코드", 12), Digits("거래금액", 15), Digits("소득세/주민세", 15)
				, Digits("이자/대주이용", 15), Column("대출일", 8), Column("체결일", 8)
		};
		거래내역목록_header = new String[] {"거래일자","거래구분","거래종류","거래수량","거래단가","거래금액","수수료",
				"거래세/농특세","소득세/주민세","정산금액","미수(원/주)",
				"변제합","연체합","예수금잔고","유가금잔","대출금상환",
				"이자/대주이용","대출일","상환차금","체결일","매체구분명","처리시간",
				"거래번호"};
	}
	

	    private static final String[] 체결목록_header; 
	    private static final ColumnInfo[] 체결목록;
	    private static final ColumnInfo[] 미체결목록;
	    private static final String[] 미체결목록_header;
	    public static final ColumnInfo[] 보유신용잔고TopData;
	    public static final String [] 보유신용잔고TopData_header;
		public static final ColumnInfo 보유잔고[];
	    private static final String 보유잔고_header[];
	    public static final ColumnInfo 신용잔고평가손익[];
	    private static final String 신용잔고_header[];
	    private static final ColumnInfo[] 예약주문목록;
	    private static final String[] 예약주문목록_header;
		private static final ColumnInfo[] 예수금;
		private static final String[] 예수금_header;
		public static final ColumnInfo[] 거래내역목록TopData;
		public static final String[] 거래내역목록TopData_header;
		public static final ColumnInfo 거래내역목록[];
	    private static final String[] 거래내역목록_header;

		
		// 컬럼정보 생성 (세번째 인자는 표시 형식 코드)
		private static final ColumnInfo Column(String name, int size) { return new ColumnInfo(name, size); }
		/**
		 * Each helper wraps one ColumnInfo constructor, so the layouts above read as name, width
		 * and an optional color flag.
		 */
		private static final ColumnInfo PercentileDiv(String name, int size) { return new ColumnInfo(name, size, FORMAT_PERCENTILE_DIV); }
		private static final ColumnInfo Digits(String name, int size) { return new ColumnInfo(name, size, FORMAT_DIGITS); }
		private static final ColumnInfo DigitsDiv(String name, int size) { return new ColumnInfo(name, size, FORMAT_DIGITS_DIV); }
		private static final ColumnInfo DigitsDivTrunc(String name, int size) { return new ColumnInfo(name, size, FORMAT_DIGITS_DIV_TRUNC); }
		private static final ColumnInfo Column(String name, int size, boolean applyColor) { return new ColumnInfo(name, size, applyColor); }

		private static final ColumnInfo PercentileDiv(String name, int size, boolean applyColor) { return new ColumnInfo(name, size, FORMAT_PERCENTILE_DIV, applyColor); }
		
		/**
		 * trCode is stored as a String via String.valueOf, which is why findIntent parses
		 * getTrCode() back to int before comparing.
		 */
		private XSearchIntent(String nameLabel, int trCode, Application mApp, Class pageClass, String[] columnNames, ColumnInfo[] columns)
		{
			super(nameLabel, String.valueOf(trCode), mApp, pageClass, columnNames, columns);
			this.sessionId = 0;
		}
		/**
		 * Only 보유잔고 uses this form, with extraOption true.
		 */
		private XSearchIntent(String nameLabel, int trCode, Application mApp, Class pageClass, String[] columnNames, ColumnInfo[] columns, int tabIndex, boolean extraOption)
		{
			super(nameLabel, String.valueOf(trCode), mApp, pageClass, columnNames, columns, tabIndex, extraOption);
		}
		private XSearchIntent(String nameLabel, int trCode, Application mApp, Class pageClass, String[] columnNames, ColumnInfo[] columns, int tabIndex)
		{
			super(nameLabel, String.valueOf(trCode), mApp, pageClass, columnNames, columns, tabIndex);
		}
		public final byte[] getSeqCode() { return this.seqCode;}
		/**
		 * parseResult nulls a blank key, so a set flag with an all-space key still yields false
		 * here.
		 */
		public final boolean isContinued() { return this.seqCode != null && this.seqCode.length > 0;}
		/**
		 * Reads one row into a map (the default layout when columnInfo is null), picks the name
		 * and code keys by TR, and normalizes the code with makeSimpleStockCode. A row is rejected
		 * (null, skipped by the caller) when the name or raw code is empty, the raw code does not
		 * start with "A", or the normalized code fails isValidStockNo; 거래내역조회 rows skip this check
		 * entirely.
		 */
		private StockData readStockData(PacketDecoder inpk, final int trCode, final ColumnInfo[] columnInfo) throws IOException {
			HashMap<String, String> map;
			if (columnInfo == null) {
				map = super.readColumns(inpk);
			}
			else {
				map = super.readColumns(inpk, columnInfo);
			}
			final String stockName, stockNoOrg;
			// 신용잔고평가손익조회는 컬럼명에 SCD_ 가 붙는다.
			if (trCode == XPacket.TR_신용잔고평가손익조회) {
				stockName = Util.tryTrim(map.get("SCD_종목명"));
				stockNoOrg = Util.guardNull(map.get("SCD_종목코드"));
			}
			else {
				stockName = Util.tryTrim(map.get("종목명"));
				stockNoOrg = Util.guardNull(map.get("종목코드"));
			}
			final String stockNo = Util.makeSimpleStockCode(stockNoOrg);
			
			if ((Util.isEmpty(stockName) || Util.isEmpty(stockNoOrg) || !stockNoOrg.startsWith("A") || !Util.isValidStockNo(stockNo)) && trCode != XPacket.TR_거래내역조회) {
				Log.e("lcw", "WRONG invalid stockno: companyName="+stockName+", stockCode="+stockNo+", orgStockCode="+stockNoOrg);
				return null;
			}
			// 신용잔고평가손익 rows get no derived keys; they are kept as merge data with their raw SCD_
			// columns.
			if (trCode != XPacket.TR_신용잔고평가손익조회) {
                addInnerItems(map);
			}
			// The StockData carries this intent's own getTrCode(), not the trCode argument.
			return new StockData(stockNo, getTrCode(), stockName, map);
		}			
		/**
		 * Adds derived keys chosen by table name. 미체결내역 gets an order type, an after-hours
		 * single-price flag and a buy/sell side; holdings get sellability; 예약주문 gets a fixed order
		 * type. Other tables are left unchanged.
		 */
		private void addInnerItems(HashMap<String, String> map) {
			final String tabIName = getTableName();
			if (tabIName.equals("미체결내역")) {
				// A positive price gives order type "0", and anything else "2"; e.g. 주문가격 "0"
				// yields "2".
				if (Util.tryParseInt0(map.get("주문가격")) > 0) {
					map.put(TradeMain.orderType, "0");
				}
				else {
					map.put(TradeMain.orderType, "2");
				}
				if (Util.guardNull(map.get("주문유형")).contains("단일")) {
					map.put("시간외단일가호가여부", "YES");
				}
				else {
					map.put("시간외단일가호가여부", "NO");
				}
				// If 주문유형 contains neither 매수 nor 매도, the side key is not added at all.
				final String mamai = Util.tryTrim(map.get("주문유형"));
				if (mamai.contains("매수"))
					map.put("증권통거래모듈내부매수매도구분", "매수");
				else if (mamai.contains("매도"))
					map.put("증권통거래모듈내부매수매도구분", "매도");
			}
			else if (tabIName.equals("보유잔고") || tabIName.equals("신용보유잔고")) {
				// getSellOrderTypeIndex returns a String, and the sentinel text it may contain
				// (with its double space) must match exactly for the contains test to work.
				String creditType = XOrderType.getSellOrderTypeIndex(map.get("신용구분"));
				if (creditType.contains("선택할 수  없는 종목입니다.")) {
					map.put("매도가능여부", "NO");
				}
				else {
					if (Util.tryParseInt0(map.get("매매가능수량")) > 0) {
						map.put("매도가능여부", "YES");
					}
					else {
						map.put("매도가능여부", "NO");
	                    // When nothing can be sold the order type becomes the sentinel message
	                    // plus a reason, so later checks on that text treat the row as unsellable.
	                    creditType = "선택할 수  없는 종목입니다.(매매가능수량이 없습니다)";
					}
				}
				map.put(TradeMain.orderType, creditType);
			}
			else if (tabIName.equals("예약주문")) {
				map.put(TradeMain.orderType, "3");
			}
		}
		/**
		 * Passes a null layout, so rows are read with readColumns' default layout.
		 */
		public StockData[] parseResult(PacketDecoder inpk, final int trCode) throws IOException {
			return parseResult(inpk, trCode, null);
		}
		/**
		 * Header is 1 digit continuation flag, 2 digits row count (so at most 99 rows per
		 * response) and a 40-byte key; responses shorter than 43 bytes return null without
		 * reading.
		 */
		public StockData[] parseResult(PacketDecoder inpk, final int trCode, final ColumnInfo[] columnInfo) throws IOException {
			// 헤더: 연속구분(1) + 데이터개수(2) + 연속조회키(40)
			if (!Util.sizeAssert(inpk.maxAvailable(), 40+1+2, true, "조회_그리드사이즈확인. parseResult() 내")) {
				return null;
			}
            final int bContinue = inpk.readDigits(1, false);
            final boolean isBroken = !(0 == bContinue);
            final int cntData =  inpk.readDigits(2, false);
			// Any nonzero flag means more data follows; the key bytes are read or skipped either
			// way so the stream ends up at the body.
			if (isBroken) {
				this.seqCode = inpk.readBytes(40);
				if (Util.isEmpty(Util.tryTrim(new String(this.seqCode)))) {
					this.seqCode = null;
				}
			}
			else {
				this.seqCode = null;
				inpk.skipEnforce(40);
			}
			// 데이터 없음 여부 체크
			if (cntData <= 0) {
				Log.e("lcw", "그리드 사이즈 is null. cntData="+cntData+", TRCode"+getTrCode()+", remain date size="+inpk.maxAvailable()+", bContinue(0:연속없음 1:연속)="+bContinue);
				return null;
			}
			ArrayList<StockData> queryResult = new ArrayList<StockData>();
			//-----------------------------------------------------------------
			// TR 별 그리드 사이즈 확인 및 grid 별 데이터 읽기
			//-----------------------------------------------------------------
			final int availableSize = inpk.maxAvailable();
			int sizeGrid = 0;//Size of Grid Data
			switch (trCode)
			{
				case XPacket.TR_거래내역조회: {
					sizeGrid = getTotalLength(거래내역목록TopData);
					if (!Util.sizeAssert(availableSize, sizeGrid, true, "TR_거래내역조회")) {
						inpk.skip(availableSize);
						return null;
					}
					// isContinued() reflects the key just read from this same packet, so the
					// summary is forwarded only when this response carries no continuation key;
					// otherwise its bytes are skipped to stay aligned.
					if (isContinued()) {
						inpk.skip(sizeGrid);
					}
					else {
						XSession session = (XSession) TradeSession.getInstance();
						if (session != null) {
							HashMap<String, String> dataMap = 거래내역_page.readColumns(inpk, 거래내역목록TopData);
							if (dataMap != null && dataMap.size() > 0) {
								int val1 = Util.tryParseInt0(dataMap.get("01|매도합계"));
								int val2 = Util.tryParseInt0(dataMap.get("02|매수합계"));
                                if (val1 > 0 || val2 > 0) { // 거래내역이 없는 경우 Top 데이터 추가 안함
                                    session.postProcessSearchResultTopData(dataMap, 거래내역목록TopData_header);
                                }
							}
						}
						else {
							// Without a session the block is still skipped so row decoding starts
							// at the right offset.
							inpk.skip(sizeGrid);
						}
					}
					// sizeGrid switches from the summary length to the per-row length used in the
					// check below.
					sizeGrid = getTotalLength(거래내역목록);
					break;
				}
				case XPacket.TR_보유신용잔고조회: {
					// Fixed 152 bytes, the total width of 보유신용잔고TopData.
					sizeGrid = 152;
					if (!Util.sizeAssert(availableSize, sizeGrid, true, "TR_보유신용잔고조회")) {
						inpk.skip(availableSize);
						return null;
					}
					if (isContinued()) {
						inpk.skip(sizeGrid);
					}
					else {
						XSession session = (XSession) TradeSession.getInstance();
						if (session != null) {
							session.postProcessSearchResultTopData(보유잔고_page.readColumns(inpk, 보유신용잔고TopData), 보유신용잔고TopData_header);
						}
						else {
							inpk.skip(sizeGrid);
						}
					}
					sizeGrid = getTotalLength(보유잔고);
					break;
				}
				case XPacket.TR_신용잔고평가손익조회: {
					// 227 bytes precede the rows for this TR; they are skipped without being
					// decoded.
					if (!Util.sizeAssert(availableSize, 227, true, "TR_신용잔고평가손익조회")) {
						inpk.skip(availableSize);
						return null;
					}
					inpk.skip(227);
					sizeGrid = getTotalLength(신용잔고평가손익);
					break;
				}
				default: {
					// Other TRs have no summary block; the row length comes from this intent's own
					// layout.
					sizeGrid = getTotalLength();
					break;
				}
			}
			// Load Grid Items
			if (cntData > 0 && availableSize > 0 && availableSize >= sizeGrid * cntData) {
				StockData val = null;
				for (int i = 0; i < cntData; i++) {
					val = readStockData(inpk, trCode, columnInfo);
					if (val != null) {
						final String tableName = getTableName();
						if (tableName.equals("체결내역")) {
							// 체결수량 <= 0 데이터 제외
							if (Util.tryParseInt0(val.getValue("체결수량")) <= 0) {
								String stockName_ = Util.guardNull(val.getValue("종목명"));
								String stockNo_ = Util.guardNull(val.getValue("종목코드"));
	                            Log.e("lcw", "체결내역: 체결수량 <= 0 노출제외함. 종목="+stockName_+("("+stockNo_+")"));
	                            continue;
	                        }
						}
						else if (tableName.equals("미체결내역")) {
							// 미체결수량 <= 0 데이터 제외
							if (Util.tryParseInt0(val.getValue("미체결수량")) <= 0) {
								Log.e("lcw", "미체결내역: 미체결수량 <= 0 노출제외함. 종목="+Util.guardNull(val.getValue("종목명"))+"("+Util.guardNull(val.getValue("종목코드"))+")");
								continue;
							}
						}
						else if (tableName.equals("신용보유잔고") && trCode == XPacket.TR_보유신용잔고조회 && Util.tryParseInt0(val.getValue("신용구분")) <= 0) {
							Log.e("lcw", "신용잔고아님. 종목="+Util.guardNull(val.getValue("종목명"))+"("+Util.guardNull(val.getValue("종목코드"))+")");
							continue;
						}

						if (trCode != XPacket.TR_보유신용잔고조회) {
							// Each row is stored under a key of TR, stock code, 신용구분 and 대출일, and
							// is still added to the result; a row whose key comes back empty is
							// dropped entirely.
							if (trCode == XPacket.TR_신용잔고평가손익조회) {
								// 신용잔고평가손익 데이터는 보유신용잔고에 합치기 위해 보관
								String key = XPacket.makeInnerMergeKey(trCode, val.getStockNo(), val.getValue("SCD_신용구분"), val.getValue("SCD_대출일"));
								if (Util.isEmpty(key)) {
									TradeApp.slog("makeInnerMergeKey 에러. 정보skip. TR_신용잔고평가손익조회 trCode=", "" + trCode + ", stockNo="+ val.getStockNo() + ", 신용구분=" + Util.guardNull(val.getValue("SCD_신용구분")) + ", 대출일=" + Util.guardNull(val.getValue("SCD_대출일")));
									continue;
								}
								XPacket.setJangoExt(key, val);
							}
						}
						else if (tableName.equals("신용보유잔고")) {
							// Builds the matching key from 신용구분 and 대출일자 and appends the stored
							// row's items; this finds data only if a 신용잔고평가손익조회 response was
							// parsed earlier.
							String key = XPacket.makeInnerMergeKey(trCode, val.getStockNo(), val.getValue("신용구분"), val.getValue("대출일자"));
							if (!Util.isEmpty(key)) {
								StockData val2 = XPacket.getJangoExt(key);
								if (val2 != null) {
									val.appendItems(val2.getItems());
								}
							} else {
								TradeApp.slog("makeInnerMergeKey 에러. TR_보유신용잔고조회 trCode=", "" + trCode + ", stockNo=" + val.getStockNo() + ", 신용구분=" + Util.guardNull(val.getValue("신용구분")) + ", 대출일=" + Util.guardNull(val.getValue("대출일자")));
							}
						}
						// Rows reach here after the per-table filters; a row with an empty merge
						// key in the 신용보유잔고 branch is still added, just without merged items.
						queryResult.add(val);
					}
				}
				Log.i("lcw", "연속구분값(bContinue)=" + bContinue + ", isBroken(연속여부)=" + isBroken + ", seqCode size=" + (this.seqCode != null ? this.seqCode.length : 0) + ", seqCode=" + (this.seqCode != null ? new String(this.seqCode) : ""));
				Log.i("lcw", "StockData Count=" + queryResult.size());
				StockData[] retval = new StockData[queryResult.size()];
				queryResult.toArray(retval);
				return retval;
			} else {
				Log.e("lcw", XPacket.getPacketType(trCode)+" 그리드 사이즈 에러 cntData="+cntData+", dbg_size=0, sizeGrid*cntData="+sizeGrid*cntData);
				// The remaining bytes are skipped so the decoder does not stop midway through the
				// grid.
				inpk.skip(availableSize);
				return null;
			}
        }

        /**
         * After a rebuild, holdings tables get the favourites menu keyed on 보유수량 and 매입가, and 거래내역
         * gets its top input: six display types with index 0 selected, and a date range from today
         * to today in KST.
         */
        public static XSearchIntent[] getSearchItems(final Application aaFinance, final Class pageClass, final Class depositClass) {
			// The list is rebuilt and reconfigured only when the cache is null or its first
			// entry's page class differs from pageClass. Otherwise the existing array is
			// returned unchanged.
			if (_searchItems == null || !pageClass.getName().equals(_searchItems[0].getComponent().getClassName())) {
				// 초기화 및 데이터 채우기
				getSearchItems_full(aaFinance, pageClass, depositClass);
				for (XSearchIntent item : _searchItems) {
					if (item == null) continue;
					String tableName = Util.guardNull(item.getTableName());
					if (tableName.equals("보유잔고") || tableName.equals("신용보유잔고"))
						item.setAddFavlistMenu(true, "보유수량", "매입가");
					if (tableName.equals("거래내역")) {
						item.topInputOption.setEnable(true);
						String[] displayTypes = new String[] {"전체", "입출금", "입출고", "매매", "매수", "매도"};
						item.topInputOption.setDisplayType(displayTypes, 0);
						String today = Util.getKSTNowDateYYYYMMDD();
						item.topInputOption.setDisplayDate(today, today, 0);
						item.topInputOption.setDisplayJongmok();
					}
				}
				return _searchItems;
			}
			else {
				return _searchItems; // 이미 초기화된 경우
			}
		}

		/**
		 * Builds the seven intents in a fixed order and sets the static page handles as a side
		 * effect. 예수금 uses depositClass, the rest use pageClass, and 신용보유잔고 uses the 보유잔고 layout
		 * merged with the 신용잔고평가손익 layout.
		 */
		private static void getSearchItems_full(final Application aaFinance, final Class pageClass, final Class depositClass) {
			_searchItems = new XSearchIntent[] {
					체결내역_page = new XSearchIntent("체결내역", XPacket.TR_체결내역조회, aaFinance, pageClass, 체결목록_header, 체결목록, TradeMain.NO_PAGE)
					, 미체결내역_page = new XSearchIntent("미체결내역", XPacket.TR_미체결내역조회, aaFinance, pageClass, 미체결목록_header, 미체결목록, TradeMain.getTabIndex_정정())
					, 보유잔고_page = new XSearchIntent("보유잔고", XPacket.TR_보유신용잔고조회, aaFinance, pageClass, 보유잔고_header, 보유잔고, TradeMain.getTabIndex_매도(), true)
					, 신용보유잔고_page = new XSearchIntent("신용보유잔고", XPacket.TR_신용잔고평가손익조회, aaFinance, pageClass, 신용잔고_header, mergeComumnInfo(보유잔고, 신용잔고평가손익), TradeMain.getTabIndex_매도())
					, 예약주문_page = new XSearchIntent("예약주문", XPacket.TR_예약주문조회, aaFinance, pageClass, 예약주문목록_header, 예약주문목록, TradeMain.getTabIndex_정정())
					, 예수금_page = new XSearchIntent("예수금", XPacket.TR_예수금조회, aaFinance, depositClass, 예수금_header, 예수금, TradeMain.NO_PAGE)
					, 거래내역_page = new XSearchIntent("거래내역", XPacket.TR_거래내역조회, aaFinance, pageClass, 거래내역목록_header, 거래내역목록, TradeMain.NO_PAGE)
			};
		}
      /**
       * Scans from the last entry to the first and returns the first match found, or null.
       */
      public static XSearchIntent findIntent(final int trCode) { // getSearchItems 가 먼저 실행되었다고 가정
			for (int i = _searchItems.length; --i >= 0;) {
				if (Util.tryParseInt0(_searchItems[i].getTrCode()) == trCode)
					return _searchItems[i];
			}
			return null;
		}
      public static XSearchIntent findIntentByName(final String tabName) { // getSearchItems 가 먼저 실행되었다고 가정
			for (int i = _searchItems.length; --i >= 0;) {
				if (_searchItems[i].getTableName().equals(tabName))
					return _searchItems[i];
			}
			return null;
		}
      /**
       * Matches only when both the table name and the String TR code are equal.
       */
      public static XSearchIntent findIntentByTRCodeNName(final String tabName, final String trCode) { // getSearchItems 가 먼저 실행되었다고 가정
			for (int i = _searchItems.length; --i >= 0;) {
				if (_searchItems[i].getTableName().equals(tabName) && _searchItems[i].getTrCode().equals(trCode))
					return _searchItems[i];
			}
			return null;
		}

		/**
		 * Clears seqCode so the next parse starts with isContinued() false, and returns the
		 * incremented id; e.g. 0 becomes 1.
		 */
		public int makeNewSessionId() { this.seqCode = null; return ++ this.sessionId; }
		public int getSessionId() { return this.sessionId; }

    /**
     * Map keys used by other classes to read row values; e.g. STR_대출상세_분류명 is the 신용구분명 column.
     */
    public static final String STR_대출상세_분류명 = "신용구분명";
    public static final String STR_보유잔고 = "보유잔고";
    public static final String STR_종목코드 = "종목코드";
		public static final String STR_종목명 = "종목명";
		public static final String STR_보유수량 = "보유수량";
		public static final String STR_매입가 = "매입가";
		public static final String STR_예약주문 = "예약주문";
		public static final String STR_매도가능여부 = "매도가능여부";
		public static final String STR_신용구분 = "신용구분";
		/**
		 * Built by prefixing "SCD_" so the keys equal the 신용잔고평가손익 column names; e.g. STR_SCD_대출일
		 * is "SCD_대출일".
		 */
		public static final String STR_SCD_신용구분 = "SCD_" + STR_신용구분;
		public static final String STR_SCD_종목코드 = "SCD_" + STR_종목코드;
		public static final String STR_SCD_대출일 = "SCD_" + "대출일";
	public static final String STR_신용대출일 = "대출일자";
		public static final String STR_신용보유잔고 = "신용보유잔고";
		public static final String STR_거래내역 = "거래내역";
		public static final String STR_예약번호 = "예약번호";
		public static final String STR_주문번호 = "주문번호";
		public static final String STR_예수금 = "예수금";
		public static final String STR_주문유형 = "주문유형";
		public static final String STR_지정가정정가능여부 = "지정가정정가능여부";
		public static final String STR_미체결내역 = "미체결내역";
		public static final String STR_주문가격 = "주문가격";
		/**
		 * STR_예약수량 resolves to the 주문수량 column, the quantity field in the 예약주문 layout.
		 */
		public static final String STR_예약수량 = "주문수량";
	public static final String STR_SCD_종목명 = "SCD_" + STR_종목명;
		public static final String STR_매매가능수량 = "매매가능수량";
		public static final String STR_체결내역 = "체결내역";
		public static final String STR_체결수량 = "체결수량";
		public static final String STR_미체결수량 = "미체결수량";
}

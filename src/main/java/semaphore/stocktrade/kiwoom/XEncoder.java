/*
 * Builds request packets for broker order transactions by appending fixed-width fields to the
 * buffer inherited from PacketEncoder, in the order given by the numbered field comments. Each
 * order encoder starts with the account block: the account number and encrypted password, written
 * with space fill at widths 11 and 256. Only encodeMaxAmountCalcRequest calls reset() and returns
 * the transaction code to send. The other methods append after whatever the encoder already holds.
 */
package semaphore.stocktrade.kiwoom;

import android.util.Log;

import com.wise.net.PacketEncoder;

import java.io.IOException;

import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.util.Util;

public class XEncoder extends PacketEncoder {

    public XEncoder() {}

    /**
     * Shared account prefix, 11 + 256 = 267 bytes, written first by every encoder in this class.
     */
    public void write(TradeAccount acc) throws IOException {
        writeBytes(acc.getAccountNo(),           ' ',  11);
        writeBytes(acc.getEncryptedPassword(),   ' ', 256);
    }

    final int encodeMaxAmountCalcRequest(String stockNo,
                                         int price,
                                         XOrderType creditType,
                                         TradeAccount acc,
                                         XOrderOption orderOption) throws IOException {
        reset();                                    // 전문처리기 초기화.

        write(acc);                                 // 1. 계좌번호, 2. 비밀번호
        writeBytes(Util.makeFullStockCode(stockNo), ' ',  12);  // 3. 종목코드
        writeBytes(price + "",                      ' ',  12);  // 4. 매수가격
        // The default quantity-query transaction. A credit type above 48 (the character '0')
        // switches to the credit transaction and adds a credit byte; for example, '2' (50) takes
        // the credit path and '0' (48) does not.
        int tr = XPacket.TR_주문가능수량조회_매수최대량_NEW;
        int creditTypeVal = creditType.getMaxAmountType();
        if (creditTypeVal>48) {
            tr = XPacket.TR_신용주문가능수량조회2;
            write(creditTypeVal);         // 5. 신용구분
        }


        Log.i("lcw", "***tr=" + tr + ", getMaxAmountRequestCode=" + orderOption.getMaxAmountRequestCode() + ", price=" + price + ", creditType=" + creditTypeVal + "(char:"+(char) creditTypeVal+")");
        // The order-type code comes after the optional credit byte, so its position depends on
        // which transaction was chosen.
        writeBytes(orderOption.getMaxAmountRequestCode());    // 6. 주문유형코드

        return tr;
    }

    /**
     * Does not call reset(), so the caller must start from an empty buffer; orderType is written
     * as a single value.
     */
    final void encodeTradeData(OrderArgs args, int orderType) throws IOException {

        String fullStockCode = Util.makeFullStockCode(args.stockNo);
        XOrderOption orderOption = (XOrderOption)args.getOption();

        write(args.account);                // 1. 계좌번호, 2. 비밀번호
        // Fixed value 0x30, the character '0'.
        write(0x30);                        // 3. 거래구분
        write(orderType);                   // 4. 주문유형
        write(orderOption.getTimeScope());  // 5. 시간외구분 ('1':보통, '4':시간외단일가)
        writeBytes(fullStockCode,        ' ', 12);  // 6. 종목코드
        writeDigits(args.amount,           9, false);    // 7. 주문수량
        writeDigits(args.price,            9, false);    // 8. 주문가격
        write(orderOption.getPriceType());  // 9. 가격유형 ('1':보통, '2':시장가, ...)
        write(orderOption.getConclusionType()); // 10. 체결구분('0':보통, '1':IOC, '2':FOK)
    }

    /**
     * Writes the same fields as encodeCreditData but never adds the serial number, and it logs
     * each input before writing.
     */
    final void encodeSerialNumber(OrderArgs args, int orderTypeID, int creditType) throws IOException {
        String fullStockCode = Util.makeFullStockCode(args.stockNo);
        XOrderOption orderOption = (XOrderOption)args.getOption();

        Log.d("kym", "account: " + args.account);
        Log.d("kym", "fullStockCode: " + fullStockCode);
        Log.d("kym", "action: " + orderTypeID);
        Log.d("kym", "TimeScope: " + orderOption.getTimeScope());
        Log.d("kym", "creditType: " + creditType);
        Log.d("kym", "date$: " + args.date$);
        Log.d("kym", "amount: " + args.amount);
        Log.d("kym", "price: " + args.price);
        Log.d("kym", "PriceType: " + orderOption.getPriceType());
        Log.d("kym", "ConclusionType: " + orderOption.getConclusionType());

        write(args.account);                // 1. 계좌번호, 2. 비밀번호
        write(0x30);                        // 3. 거래구분
        write(orderTypeID);                 // 4. 주문유형
        write(orderOption.getTimeScope());  // 5. 시간외구분  ('1':보통, '4':시간외단일가)
        write(creditType);                  // 6. 신용거래구분
        // No width is given, so the field length equals the length of args.date$ itself.
        writeBytes(args.date$);             //    대출일
        writeBytes(fullStockCode,        ' ', 12);  // 7. 종목코드
        writeDigits(args.amount,           9, false);    // 8. 주문수량
        writeDigits(args.price,            9, false);    // 9. 주문가격
        write(orderOption.getPriceType());  // 10. 가격유형
        write(orderOption.getConclusionType()); // 11. 체결구분
    }

    final void encodeCreditData(OrderArgs args, int orderTypeID, int creditType) throws IOException {
        String fullStockCode = Util.makeFullStockCode(args.stockNo);
        XOrderOption orderOption = (XOrderOption)args.getOption();

        write(args.account);                // 1. 계좌번호, 2. 비밀번호
        write(0x30);                        // 3. 거래구분
        write(orderTypeID);                 // 4. 주문유형
        write(orderOption.getTimeScope());  // 5. 시간외구분  ('1':보통, '4':시간외단일가)
        write(creditType);                  // 6. 신용거래구분
        writeBytes(args.date$);             //    대출일
        writeBytes(fullStockCode,        ' ', 12);  // 7. 종목코드
        writeDigits(args.amount,           9, false);    // 8. 주문수량
        writeDigits(args.price,            9, false);    // 9. 주문가격
        write(orderOption.getPriceType());  // 10. 가격유형
        write(orderOption.getConclusionType()); // 11. 체결구분

        // 신용거래구분이 '2'일 때만 일련번호를 전송한다.
        if(creditType==0x32) { // '2' key
            String serialNumber = String.valueOf(args.tradeHandler.form.getSerialNumber());
            Log.d("kym", "serialNumber: " + serialNumber);
            writeBytes(serialNumber,           ' ',  7); // 12. 일련번호
        }
    }
    /**
     * Order amendment or cancel: the account block, a fixed '0', the side, the amend/cancel type,
     * a fixed '1', then the original order number as 7 digits, the stock code, quantity and price.
     */
    final void encodeUpdateData(OrderArgs args, int orderTypeID, int orderStatusID) throws IOException {

        write(args.account);                               // 1. 계좌번호
        write('0');                                        // 2. 0 고정
        write(orderStatusID);                              // 3. 매매구분

        write(orderTypeID);                                // 4. 정정취소구분
        write('1'); //5.잔량구분
        writeDigits(args.orderInfo.getOrderNo(), 7, false); // 6. 원주문번호
        writeBytes(Util.makeFullStockCode(args.stockNo),
                                            ' ', 12);  // 7. 종목코드
        writeDigits(args.amount,              9, false);    // 8. 주문수량
        writeDigits(args.price,               9, false);    // 9. 주문가격
    }

    //[예약주문취소]
    final void encodeCancelReservationData(OrderArgs args) throws IOException {
        // Reservation cancel takes the reservation date and side from the order info by key, at
        // widths 8 and 1.
        String fullStockCode = Util.makeFullStockCode(args.stockNo);

        write(args.account);                                //계좌번호
        writeDigits(args.orderInfo.getOrderNo(), 7, false);           //원주문번호
        writeBytes(args.orderInfo.getValue("예약일자"), ' ',  8);      //예약일자
        writeBytes(Util.trySubstring(fullStockCode, 1), ' ',  12);    //종목코드 (첫 글자 제외)
        writeBytes(args.orderInfo.getValue("매매구분"), ' ',  1);      //예약구분
    }
}

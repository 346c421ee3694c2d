// Stand-in (stubs/): part of the broker's relay server stand-in; the class comment says what it does.
package relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import relay.RelayServer.In;
import relay.RelayServer.Out;
import relay.RelayServer.Refusal;

/**
 * Part of the relay stand-in (see RelayServer): the broker's state kept in memory - users, accounts,
 * stocks and prices, holdings, orders, reservations, transactions - loaded from relay-data.txt, and
 * the answers of the account TRs built from it. Orders that take no price (시장가, 최유리, 최우선,
 * 장전/장후 시간외종가) fill at once at the stock's price; limit orders stay open until amended to market
 * or cancelled, except IOC/FOK ones: they fill at once at the stock's price when their price reaches it,
 * else are cancelled at once.
 */
class Broker {
    /** Rows a search page, so that a second page is exercised. */
    static final int PAGE = 5;
    static final String CASH = "00", LOAN = "03", SHORT = "07";   // 신용구분 of a holding
    private static final ZoneId KST = ZoneId.of("Asia/Seoul");

    static class User { String id, password, name; }

    static class Account {
        String no, password, display, owner, name;
        long deposit;
        final List<Holding> holdings = new ArrayList<>();
    }

    static class Stock { String code, name; long price; int internal; }

    /** loan = the credit amount (융자) or the short sale's proceeds held against it (대주). */
    static class Holding { String code, credit, loanDate; long qty, avg, loan; }

    /**
     * side '2' buy / '1' sell; credit '0' cash, '1' 융자 (buy) or its repayment (sell), '2' 대주, '3' 대출상환;
     * cond (체결구분) '0' 보통, '1' IOC, '2' FOK.
     */
    static class Order {
        int no, orig;
        Account acc;
        String code, loanDate, date, mod = "";
        char side, scope, priceType, credit, cond;
        long qty, price, filled, fillPrice, open;
    }

    static class Tx { Account acc; String date, kind, type, code, loanDate, time = ""; int no; long qty, price, amount, balance; }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Stock> stocks = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Order> reservations = new ArrayList<>();
    private final List<Tx> txs = new ArrayList<>();
    private final Set<Integer> serials = new HashSet<>();
    private int nextOrder = 1, nextReservation = 1, nextSerial = 1, nextTx = 1;

    /** relay-data.txt: one record a line, fields split by spaces (see its comments). */
    Broker(InputStream data) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "user": {
                    User u = new User();
                    u.id = f[1];
                    u.password = f[2];
                    u.name = f[3];
                    users.put(u.id, u);
                    break;
                }
                case "account": {
                    Account a = new Account();
                    a.no = f[1];
                    a.password = f[2];
                    a.display = f[3];
                    a.owner = f[4];
                    a.name = f[5];
                    a.deposit = Long.parseLong(f[6]);
                    accounts.put(a.no, a);
                    break;
                }
                case "stock": {
                    Stock s = new Stock();
                    s.code = f[1];
                    s.name = f[2];
                    s.price = Long.parseLong(f[3]);
                    s.internal = Integer.parseInt(f[4]);
                    stocks.put(s.code, s);
                    break;
                }
                case "hold": {
                    Holding h = new Holding();
                    h.code = f[2];
                    h.qty = Long.parseLong(f[3]);
                    h.avg = Long.parseLong(f[4]);
                    h.credit = f[5];
                    h.loanDate = f[6].equals("-") ? "" : f[6];
                    h.loan = h.credit.equals(CASH) ? 0 : h.qty * h.avg;
                    accounts.get(f[1]).holdings.add(h);
                    break;
                }
                case "tx": {
                    Tx t = new Tx();
                    t.acc = accounts.get(f[1]);
                    t.date = f[2];
                    t.kind = f[3];
                    t.type = f[4];
                    t.code = f[5].equals("-") ? "" : f[5];
                    t.qty = Long.parseLong(f[6]);
                    t.price = Long.parseLong(f[7]);
                    t.amount = Long.parseLong(f[8]);
                    t.balance = Long.parseLong(f[9]);
                    t.loanDate = "";
                    t.no = nextTx++;
                    txs.add(t);
                    break;
                }
            }
        }
    }

    User user(String id) { return users.get(id); }

    Account account(String no) { return accounts.get(no); }

    List<Account> accountsOf(String user) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values())
            if (a.owner.equals(user))
                list.add(a);
        return list;
    }

    /** Lines "internal,public" for StockCodeMng. */
    String stockCodeList() {
        StringBuilder sb = new StringBuilder();
        for (Stock s : stocks.values())
            sb.append(s.internal).append(',').append(s.code).append('\n');
        return sb.toString();
    }

    /** The answer body of an account TR; in stands after the checked account block. */
    synchronized byte[] handle(int tr, Account a, In in, List<byte[]> pushes) throws Refusal {
        switch (tr) {
            case 4012:
            case 4042:
                return maxAmount(tr, a, in);
            case 4010:
            case 4030:
            case 4031:
                return order(tr, a, in, pushes);
            case 4020:
                return amendOrCancel(a, in, pushes);
            case 4040:
                return cancelReservation(a, in);
            case 4570:
                return deposit(a);
            case 4015:
            case 4520:
            case 4530:
            case 4540:
            case 4580:
            case 4590:
                return search(tr, a, in);
        }
        throw new Refusal("지원하지 않는 거래입니다.(" + tr + ")");
    }

    private Stock stock(String fullCode) throws Refusal {
        String code = fullCode.trim();
        Stock s = stocks.get(code.startsWith("A") ? code.substring(1) : code);
        if (s == null)
            throw new Refusal("종목코드를 확인하십시오.(" + code + ")");
        return s;
    }

    private static String today() {
        return LocalDate.now(KST).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** 4012/4042: ACC + CODE12 + price text 12 [+ credit 1] + max-amount code 2 -> amount 13 + quantity 13 [+ 80]. */
    private byte[] maxAmount(int tr, Account a, In in) throws Refusal {
        Stock s = stock(in.str(12));
        String priceText = in.str(12).trim();
        long price = priceText.isEmpty() ? 0 : Long.parseLong(priceText);
        long unit = price > 0 ? price : s.price;   // no price (market): the stock's price
        // a credit order needs 40% of its amount in cash
        long qty = tr == 4042 ? a.deposit * 100 / 40 / unit : a.deposit / unit;
        Out o = new Out().dig(qty * unit, 13).dig(qty, 13);
        if (tr == 4042)
            o.txt("신용 증거금률 40% 기준, 단가 " + unit + "원", 80);
        return o.bytes();
    }

    /**
     * 4010: ACC + '0' + side + time scope + CODE12 + qty 9 + price 9 + price type + fill type.
     * 4030/4031: the same with credit type + loan date 8 after the time scope; a 4030 with credit '2'
     * ends with the serial number that 4031 gave out. Answers the order (or reservation, or serial) number.
     */
    private byte[] order(int tr, Account a, In in, List<byte[]> pushes) throws Refusal {
        in.str(1);
        Order o = new Order();
        o.acc = a;
        o.side = in.ch();
        o.scope = in.ch();
        o.credit = tr == 4010 ? '0' : in.ch();
        o.loanDate = tr == 4010 ? "" : in.str(8).trim();
        o.code = stock(in.str(12)).code;
        o.qty = in.num(9);
        o.price = in.num(9);
        o.priceType = in.ch();
        o.cond = in.ch();
        if (o.qty <= 0)
            throw new Refusal("주문수량을 확인하십시오.");
        if (tr == 4031) {
            serials.add(nextSerial);
            return new Out().dig(nextSerial++, 7).bytes();
        }
        if (o.credit == '2' && !serials.remove((int) in.num(7)))
            throw new Refusal("대주일련번호가 올바르지 않습니다.");
        if (o.scope == '5') {   // reservation: kept for 예약주문 until cancelled
            o.no = nextReservation++;
            o.date = today();
            reservations.add(o);
            return new Out().dig(o.no, 7).bytes();
        }
        place(o, pushes);
        return new Out().dig(o.no, 7).bytes();
    }

    /**
     * Checks the order against cash and holdings, numbers it, and fills it at once at the stock's price when
     * it takes no price (price type '2' 시장가, '4' 최유리, '6' 최우선; time scope '2' 장후 or '3' 장전
     * 시간외종가) or is an IOC/FOK whose price reaches the stock's; any other IOC/FOK is cancelled at once
     * (fills are whole, so a FOK's all or nothing holds).
     */
    private void place(Order o, List<byte[]> pushes) throws Refusal {
        boolean market = "246".indexOf(o.priceType) >= 0 || o.scope == '2' || o.scope == '3';
        Stock s = stocks.get(o.code);
        if (!market && o.price <= 0)
            throw new Refusal("주문가격을 확인하십시오.");
        long unit = market ? s.price : o.price;
        if (o.side == '2' && o.credit == '0' && o.acc.deposit < o.qty * unit)
            throw new Refusal("주문가능금액이 부족합니다.(예수금 " + o.acc.deposit + "원)");
        String from = takes(o);
        Holding h = from == null ? null : find(o.acc, o.code, from, o.loanDate);
        if (from != null && (h == null || h.qty < o.qty))
            throw new Refusal((o.side == '1' ? "매도" : "상환") + "가능수량이 부족합니다.(" + s.name + ")");
        o.no = nextOrder++;
        o.open = o.qty;
        orders.add(o);
        boolean ioc = o.cond == '1' || o.cond == '2';
        if (market || ioc && (o.side == '2' ? o.price >= s.price : o.price <= s.price))
            fill(o, s.price, pushes);
        else if (ioc)
            o.open = 0;
    }

    /** The holding kind an order draws from: a cash or credit sell, a short cover; null for a buy or a short sale. */
    private static String takes(Order o) {
        if (o.side == '1')
            return o.credit == '0' ? CASH : o.credit == '2' ? null : LOAN;
        return o.credit == '2' ? SHORT : null;
    }

    /** The holding kind an order makes: a cash or 융자 buy, a short sale; null for the others. */
    private static String makes(Order o) {
        if (o.side == '2')
            return o.credit == '0' ? CASH : o.credit == '1' ? LOAN : null;
        return o.credit == '2' ? SHORT : null;
    }

    private static Holding find(Account a, String code, String credit, String loanDate) {
        for (Holding h : a.holdings)
            if (h.code.equals(code) && h.credit.equals(credit) && (loanDate.isEmpty() || h.loanDate.equals(loanDate)))
                return h;
        return null;
    }

    /**
     * Fills the open quantity: a cash buy pays from the deposit, a sell is paid into it less the loan
     * it repays; a 융자 buy or a short sale opens a credit holding dated today, a short cover pays the
     * cover and gets back the sale's proceeds. Sends the 6101 notice.
     */
    private void fill(Order o, long price, List<byte[]> pushes) {
        Account a = o.acc;
        long qty = o.open, amount = qty * price;
        String from = takes(o), to = makes(o);
        if (from != null) {
            Holding h = find(a, o.code, from, o.loanDate);
            long loanPart = h.loan * qty / h.qty;
            a.deposit += o.side == '1' ? amount - loanPart : loanPart - amount;
            h.loan -= loanPart;
            h.qty -= qty;
            if (h.qty == 0)
                a.holdings.remove(h);
        }
        if (to != null) {
            String date = to.equals(CASH) ? "" : today();
            Holding h = find(a, o.code, to, date);
            if (h == null) {
                h = new Holding();
                h.code = o.code;
                h.credit = to;
                h.loanDate = date;
                a.holdings.add(h);
            }
            if (to.equals(CASH))
                a.deposit -= amount;
            else
                h.loan += amount;
            h.avg = (h.avg * h.qty + amount) / (h.qty + qty);
            h.qty += qty;
        }
        o.filled += qty;
        o.fillPrice = price;
        o.open = 0;
        Tx t = new Tx();
        t.acc = a;
        t.no = nextTx++;
        t.date = today();
        t.time = LocalTime.now(KST).withNano(0).toString();
        t.kind = o.side == '2' ? "매수" : "매도";
        t.type = typeName(o);
        t.code = o.code;
        t.qty = qty;
        t.price = price;
        t.amount = amount;
        t.balance = a.deposit;
        t.loanDate = o.credit == '0' ? "" : to != null ? today() : o.loanDate;
        txs.add(t);
        pushes.add(new Out().dig(o.no, 7).txt(stocks.get(o.code).name, 20).num(qty, 11).num(price, 11)
                .txt(typeName(o), 10).bytes());
    }

    /** 주문유형: e.g. 현금매수, 융자매도, 대주매도; "단일" in front for the after-hours single price. */
    private static String typeName(Order o) {
        return (o.scope == '4' ? "단일" : "") + kind(o.credit) + (o.side == '2' ? "매수" : "매도");
    }

    private static String kind(char credit) {
        return credit == '1' ? "융자" : credit == '2' ? "대주" : credit == '3' ? "대출" : "현금";
    }

    private static String creditName(String credit) {
        return credit.equals(LOAN) ? "자기융자" : credit.equals(SHORT) ? "자기대주" : "현금";
    }

    /**
     * 4020: ACC + '0' + price mode ('1' keep / '2' market) + action ('1' amend / '2' cancel) + '1' +
     * original order 7 + CODE12 + qty 9 + price 9. The quantity leaves the original; an amendment is a
     * new order (filled at once when amended to market), a cancellation only gets its number.
     */
    private byte[] amendOrCancel(Account a, In in, List<byte[]> pushes) throws Refusal {
        in.str(1);
        char mode = in.ch(), action = in.ch();
        in.str(1);
        int origNo = (int) in.num(7);
        in.str(12);
        long qty = in.num(9), price = in.num(9);
        Order orig = null;
        for (Order o : orders)
            if (o.acc == a && o.no == origNo && o.open > 0)
                orig = o;
        if (orig == null)
            throw new Refusal("정정/취소할 원주문이 없습니다.(" + origNo + ")");
        if (qty <= 0 || qty > orig.open)
            throw new Refusal("정정/취소 가능수량(" + orig.open + ")을 확인하십시오.");
        Order o = new Order();
        o.acc = a;
        o.orig = orig.no;
        o.code = orig.code;
        o.side = orig.side;
        o.scope = orig.scope;
        o.credit = orig.credit;
        o.loanDate = orig.loanDate;
        o.priceType = mode == '2' ? '2' : orig.priceType;
        o.price = mode == '2' ? 0 : price;
        o.qty = qty;
        orig.open -= qty;
        if (action == '2') {
            o.mod = "취소";
            o.no = nextOrder++;
            orders.add(o);
        } else {
            o.mod = "정정";
            try {
                place(o, pushes);
            } catch (Refusal r) {
                orig.open += qty;
                throw r;
            }
        }
        return new Out().dig(o.no, 7).bytes();
    }

    /** 4040: ACC + reservation number 7 + date 8 + code 12 + side 1 -> message 80. */
    private byte[] cancelReservation(Account a, In in) throws Refusal {
        int no = (int) in.num(7);
        for (Order r : reservations)
            if (r.acc == a && r.no == no) {
                reservations.remove(r);
                return new Out().txt("예약주문 " + no + "번(" + stocks.get(r.code).name + " " + r.qty + "주)이 취소되었습니다.", 80).bytes();
            }
        throw new Refusal("취소할 예약주문이 없습니다.(" + no + ")");
    }

    /** What a holding is worth to its owner: its value less the loan, or for a short the proceeds less the cover. */
    private long equity(Holding h) {
        long value = h.qty * stocks.get(h.code).price;
        return h.credit.equals(SHORT) ? h.loan - value : value - h.loan;
    }

    /** 4570: 12 x 20 (추정예탁자산총액 .. 수표금액). */
    private byte[] deposit(Account a) {
        long assets = a.deposit;
        for (Holding h : a.holdings)
            assets += equity(h);
        Out o = new Out().num(assets, 20);
        for (int i = 0; i < 5; i++)   // D+1, D+2, 예수금, 현금미수금 (none), 출금가능금액
            o.num(i == 3 ? 0 : a.deposit, 20);
        for (int i = 0; i < 6; i++)   // 이자미납금 .. 수표금액: none here
            o.num(0, 20);
        return o.bytes();
    }

    /** Searches: rows built from the state, paged by PAGE with the next row's index as the continuation key. */
    private byte[] search(int tr, Account a, In in) {
        List<byte[]> rows = new ArrayList<>();
        Out top = new Out();
        switch (tr) {
            case 4015:
                history(a, in, rows, top);
                break;
            case 4520:   // 체결내역
                for (Order o : orders)
                    if (o.acc == a && o.filled > 0)
                        rows.add(new Out().txt("A" + o.code, 12).txt(stocks.get(o.code).name, 20).num(o.filled, 11)
                                .num(o.fillPrice, 11).num(o.open, 11).txt(typeName(o), 16).num(o.qty, 11)
                                .num(o.price, 11).dig(o.no, 7).txt(modName(o), 20).bytes());
                break;
            case 4530:   // 미체결내역
                for (Order o : orders)
                    if (o.acc == a && o.open > 0)
                        rows.add(new Out().txt("A" + o.code, 12).txt(stocks.get(o.code).name, 20).num(o.open, 11)
                                .txt(typeName(o), 16).num(o.filled, 11).num(o.qty, 11).num(o.price, 11).dig(o.no, 7)
                                .txt((kind(o.credit) + " " + o.loanDate).trim(), 20).txt(modName(o), 20).bytes());
                break;
            case 4540:   // 예약주문
                for (Order r : reservations)
                    if (r.acc == a)
                        rows.add(new Out().txt("A" + r.code, 12).txt(stocks.get(r.code).name, 20).dig(r.no, 7)
                                .num(r.qty, 13).num(r.price, 13).txt(r.side == '2' ? "매수" : "매도", 6)
                                .txt(r.priceType == '2' ? "시장가" : r.priceType == '3' ? "조건부지정가" : "보통", 12)
                                .txt("예약접수", 22).txt(r.date, 8).txt(kind(r.credit), 12).txt(r.loanDate, 8)
                                .txt(String.valueOf(r.side), 1).bytes());
                break;
            case 4580:   // 보유잔고 (cash and credit)
                in.str(1);
                holdings(a, rows, top);
                break;
            case 4590:   // 신용잔고평가손익 (credit only)
                top.txt("", 227);   // the client skips this block
                for (Holding h : a.holdings)
                    if (!h.credit.equals(CASH)) {
                        Stock s = stocks.get(h.code);
                        long cost = h.qty * h.avg, value = h.qty * s.price, pl = h.credit.equals(SHORT) ? cost - value : value - cost;
                        rows.add(new Out().txt(creditName(h.credit), 10).txt("A" + h.code, 12).txt(h.loanDate, 8)
                                .num(h.qty, 20).num(h.avg, 20).num(cost, 20).num(h.loan, 20).num(0, 20).num(pl, 20)
                                .txt(s.name, 30).txt(LocalDate.parse(h.loanDate, DateTimeFormatter.BASIC_ISO_DATE)
                                        .plusDays(150).format(DateTimeFormatter.BASIC_ISO_DATE), 8)
                                .num(h.qty, 20).num(s.price, 20).num(value, 20).num(0, 20).num(equity(h), 20)
                                .num(pl * 10000 / cost, 15).bytes());
                    }
                break;
        }
        String key = in.str(40).trim();
        int from = Math.min(key.isEmpty() ? 0 : Integer.parseInt(key), rows.size());
        int to = Math.min(rows.size(), from + PAGE);
        boolean more = to < rows.size();
        Out o = new Out().dig(more ? 1 : 0, 1).dig(to - from, 2).txt(more ? String.valueOf(to) : "", 40).raw(top.bytes());
        for (byte[] row : rows.subList(from, to))
            o.raw(row);
        return o.bytes();
    }

    private static String modName(Order o) {
        return o.mod.isEmpty() ? "" : o.mod + "(원주문 " + o.orig + ")";
    }

    /** 4580 rows (293) and its top block (152): totals of cost, value, profit, rate, assets, loans. */
    private void holdings(Account a, List<byte[]> rows, Out top) {
        long totalCost = 0, totalValue = 0, totalPl = 0, loans = 0, shorts = 0, assets = a.deposit;
        for (Holding h : a.holdings)
            totalValue += h.qty * stocks.get(h.code).price;
        for (Holding h : a.holdings) {
            Stock s = stocks.get(h.code);
            long cost = h.qty * h.avg, value = h.qty * s.price, pl = h.credit.equals(SHORT) ? cost - value : value - cost;
            totalCost += cost;
            totalPl += pl;
            assets += equity(h);
            if (h.credit.equals(LOAN))
                loans += h.loan;
            if (h.credit.equals(SHORT))
                shorts += h.loan;
            rows.add(new Out().txt("A" + h.code, 12).txt(s.name, 40).num(pl, 20).num(pl * 10000 / cost, 12)
                    .num(h.avg, 20).num(h.qty, 15).num(h.qty, 15).num(s.price, 13).num(cost, 20).num(0, 20)
                    .num(value, 20).num(0, 20).num(0, 20).num(0, 20).num(value * 10000 / totalValue, 12)
                    .txt(h.credit, 2).txt(creditName(h.credit).substring(creditName(h.credit).length() - 2), 4)
                    .txt(h.loanDate, 8).bytes());
        }
        top.num(totalCost, 20).num(totalValue, 20).num(totalPl, 20).num(totalCost == 0 ? 0 : totalPl * 10000 / totalCost, 12)
                .num(assets, 20).num(loans, 20).num(loans, 20).num(shorts, 20);
    }

    /**
     * 4015: start 8 + end 8 + type ('0' 전체 '1' 입출금 '2' 입출고 '3' 매매 '4' 매수 '5' 매도) + stock 12
     * (all blank = everything). Rows newest first (468); top: 매도합계 15 + 매수합계 15.
     */
    private void history(Account a, In in, List<byte[]> rows, Out top) {
        String start = in.str(8).trim(), end = in.str(8).trim();
        char type = in.ch();
        String code = in.str(12).trim().replaceFirst("^A", "");
        String kinds = type == '1' ? "입금출금" : type == '2' ? "입고출고" : type == '3' ? "매수매도"
                : type == '4' ? "매수" : type == '5' ? "매도" : null;
        long sold = 0, bought = 0;
        for (int i = txs.size() - 1; i >= 0; i--) {
            Tx t = txs.get(i);
            if (t.acc != a || !start.isEmpty() && t.date.compareTo(start) < 0 || !end.isEmpty() && t.date.compareTo(end) > 0
                    || kinds != null && !kinds.contains(t.kind) || !code.isEmpty() && !code.equals(t.code))
                continue;
            sold += t.kind.equals("매도") ? t.amount : 0;
            bought += t.kind.equals("매수") ? t.amount : 0;
            Stock s = stocks.get(t.code);
            rows.add(new Out().txt(t.date, 8).num(t.no, 9).txt(t.kind, 20).txt(t.type, 40).txt(t.qty == 0 ? "" : "" + t.qty, 30)
                    .num(0, 15).num(t.amount, 15).num(0, 15).num(0, 15).num(t.balance, 15).txt("모바일", 20).num(0, 9)
                    .txt(s == null ? "" : s.name, 20).num(t.price * 100, 15).num(0, 15).num(0, 15).txt("", 30).txt("", 30)
                    .txt("", 30).txt(t.time, 20).num(0, 9).txt(s == null ? "" : "A" + t.code, 12).num(t.amount, 15)
                    .num(0, 15).num(0, 15).txt(t.loanDate, 8).txt(t.qty == 0 ? "" : t.date, 8).bytes());
        }
        top.num(sold, 15).num(bought, 15);
    }
}
